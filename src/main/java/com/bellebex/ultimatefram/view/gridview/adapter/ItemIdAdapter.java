/*
 * Adds to ListAdapter a row id per position, which groups items, and a separate header view per
 * position.
 */
package com.bellebex.ultimatefram.view.gridview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface ItemIdAdapter extends ListAdapter {

	long getRowId(int position);
	View getItemView(int position, View convertView, ViewGroup parent);
}
