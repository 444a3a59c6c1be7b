/*
 * Swaps the sticky-header list for its expandable variant and leaves the refresh frame, headers,
 * empty view and click handling to the parent class.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ReloadExpandStickyHeaderListView extends ReloadStickyHeaderListView {

    private ExpandableStickyListHeadersListView expandableStickyListView;

    public ReloadExpandStickyHeaderListView(Context context) {
        this(context, null);
    }

    public ReloadExpandStickyHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReloadExpandStickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Called from the parent constructor. The field has no initializer, so it keeps this instance
     * after super returns.
     */
    @Override
    protected StickyListHeadersListView createStickyListView() {
        expandableStickyListView = new ExpandableStickyListHeadersListView(getContext());
        return expandableStickyListView;
    }
}
