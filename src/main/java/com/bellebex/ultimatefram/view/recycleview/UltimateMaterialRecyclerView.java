/*
 * Refresh recycler view that inflates its own layout, where a CompatPtrFrame wraps the list, and
 * sets the swipe layout to null, so every refresh call goes to the frame. setPullRefreshListener
 * registers both the caller and this view on the frame. This view's onRefresh, triggerRefresh and
 * finishRefresh keep the inherited refreshing flag in step with the frame. setRefreshEnable writes
 * both the inherited flag and the frame.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.view.listview.CompatPtrFrame;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.ui.DividerItemDecoration;
import com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;

/**
 * Refresh recycler view whose pull-to-refresh is driven by a {@link CompatPtrFrame}.
 */
public class UltimateMaterialRecyclerView extends UltimateRefreshRecyclerView implements OnRefreshListener {

    private CompatPtrFrame ptrFrame;

    public UltimateMaterialRecyclerView(Context context) {
        super(context);
    }

    public UltimateMaterialRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UltimateMaterialRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does not call the parent version. It inflates lay_material_recyclerview into this view and
     * sets up padding, scrollbars, floating button, scroll listener, empty view and divider on the
     * views found there.
     */
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.lay_material_recyclerview, this);
        ptrFrame = (CompatPtrFrame) findViewById(R.id.store_house_ptr_frame);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.ultimate_list);
        setScrollbars();

        // No swipe layout exists in this layout; inherited code that checks mSwipeRefreshLayout
        // for null skips it.
        mSwipeRefreshLayout = null;

        if (mRecyclerView != null) {
            mRecyclerView.setClipToPadding(mClipToPadding);
            // -1.1f means no uniform padding was given, so the four per-side values apply instead.
            if (mPadding != -1.1f) {
                mRecyclerView.setPadding(mPadding, mPadding, mPadding, mPadding);
            } else {
                mRecyclerView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
            }
        }

        defaultFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.defaultFloatingActionButton);

        setDefaultScrollListener();


        mEmpty = (ViewStub) rootView.findViewById(R.id.emptyview);
        // The empty view is inflated only when a layout id was given, and it starts hidden.
        if (mEmptyId != 0) {
            mEmpty.setLayoutResource(mEmptyId);
            mEmptyView = mEmpty.inflate();
            mEmpty.setVisibility(GONE);
        }

        mFloatingButtonViewStub = (ViewStub) rootView.findViewById(R.id.floatingActionViewStub);
        // The stub only gets its layout here; nothing is inflated until the button is shown.
        mFloatingButtonViewStub.setLayoutResource(mFloatingButtonId);

        // Goes through the overridden addItemDecoration, so the divider is recorded as the last
        // decoration.
        addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST));
    }

    /**
     * Compared with the parent's private mScrollbarsStyle in setScrollbars.
     */
    private final int scrollbarVerticalStyle = 1;
    private final int scrollbarHorizontalStyle = 2;

    /**
     * Reads the parent's private mScrollbarsStyle by reflection and turns on the matching
     * scrollbar of the inner list. Any other value leaves both scrollbars as they are, and a
     * failed lookup is only printed.
     */
    protected void setScrollbars() {
        try {
            Field scrollbarsFiled = UltimateRecyclerView.class.getDeclaredField("mScrollbarsStyle");
            scrollbarsFiled.setAccessible(true);
            int scrollbarsStyle = scrollbarsFiled.getInt(this);
            switch (scrollbarsStyle) {
                case scrollbarHorizontalStyle:
                    mRecyclerView.setHorizontalScrollBarEnabled(true);
                    break;
                case scrollbarVerticalStyle:
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's listener goes in first, then this view, whose onRefresh marks refreshing;
     * ptrFrame exists only after initViews.
     */
    public void setPullRefreshListener(OnRefreshListener refreshListener) {
        ptrFrame.addOnRefreshListener(refreshListener);
        ptrFrame.addOnRefreshListener(this);
    }

    /**
     * The frame drives refresh here (mSwipeRefreshLayout is null), so the listener goes to the frame;
     * swipe listeners have nothing to attach to.
     */
    @Override
    public void setOnRefreshListeners(OnRefreshListener listener, SwipeRefreshLayout.OnRefreshListener... onRefreshListeners) {
        if (listener != null) {
            setPullRefreshListener(listener);
            // the first listener turns the frame's refresh on; keep it as setRefreshEnable left it
            ptrFrame.setRefreshEnable(refreshEnabled);
        }
    }

    /**
     * Clears the flag before telling the frame to finish.
     */
    public void finishRefresh() {
        refreshing = false;
        ptrFrame.finishRefresh();
    }

    @Override
    public void setRefreshingState(boolean refreshing) {
        // Unlike the parent version, this does not write the refreshing flag; only onRefresh,
        // triggerRefresh and finishRefresh do.
        // autoRefresh starts a refresh whatever its argument, so false has to finish instead.
        if (refreshing) {
            ptrFrame.autoRefresh(true);
        } else {
            finishRefresh();
        }
    }

    @Override
    public void setRefreshEnable(boolean refreshEnable) {
        super.setRefreshEnable(refreshEnable);
        // The inherited flag is read by setOnRefreshListeners when it passes the state on to the
        // frame.
        ptrFrame.setRefreshEnable(refreshEnable);
    }

    /**
     * Reached through the frame, which calls the listener added in setPullRefreshListener; it only
     * marks the state.
     */
    public void onRefresh() {
        refreshing = true;
    }

    @Override
    public void triggerRefresh() {
        // Marks refreshing before asking the frame to notify its listeners.
        refreshing = true;
        ptrFrame.notifyRefresh();
    }
}
