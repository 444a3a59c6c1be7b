/*
 * Exposes a plain ListAdapter through the GridAdapter interface with no grouping: item calls are
 * forwarded to the wrapped adapter, and the group methods return fixed values.
 */
package com.bellebex.ultimatefram.view.gridview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class ListAdapterWrapper extends BaseAdapter implements GridAdapter {
	private ListAdapter adapter;
	/**
	 * Relays change and invalidation events from the wrapped adapter to this wrapper's own
	 * observers.
	 */
	private DataSetObserver observer = new DataSetObserver() {

		@Override
		public void onChanged() {
			ListAdapterWrapper.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			ListAdapterWrapper.this.notifyDataSetInvalidated();

		}
	};

	public ListAdapterWrapper(ListAdapter adapter) {
		this.adapter = adapter;
		// A null adapter registers nothing; only getCount and getItem check for it, returning 0
		// and null.
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public Object getItem(int i) {
		return adapter == null ? null : adapter.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		return adapter.getItemId(i);
	}

	@Override
	public int getItemViewType(int i) {
		return adapter.getItemViewType(i);
	}

	@Override
	public int getGroupCount() {
		// Reports zero groups whatever the wrapped adapter holds; getGroupSize returns zero and
		// getGroupView returns null.
		return 0;
	}

	@Override
	public int getGroupSize(int position) {
		return 0;
	}

	@Override
	public View getGroupView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		return adapter.getView(i, view, viewgroup);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

}
