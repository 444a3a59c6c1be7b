/*
 * Wraps a ListView in a popup and forwards row binding and item clicks to listeners set by the
 * caller. setListData builds a new adapter whose bindView defers to OnDataChangeListener. Each
 * click goes to the PopupClickHandler's listener, along with the int index stored in that handler.
 */
package com.solmeza.shgj.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.solmeza.shgj.R;

import java.util.List;
import java.util.Map;

public class ListPopup extends BasePopup implements AdapterView.OnItemClickListener {

	private Context context;
	private ListView listView;

	private PopupClickHandler clickHandler;
	private OnDataChangeListener dataChangeListener;

	/**
	 * Passes a null context and zero sizes, and leaves context null.
	 */
	public ListPopup() {
		super(null, 0, 0, 0);
	}

	public ListPopup(Context context, int layoutId, int width, int height) {
		super(context, layoutId, width, height, true);
		// The no-argument constructor leaves this null, and setListData passes it to the adapter.
		this.context = context;
	}

	@Override
	public void onInit() {
		listView = (ListView) findViewById(R.id.ultimate_lv);
	}

	@Override
	public void onConfigure() {
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// With no handler set, clicks are ignored. The stored index lets one listener tell its
		// callers apart.
		if (clickHandler != null) {
			clickHandler.listener.onPopupListItemClick(this, parent, view, position, id, clickHandler.index);
		}
	}

	/**
	 * 当点击列表元素时，触发 OnPopupItemClickListener 监听器
	 * 
	 * @param clickHandler
	 *            the handle
	 */
	public void setClickHandler(PopupClickHandler clickHandler) {

		this.clickHandler = clickHandler;
	}

	public void setDataChangeListener(OnDataChangeListener dataChangeListener) {
		this.dataChangeListener = dataChangeListener;
	}

	public void setListData(List<Map<String, Object>> data, int layoutId) {

		// Null data leaves the current adapter in place. Any other list replaces it with a fresh
		// adapter.
		if (data != null) {
			ArrayListAdapter adapter = new PopupListAdapter(context, data, layoutId);
			listView.setAdapter(adapter);
		}
	}

	private class PopupListAdapter extends ArrayListAdapter {

		public PopupListAdapter(Context context, List data, int layoutId) {
			super(context, data, layoutId);
		}

		@Override
		public void bindView(Object data, ViewHolder holder, int position) {

			// Without a listener, rows keep their inflated layout unchanged.
			if (dataChangeListener != null)
				dataChangeListener.onDataChange(data, holder, position);
		}
	}

	/**
	 * Pairs a click listener with a caller-chosen int. onItemClick reads the package-private
	 * fields directly.
	 */
	public static class PopupClickHandler {

		int index;
		OnPopupItemClickListener listener;

		public PopupClickHandler(OnPopupItemClickListener listener, int index) {
			this.listener = listener;
			this.index = index;
		}
	}

	public interface OnPopupItemClickListener {

		/**
		 * 表示用户在 popup 点击了列表项目。
		 * 
		 * @param popup
		 *            列表项的容器。
		 * @param parent
		 *            列表。
		 * @param view
		 *            点击的列表项目的根元素。
		 * @param position
		 *            点击的列表项的位置。
		 * @param id
		 *            点击的列表项的 id。
		 * @param index
		 *            用户自定义参数，在指定 ClickHandler 时指定。
		 */
		void onPopupListItemClick(ListPopup popup, AdapterView<?> parent, View view, int position, long id, int index);
	}

	public interface OnDataChangeListener {
		void onDataChange(Object data, ViewHolder holder, int position);
	}
}
