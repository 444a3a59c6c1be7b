package com.bellebex.ultimatefram.view.gridview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter whose items are also split into groups, each with its own group view.
 */
public interface GridAdapter extends ListAdapter {

	/**
	 * How many groups in the Data set.
	 */
	int getGroupCount();

	/**
	 * How many children in a Data set.
	 */
	int getGroupSize(final int groupPosition);

	/**
	 * Returns the view for the given group.
	 */
	View getGroupView(final int groupPosition, final View convertView, final ViewGroup parent);
}
