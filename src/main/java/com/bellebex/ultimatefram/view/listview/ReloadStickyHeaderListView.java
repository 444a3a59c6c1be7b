/*
 * Puts a StickyListHeadersListView inside the refresh frame and passes the adapter, headers, empty
 * view and item clicks through to it. It extends the frame directly, so it has none of the base
 * list's load-more or parallax handling. The sticky list is created after the frame's own setup
 * through createStickyListView, which subclasses override to supply a variant.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ReloadStickyHeaderListView extends CompatPtrFrame {

    /**
     * Created once in the constructor, and every delegate method works on it.
     */
    private StickyListHeadersListView stickyListView;
    private final ArrayList<View> footerViews = new ArrayList<>();
    /**
     * headerViews records each header passed in, while headerView holds the latest one and is what
     * getHeaderView returns.
     */
    private final ArrayList<View> headerViews = new ArrayList<>();
    private View headerView;

    public ReloadStickyHeaderListView(Context context) {
        this(context, null);
    }

    public ReloadStickyHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReloadStickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStickyListView();
    }

    private void initStickyListView() {
        stickyListView = createStickyListView();
        // Full width with wrap-content height, unlike the base list, which fills the frame in both
        // directions.
        stickyListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(stickyListView);
    }

    protected StickyListHeadersListView createStickyListView() {
        return new StickyListHeadersListView(getContext());
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        stickyListView.setAdapter(adapter);
    }

    /**
     * Null is ignored. Each non-null header is recorded and added to the sticky list.
     */
    public void addHeaderView(View headerView) {
        if (headerView != null) {
            headerViews.add(headerView);

            this.headerView = headerView;
            stickyListView.addHeaderView(headerView);
        }
    }

    public View getEmptyView() {
        return stickyListView.getEmptyView();
    }

    /**
     * 填充空界面
     */
    public void setEmptyView(int emptyViewId) {
        attachEmptyView(LayoutInflater.from(getContext()).inflate(emptyViewId, this, false));
    }

    /**
     * @param emptyView 空图层界面
     */
    public void attachEmptyView(View emptyView) {
        // Requires this view to be attached to a ViewGroup parent. The empty view is added there
        // as a sibling with this view's layout params.
        ViewGroup parent = (ViewGroup) getParent();
        emptyView.setLayoutParams(getLayoutParams());
        parent.addView(emptyView);

        stickyListView.setEmptyView(emptyView);
    }

    @Override
    public View getHeaderView() {
        return headerView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        stickyListView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        stickyListView.setOnItemLongClickListener(listener);
    }

}
