/*
 * Builds a pull-to-refresh list page on top of BaseNetFragment. initView finds the ReloadListView,
 * and initEvent installs either the subclass's buildAdapter result or a ListDelegateAdapter that
 * forwards each row to convertItem, before running the parent's initEvent. insertAllData and
 * clearData go to that adapter, and both network callbacks end a running refresh so the header
 * stops after success or failure. Most methods call listView or adapter directly, so they require
 * initView and initEvent to have run.
 */
package com.bellebex.ultimatefram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.ReloadListView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * ## 基于ListView的拉动刷新列表页
 */
public abstract class ReloadBasePage extends BaseNetFragment
		implements ListCallbacks {
	private ReloadListView listView;
	private ArrayListAdapter adapter;

	@Override
	public int setContentView(){
		// Default layout; it must contain a ReloadListView with id ultimate_abs_list_view, because
		// initView looks it up.
		return R.layout.lay_simple_reload_listview;
	}

	@Override
	public void initView(){
		// Looked up in the whole page, so a custom content view only has to contain the list.
		listView = (ReloadListView) findViewById(R.id.ultimate_abs_list_view);
	}

	@Override
	public void initEvent(Bundle savedInstanceState){
		initFlexibleBar();
		ArrayListAdapter adapter = buildAdapter();
		// Without buildAdapter, items route to this fragment's convertItem.
		setAdapter(adapter == null
				   ? new ListDelegateAdapter(getContext(), new ArrayList<>(), getItemViewRes())
				   : adapter);
		// super last, so openUrl runs only after the adapter exists for responses to fill.
		super.initEvent(savedInstanceState);
	}

	/** 用于子类重写adapter */
	public <BA extends ArrayListAdapter> BA buildAdapter(){
		return null;
	}

	public void setAdapter(ArrayListAdapter adapter){
		// Stores the adapter as it is handed to the list, so getAdapter, clearData and
		// insertAllData work on the same instance the list shows.
		listView.setAdapter(this.adapter = adapter);
	}

	@SuppressWarnings("unchecked")
	public <A extends ArrayListAdapter> A getAdapter(){
		// Unchecked cast: asking for the wrong adapter type fails with ClassCastException where
		// the caller assigns the result.
		return (A) adapter;
	}

	public ReloadListView getReloadAbsListView(){
		return listView;
	}

	public AbsListView getAbsListView(){
		return listView.getAbsListView();
	}

	public void setListBackgroundColor(int color){
		listView.setAbsListViewBackgroundColor(color);
	}

	public void addHeaderView(View headerView){
		listView.addHeaderView(headerView);
	}

	public ArrayList<View> getHeaderViewList(){
		return listView.getHeaderViews();
	}

	public boolean isRefresh(){
		return listView.isRefreshing();
	}

	public void onRefreshComplete(){
		listView.finishRefresh();
	}

	public void setOnRefreshListener(OnRefreshListener listener){
		listView.addOnRefreshListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener){
		listView.setOnItemClickListener(clickListener);
	}

	public void clearData(){
		// Needs the adapter set in initEvent.
		adapter.clearItems();
	}

	/** 追加数据 */
	public void insertAllData(List data){
		insertAllData(data, false);
	}

	/** @param isFilter true 时先清空原有数据 */
	@SuppressWarnings("unchecked")
	public void insertAllData(List data, boolean isFilter){
		adapter.addItems(data, isFilter);
	}

	@Override
	public void onConnComplete(String responseJsonStr, int id, Object... tags){
		// Only a refresh in progress is ended; a response for a load that did not come from
		// pull-to-refresh leaves the list state alone.
		if(listView.isRefreshing()) onRefreshComplete();
	}

	@Override
	public void onConnError(String responseErrorMsg, int id, Object... tags){
		// 恢复状态
		if(isRefresh()) {
			onRefreshComplete();
		}
	}

	/** 编写每一项的显示 */
	protected abstract void convertItem(Object item, ViewHolder holder, int position);

	protected class ListDelegateAdapter extends ArrayListAdapter{
		/**
		 * @param context 上下文
		 * @param initList 填充的数据集
		 * @param itemLayoutRes 每项的布局
		 */
		public ListDelegateAdapter(Context context, List initList, int itemLayoutRes){
			super(context, initList, itemLayoutRes);
		}

		/** 填充每一项 */
		@Override
		public void bindView(Object item, ViewHolder holder, int position){
			ReloadBasePage.this.convertItem(item, holder, position);
		}
	}
}
