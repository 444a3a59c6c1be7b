/*
 * Puts an ExpandableListView in the refresh and load-more list. Because it is a ListView, the base
 * class's header, footer and load-more paths apply, while data must come through an
 * ExpandableListAdapter.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ReloadExpandListView extends ReloadListView {

    /**
     * Assigned in createAbsListView during the base constructor. Having no initializer, it keeps
     * that value after super returns.
     */
    private ExpandableListView expandableListView;

    public ReloadExpandListView(Context context) {
        this(context, null);
    }

    public ReloadExpandListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReloadExpandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected AbsListView createAbsListView() {
        expandableListView = new ExpandableListView(getContext());
        return expandableListView;
    }

    @Override
    public AbsListView getAbsListView() {
        return getExpandableListView();
    }

    @Override
    public ListView getListView() {
        // Returns the stored instance directly, which is the same object the base class holds.
        return getExpandableListView();
    }

    public void setGroupIndicator(Drawable groupIndicator) {
        expandableListView.setGroupIndicator(groupIndicator);
    }

    public void setChildDivider(Drawable childDivider) {
        expandableListView.setChildDivider(childDivider);
    }

    public void setExpandableAdapter(ExpandableListAdapter adapter) {
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Always throws, because a plain ListAdapter cannot drive the expandable list;
        // setExpandableAdapter takes its place.
        throw new UnsupportedOperationException("please set ExpandableListAdapter");
    }

    public ExpandableListView getExpandableListView() {
        return expandableListView;
    }
}
