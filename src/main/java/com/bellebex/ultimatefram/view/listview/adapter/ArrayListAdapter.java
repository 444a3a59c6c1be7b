package com.bellebex.ultimatefram.view.listview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bellebex.ultimatefram.util.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 
 * Adapter that will create and fill upon request views indexed by position for
 * a list
 * 
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	/**
	 * The caller's list is kept, not copied. Every mutator edits it in place and then notifies,
	 * and getItems returns this same list.
	 */
	private final List<T> items;

	private final int layoutRes;

	private final LayoutInflater inflater;

	/**
	 * Create a list adapter with the given items
	 *
	 * @param layoutRes
	 *            layout res
	 */
	public ArrayListAdapter(Context context, List<T> items,
			int layoutRes) {
		this.items = items;
		this.layoutRes = layoutRes;
        this.inflater = LayoutInflater.from(new WeakReference<Context>(context).get());
	}

	@Override
	public int getCount() {
		return ValueUtils.isListEmpty(items) ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		// The position is reduced modulo the size, so position 7 with 5 items returns item 2. When
		// isListEmpty reports the list empty, null is returned instead.
		return ValueUtils.isListEmpty(items) ? null : items.get(position%items.size());
	}

	/**
	 * Replace all elements of the list with the given elements
	 */
	public void replaceItems(List<T> newItems) {
		// Clearing first makes the result hold exactly newItems. A null newItems leaves the
		// adapter empty, and two change notifications fire.
		clearItems();
        if (newItems != null) {
            items.addAll(newItems);
        }
		notifyDataSetChanged();
	}

    /**
     * Clear items
     */
    public void clearItems () {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * 
     * @param item of user custom model
     */
    public void insertItem(int position, T item) {
		items.add(position, item);
		notifyDataSetChanged();
	}

	/**
	 * Append elements to the end of the existing list of items
	 */
	public void appendItems(List<T> newItems) {
		addItems(newItems, false);
	}
    /**
     * Insert elements into the existing list of items at the given position
     *
     * @param newItems  custom model list
     * @param position  index
     */
    public void insertItems(int position,List<T> newItems) {
        items.addAll(position,newItems);
        notifyDataSetChanged();
    }

	/**
	 * Add the elements to the list of items optionally clearing those currently there
	 * 
	 * @param clear
	 *            true to clear current list, false to append
	 */
	public void addItems(List<T> newItems, boolean clear) {
		// A null newItems is ignored entirely, even when clear is true, so the current items stay.
		if (newItems != null) {
			if (clear) {
				clearItems();
			}
			items.addAll(newItems);
			notifyDataSetChanged();
		}
	}

	/**
	 * Remove the element at the given position
	 */
	public void removeItem(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Get list of items contained in this adapter
	 * 
	 * @return items
	 */
	public List<T> getItems () {
		return items;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when items before it are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When convertView is given, the holder is taken from its tag and layoutRes is not used
		// for it.
		ViewHolder holder = createHolder(convertView, parent, layoutRes);
		bindView(getItem(position), holder, position);
		return holder.getRootView();
	}

	/**
	 * Get view holder layout resource
	 * 
	 * @return resource
	 */
	protected int getLayoutRes () {
		return layoutRes;
	}

	/**
	 * Override to supply another holder. The default passes this adapter to the holder.
	 */
	protected ViewHolder createHolder(View convertView, ViewGroup parent, int layout) {
		return CommonViewHolder.get(inflater, convertView, parent, layout, this);
	}

	/**
	 * Bind the item to the view holder along with its position
	 * 
	 * @param item
	 *            may be null
	 */
	protected abstract void bindView(Object item, ViewHolder holder, int position);

}
