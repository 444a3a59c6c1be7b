package com.bellebex.ultimatefram.view.listview.adapter;

import android.content.Context;

import java.util.List;

/**
 * Selection is held by position, not by item. It starts at 0, so the first row is selected until
 * set.
 */
public abstract class SelectableListAdapter extends ArrayListAdapter {

    private int selectedPosition;

    /**
     * Create list adapter with given items
     */
    public SelectableListAdapter(Context context, List items, int resId) {
        super(context, items, resId);
    }

    /**
     * Final so that subclasses bind through bindSelectableItem and always get the selected flag.
     */
    @Override
    public final void bindView(Object item, ViewHolder holder, int position) {
        if (selectedPosition == position) {
            bindSelectableItem(item, holder, position, true);
        } else {
            bindSelectableItem(item, holder, position, false);
        }
    }

    /**
     * Set selected position
     */
    public void setSelectedPosition(int position) {
        // Not adjusted when items are inserted or removed.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Get selected position
     *
     * @return selectedPosition
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     *  用来实现selectedPosition -> View 的实现
     *
     * @param selected whether the position is selected position
     */
    protected abstract void bindSelectableItem(Object item, ViewHolder holder, int position, boolean selected);
}
