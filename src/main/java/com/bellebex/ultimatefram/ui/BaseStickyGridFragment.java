/*
 * Fragment showing a refreshable grid with sticky section headers. initEvent sets it up with a
 * default GridDelegateAdapter unless buildAdapter returns an adapter. The default adapter takes
 * row ids from genHeaderId and renders items and headers through convertItem and
 * convertHeaderItem. Network callbacks finish a running refresh, and an error during a refresh
 * also clears the items.
 */
package com.bellebex.ultimatefram.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.view.gridview.ReloadStickyHeaderGridView;
import com.bellebex.ultimatefram.view.gridview.StickyHeaderGridView;
import com.bellebex.ultimatefram.view.gridview.adapter.LayoutGridAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/** ## 带粘合头部的GridView的简单实现  */
public abstract class BaseStickyGridFragment extends BaseNetFragment implements FragmentCallbacks{
	private ReloadStickyHeaderGridView gridView;
	private LayoutGridAdapter adapter;

	@Override
	public int setContentView(){
		return R.layout.lay_simple_reload_stickyheadergridview;
	}

	@Override
	public void initView(){
		// gridView stays null until this runs, and every forwarding method needs it.
		gridView = (ReloadStickyHeaderGridView) findViewById(R.id.ultimate_abs_list_view);
	}

	@Override
	public void initEvent(Bundle savedInstanceState){
		// buildEmptyView runs before the adapter is set, and super.initEvent runs last because it
		// may start the first request, which needs the adapter.
		initFlexibleBar();
		buildEmptyView();
		LayoutGridAdapter adapter = buildAdapter();
		// A null from buildAdapter selects the delegating adapter, with an empty list, the item
		// layout and the header layout.
		setAdapter(adapter == null
		      ? new GridDelegateAdapter(getContext(), new ArrayList<>(), getItemViewRes(),
		                                getHeaderItemViewRes())
		           : adapter);
		super.initEvent(savedInstanceState);
	}

	public void setNumColumns(int numColumns){
		gridView.setNumColumns(numColumns);
	}

	public <SHA extends LayoutGridAdapter> SHA buildAdapter(){
		return null;
	}

	public void setAdapter(LayoutGridAdapter adapter){
		gridView.setAdapter(this.adapter = adapter);
	}

	public <HLV extends StickyHeaderGridView> HLV getStickyHeaderGridView(){
		return (HLV) gridView.getGridView();
	}

	public void buildEmptyView(){}

	public boolean isRefresh(){
		return gridView.isRefreshing();
	}

	public void onRefreshComplete(){
		gridView.finishRefresh();
	}

	public void clearData(){
		adapter.clearItems();
	}

	public void insertAllData(List data){
		// The one-argument form passes isFilter false.
		insertAllData(data, false);
	}

	public void insertAllData(List data, boolean isFilter){
		adapter.addItems(data, isFilter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener){
		gridView.setOnItemClickListener(clickListener);
	}

	@Override
	public void onConnComplete(String responseJsonStr, int id, Object... tags){
		// A successful reply only ends the refresh; inserting the data is left to the subclass.
		if(gridView.isRefreshing()) onRefreshComplete();
	}

	@Override
	public void onConnError(String responseErrorMsg, int id, Object... tags){
		// 恢复状态
		if(isRefresh()) {
			// An error outside a refresh leaves the grid unchanged.
			onRefreshComplete();
			clearData();
		}
	}

	/** 填充每一项 */
	protected abstract void convertItem(Object item, ViewHolder holder, int position);

	/** 填充头部项 */
	protected abstract void convertHeaderItem(Object item, ViewHolder holder, int position);

	/** 生成HeaderID */
	protected abstract long genHeaderId(Object item, int position);

	/**
	 * Layout resource for the sticky header rows, passed to the default adapter.
	 */
	protected abstract int getHeaderItemViewRes();

	protected class GridDelegateAdapter extends LayoutGridAdapter{
		/**
		 * constructor
		 * @param context 上下文
		 * @param initList 数据集
		 * @param itemLayoutRes 每栏的布局
		 * @param headerLayoutRes 头部的布局
		 */
		public GridDelegateAdapter(Context context, List initList,
		                           int itemLayoutRes,
		                           int headerLayoutRes){
			super(context, initList, itemLayoutRes, headerLayoutRes);
		}

		/** 生产id区分 */
		@Override
		protected long computeRowId(Object item, int position){
			// Delegates to the fragment's genHeaderId, so the subclass decides the id from each
			// item and position.
			return genHeaderId(item, position);
		}

		/** 填充头部布局 */
		@Override
		protected void bindHeaderView(Object item, ViewHolder holder, int position){
			// bindHeaderView renders the header view.
			convertHeaderItem(item, holder, position);
		}

		@Override
		public void bindView(Object item, ViewHolder holder, int position){
			// Binding goes to the enclosing fragment, so callers need no adapter subclass of their
			// own.
			BaseStickyGridFragment.this.convertItem(item, holder, position);
		}
	}
}
