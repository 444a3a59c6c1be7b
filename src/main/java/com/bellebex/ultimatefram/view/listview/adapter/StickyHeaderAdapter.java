/*
 * Extends the list adapter to feed a sticky-headers list. Each row's header is built through the
 * same holder mechanism from its own header layout and filled by bindHeader. getHeaderId asks the
 * subclass for an id, and rows with the same id are grouped under one header.
 */
package com.bellebex.ultimatefram.view.listview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class StickyHeaderAdapter<T> extends ArrayListAdapter<T> implements StickyListHeadersAdapter {

    private final int headerLayoutRes;

    /**
     * Create list adapter with given items
     *
     * @param headerLayoutRes header layout res .
     */
    public StickyHeaderAdapter(Context context, List<T> items, int layoutRes, int headerLayoutRes) {
        super(context, items, layoutRes);
        this.headerLayoutRes = headerLayoutRes;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // headerLayoutRes is used only when convertView is null; a recycled header view keeps its
        // existing holder.
        final ViewHolder holder = createHolder(convertView, parent, headerLayoutRes);
        bindHeader(getItem(position), holder, position);
        return holder.getRootView();
    }

    @Override
    public long getHeaderId(int position) {
       // getItem returns null for an empty list and otherwise wraps position modulo the list size,
       // so item may be null.
       return getHeaderIdFor(getItem(position), position);
    }

    /**
     * Get header id
     *
     * @return header id
     */
    protected abstract long getHeaderIdFor(T item, int position);

    /**
     * header corresponding this position
     *
     * @param item 用户定义的model
     */
    protected abstract void bindHeader(Object item, ViewHolder holder, int position);
}
