/*
 * Fragment showing a refreshable ListView with sticky headers. initEvent sets it up with a
 * ListDelegateAdapter unless buildAdapter returns an adapter. The default adapter asks genHeaderId
 * for each item's header id and renders items and headers through convertItem and
 * convertHeaderItem. Most methods forward to the list view or the adapter, so they need initView
 * and initEvent to have run; an error during a refresh ends it and clears the items.
 */
package com.bellebex.ultimatefram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.ReloadStickyHeaderListView;
import com.bellebex.ultimatefram.view.listview.adapter.StickyHeaderAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * ## 使用ListView自定头视图和多item布局
 */
public abstract class BaseStickyListFragment extends BaseNetFragment
		implements ListCallbacks {
	private ReloadStickyHeaderListView listView;
	private StickyHeaderAdapter adapter;

	@Override
	public int setContentView(){
		return R.layout.lay_simple_reload_stickyheaderlistview;
	}

	@Override
	public void initView(){
		// listView stays null until this runs.
		listView = (ReloadStickyHeaderListView) findViewById(R.id.ultimate_abs_list_view);
	}

	@Override
	public void initEvent(Bundle savedInstanceState){
		// buildEmptyView runs before the adapter is set, and super.initEvent runs last because it
		// may send the first request, which needs the adapter.
		initFlexibleBar();
		buildEmptyView();
		StickyHeaderAdapter adapter = buildAdapter();
		setAdapter(adapter == null
				   ? new ListDelegateAdapter(getContext(), new ArrayList<>(), getItemViewRes(), getHeaderItemViewRes())
				   : adapter);
		super.initEvent(savedInstanceState);
	}

	public <SHA extends StickyHeaderAdapter> SHA buildAdapter(){
		return null;
	}

	public void setAdapter(StickyHeaderAdapter adapter){
		listView.setAdapter(this.adapter = adapter);
	}

	public void buildEmptyView(){}

	public void setEmptyView(int layoutRes){
		// Forwards a layout resource, not a view, to the list view.
		listView.setEmptyView(layoutRes);
	}

	public View getEmptyView(){
		return listView.getEmptyView();
	}

	public void addHeaderView(View headerView){
		listView.addHeaderView(headerView);
	}

	public void setBackgroundColor(int backgroundColor){
		listView.setBackgroundColor(backgroundColor);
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

	public void clearData(){
		adapter.clearItems();
	}

	public void insertAllData(List data, boolean isFilter){
		// Forwards the isFilter flag unchanged; there is no one-argument form here.
		adapter.addItems(data, isFilter);
	}

	public void itemRemove(int position){
		adapter.removeItem(position);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener){
		listView.setOnItemClickListener(clickListener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener){
		listView.setOnItemLongClickListener(longClickListener);
	}

	@Override
	public void onConnComplete(String responseJsonStr, int id, Object... tags){
		// Only ends a running refresh; inserting the parsed data is left to the subclass.
		if(listView.isRefreshing()) onRefreshComplete();
	}

	@Override
	public void onConnError(String responseErrorMsg, int id, Object... tags){
		// 恢复状态
		if(isRefresh()) {
			// Outside a refresh, an error leaves the list unchanged.
			onRefreshComplete();
			clearData();
		}
	}

	/** 编写每一项的显示 */
	protected abstract void convertItem(Object item, ViewHolder holder, int position);

	/** 编写每一项的头部显示 */
	protected abstract void convertHeaderItem(Object item, ViewHolder holder,
	                                          int position);

	/**
	 * Header row layout passed to the default adapter.
	 */
	protected abstract int getHeaderItemViewRes();

	/**
	 * Called for each item, through the default adapter, to obtain its header id.
	 */
	protected abstract long genHeaderId(Object item, int position);

	protected class ListDelegateAdapter extends StickyHeaderAdapter{
		/**
		 * @param context 上下文
		 * @param initList 填充的数据集
		 * @param itemLayoutRes 每项的布局
		 * @param headerLayoutRes 头部的布局
		 */
		public ListDelegateAdapter(Context context, List initList,
		                           int itemLayoutRes,
		                           int headerLayoutRes){
			super(context, initList, itemLayoutRes, headerLayoutRes);
		}

		/** 该方法需要返回一个唯一的id值用于区分是否属于同一header */
		@Override
		protected long getHeaderIdFor(Object item, int position){
			return genHeaderId(item, position);
		}

		/** 关联头部数据和item数据 */
		@Override
		protected void bindHeader(Object item, ViewHolder holder, int position){
			convertHeaderItem(item, holder, position);
		}

		/** 填充每一项 */
		@Override
		public void bindView(Object item, ViewHolder holder, int position){
			// Binding is delegated to the enclosing fragment's convertItem.
			BaseStickyListFragment.this.convertItem(item, holder, position);
		}

	}
}
