package com.bellebex.ultimatefram.view.gridview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;

import java.util.List;

/**
 * Assistant for build your own adapter for {@link ItemIdAdapter}.
 */
public abstract class LayoutGridAdapter<T extends Object> extends ArrayListAdapter implements
		ItemIdAdapter {

	/**
	 * The single layout that every item view is inflated from.
	 */
	private final int layoutId;

	public LayoutGridAdapter(final Context context, final List<T> objects, final int holderId,
			final int layoutId) {
		super(context, objects, holderId);
		this.layoutId = layoutId;
	}

	@Override
	public View getItemView(final int position, final View convertView, final ViewGroup parent) {
		// The convertView goes to createHolder together with layoutId, and the grid shows the
		// holder's root view.
		final ViewHolder holder = createHolder(convertView, parent, layoutId);
		bindHeaderView(getItem(position), holder, position);
		return holder.getRootView();
	}

	@Override
	@SuppressWarnings("unchecked")
	public long getRowId(final int position) {
		// Because of erasure this cast is unchecked here. An item of the wrong type only fails
		// later, inside a subclass's computeRowId.
		return computeRowId((T) getItem(position), position);
	}

	/**
	 * Calculates the row ID for the specified adapter item.
	 * 
	 * @param object
	 *            The adapter item to calculate an ID for.
	 * @param position
	 *            The position of the item.
	 * @return The row ID for the specified adapter item.
	 */
	protected abstract long computeRowId(final T object, final int position);

	/**
	 * Assigns data to the item views inside the inflated layout.
	 * 
	 * @param object
	 *            The data object to map to views.
	 * @param holder
	 *            The corresponding view holder
	 * @param position
	 *            The position of the item in the adapter (for convenience)
	 */
	protected abstract void bindHeaderView(final Object object, final ViewHolder holder, int position);

}
