/*
 * Places a StickyHeaderGridView that fills the whole frame inside a CompatPtrFrame, and forwards
 * the column count, adapter and item-click listener to it; everything else is reached through
 * getGridView.
 */
package com.bellebex.ultimatefram.view.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bellebex.ultimatefram.view.gridview.adapter.LayoutGridAdapter;
import com.bellebex.ultimatefram.view.listview.CompatPtrFrame;

/**
 * 下拉刷新框里的StickyHeaderGridView, 与ReloadStickyHeaderListView相同的结构
 */
public class ReloadStickyHeaderGridView extends CompatPtrFrame {

    /**
     * Created once in the constructor and never replaced, so references from getGridView stay
     * valid.
     */
    private StickyHeaderGridView gridView;

    public ReloadStickyHeaderGridView(Context context) {
        this(context, null);
    }

    public ReloadStickyHeaderGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReloadStickyHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Added after the superclass has installed the pull header, so the grid is the content.
        gridView = new StickyHeaderGridView(getContext());
        // MATCH_PARENT in both directions makes the grid fill the frame.
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(gridView);
    }

    public StickyHeaderGridView getGridView() {
        return gridView;
    }

    public void setNumColumns(int numColumns) {
        gridView.setNumColumns(numColumns);
    }

    public void setAdapter(LayoutGridAdapter adapter) {
        // The grid's setAdapter decides whether to group the entries, based on whether the adapter
        // is an ItemIdAdapter.
        gridView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }
}
