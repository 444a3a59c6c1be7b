/*
 * Presents an ItemIdAdapter as a grid adapter whose items are split into groups by row id. Item,
 * view and id calls go straight to the source. The group table is built by buildGroups in the
 * constructor. An observer registered on the source rebuilds it on every change or invalidation,
 * then notifies this adapter's own observers. A group's header is the source's item view for the
 * group's first position.
 */
package com.bellebex.ultimatefram.view.gridview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupedGridAdapter extends BaseAdapter implements GridAdapter {
	private ItemIdAdapter source;
	/**
	 * Groups in order of first appearance; the whole array is replaced on each rebuild, never
	 * edited in place.
	 */
	private GroupInfo[] groups;

	public GroupedGridAdapter(ItemIdAdapter adapter) {
		source = adapter;
		adapter.registerDataSetObserver(new GroupChangeObserver());
		groups = buildGroups(source);
	}

	@Override
	public int getCount() {
		return source.getCount();
	}

	@Override
	public Object getItem(int i) {
		return source.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		return source.getItemId(i);
	}

	@Override
	public int getItemViewType(int i) {
		return source.getItemViewType(i);
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getGroupSize(int position) {
		return groups[position].getCount();
	}

	@Override
	public View getGroupView(int position, View convertView, ViewGroup parent) {
		// The header comes from the group's first item only, so later items in the group have no
		// effect on it.
		return source.getItemView(groups[position].getFirstPosition(), convertView, parent);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		return source.getView(i, view, viewgroup);
	}

	@Override
	public int getViewTypeCount() {
		return source.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return source.hasStableIds();
	}

	private final class GroupChangeObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			// Rebuilding before notifying means listeners that read group counts during the
			// callback already see the new table.
			groups = buildGroups(source);
			GroupedGridAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			groups = buildGroups(source);
			GroupedGridAdapter.this.notifyDataSetInvalidated();
		}
	};

	private class GroupInfo {
		private int firstPosition;
		private int count;

		public GroupInfo(int firstPosition) {
			this.firstPosition = firstPosition;
			this.count = 0;
		}

		public int getCount() {
			return count;
		}

		public int getFirstPosition() {
			return firstPosition;
		}

		public void increment() {
			this.count++;
		}
	}

	protected GroupInfo[] buildGroups(ItemIdAdapter source) {
		HashMap<Long, GroupInfo> groups = new HashMap<Long, GroupInfo>();
		List<GroupInfo> top = new ArrayList<GroupInfo>();
		// Example: row ids 5, 5, 7, 5 give two groups, id 5 starting at 0 with count 3 and id 7
		// starting at 2 with count 1; equal ids join one group even when not adjacent, and an
		// empty source gives an empty array.
		for (int i = 0; i < source.getCount(); i++) {
			long id = source.getRowId(i);
			GroupInfo info = groups.get(id);
			if (info == null) {
				info = new GroupInfo(i);
				top.add(info);
			}
			info.increment();
			groups.put(id, info);
		}

		return top.toArray(new GroupInfo[top.size()]);
	}
}
