/*
 * Pull-to-refresh list fragment built on an UltimateRefreshRecyclerView. Its initEvent installs an
 * empty view, a layout manager and an adapter before the base class may send its first request.
 * Most methods forward to the recycler view or the adapter, so they can be used only after
 * initView and initEvent have run. By default the adapter is a DelegateAdapter that hands view
 * types, holder creation and binding back to getViewType, onCreateHolder and convertItem. Network
 * callbacks end a running refresh, and on an error or an empty result they clear the data or hide
 * the load-more footer.
 */
package com.bellebex.ultimatefram.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.UltimateRefreshRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.ObservableScrollViewCallbacks;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ## 基于RecyclerView的拉动刷新列表实现  */
public abstract class BaseRecyclerFragment extends BaseNetFragment
		implements PickerContract {
	private UltimateRefreshRecyclerView recycler;
	private HeaderFooterListAdapter adapter;

	@Override
	public int setContentView(){
		return R.layout.lay_simple_ultimate_refresh_recycle_view;
	}

	@Override
	@CallSuper
	public void initView(){
		// recycler stays null until this runs, and nearly every other method dereferences it.
		recycler = (UltimateRefreshRecyclerView) findViewById(R.id.ultimate_recycler_view);
	}

	@Override
	@CallSuper
	public void initEvent(Bundle savedInstanceState){
		// The order matters: buildEmptyView may set a custom empty view before the default
		// progress layout is applied, and super.initEvent runs last because it may call openUrl,
		// whose results need the adapter.
		initFlexibleBar();
		buildEmptyView();
		// 空视图
		if(getEmptyView() == null) setEmptyView(R.layout.empty_progressbar);
		// 是否固定大小
		setHasFixedSize(false);
		// LayoutManager
		setLayoutManager(genLayoutManager());
		// adapter
		HeaderFooterListAdapter adapter = buildAdapter();
		// A null from buildAdapter selects the delegating adapter, with an empty list and the item
		// layout from getItemViewRes.
		setAdapter(adapter == null
		           ? new DelegateAdapter(getContext(), new ArrayList<>(), getItemViewRes())
		           : adapter);
		super.initEvent(savedInstanceState);
	}

	@NonNull
	public RecyclerView.LayoutManager genLayoutManager(){
		// The default is a vertical linear layout; override to return a GridLayoutManager to get
		// the full-row load-more handling in setLayoutManager.
		return new LinearLayoutManager(getContext());
	}

	/** 显示空视图 */
	public final void showEmptyView(){
		getUltimateRecycler().showEmptyView();
	}

	public void setHasFixedSize(boolean autoFixedSize){
		getUltimateRecycler().setHasFixedSize(autoFixedSize);
	}

	public void setAdapter(HeaderFooterListAdapter adapter){
		// The grid span lookup and the data methods also read this field, so replacing the adapter
		// here redirects them too.
		getUltimateRecycler().setAdapter(this.adapter = adapter);
	}

	/** 用于子类重写adapter */
	public <RA extends HeaderFooterListAdapter> RA buildAdapter(){
		return null;
	}

	public <RA extends HeaderFooterListAdapter> RA getAdapter(){
		// This is an unchecked cast: the caller's type must match the adapter actually set, or a
		// ClassCastException occurs at the call site.
		return (RA) adapter;
	}

	public void addParallaxHeaderView(View header){
		getUltimateRecycler().setParallaxHeader(header);
	}

	public void setLayoutManager(final RecyclerView.LayoutManager lm){
		if(lm instanceof GridLayoutManager){
			final GridLayoutManager layoutManager = (GridLayoutManager) lm;
			// 加载更多项占满一行
			final int spanCount = layoutManager.getSpanCount();
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
				@Override
				public int getSpanSize(int position){
					return adapter.isLoadMorePosition(position) ? spanCount : 1;
				}
			});
		}
		getUltimateRecycler().setLayoutManager(lm);
	}

	public RecyclerView getRecyclerView(){
		// Returns the wrapper's inner RecyclerView field, for calls that the wrapper does not
		// forward.
		return getUltimateRecycler().mRecyclerView;
	}

	public <UR extends UltimateRefreshRecyclerView> UR getUltimateRecycler(){
		return (UR) recycler;
	}

	public void removeCurrentItemDecoration(){
		// Removes only the decoration that the wrapper reports as current.
		getUltimateRecycler().removeItemDecoration(
				getUltimateRecycler().getItemDecoration());
	}

	public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration){
		getUltimateRecycler().addItemDecoration(itemDecoration);
	}

	public void setOnItemClickListener(HeaderFooterListAdapter.OnItemClickListener onItemClickListener){
		// These listener setters dereference the adapter, so they work only after initEvent.
		adapter.setOnItemClickListener(onItemClickListener);
	}

	public void setOnItemLongClickListener(HeaderFooterListAdapter.OnItemLongClickListener onItemLongClickListener){
		adapter.setOnItemLongClickListener(onItemLongClickListener);
	}

	public void showOnLoadMore(){
		getUltimateRecycler().showLoadMore();
	}

	public void setOnLoadMoreListener(final UltimateRecyclerView.OnLoadMoreListener onLoadMoreListener){
		getUltimateRecycler().setOnLoadMoreListener(onLoadMoreListener);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks observableScrollViewCallbacks){
		getUltimateRecycler().setScrollViewCallbacks(observableScrollViewCallbacks);
	}

	public void addOnItemTouchListener(RecyclerView.OnItemTouchListener listener){
		getRecyclerView().addOnItemTouchListener(listener);
	}

	public void buildEmptyView(){}

	public final void setEmptyView(int emptyLayoutRes){
		getUltimateRecycler().setEmptyView(emptyLayoutRes, UltimateRecyclerView.EMPTY_KEEP_HEADER);
	}

	public View getEmptyView(){
		return getUltimateRecycler().getEmptyView();
	}

	public void addHeaderView(View header){
		if (header != null) getUltimateRecycler().setNormalHeader(header);
	}

	public void addFooterView(View footer){
		// A null view is ignored; footers are added through addCustomHeader, and getFooterViewList
		// reads them back from getHeaderViews.
		if (footer != null) getUltimateRecycler().addCustomHeader(footer);
	}

	public ArrayList<View> getHeaderViewList(){
		// Always a one-element list holding the parallax header view.
		ArrayList<View> headerList = new ArrayList();
		headerList.add(getUltimateRecycler().getParallaxHeaderView());
		return headerList;
	}

	public ArrayList<View> getFooterViewList(){
		return getUltimateRecycler().getHeaderViews();
	}

	public void setListBackgroundColor(int backgroundColor){
		getUltimateRecycler().setRecylerViewBackgroundColor(backgroundColor);
	}

	public boolean isRefresh(){
		return getUltimateRecycler().isRefreshing();
	}

	public void autoRefresh(){
		// Sets the refreshing state before starting the refresh, so the refresh indicator is
		// turned on.
		getUltimateRecycler().setRefreshingState(true);
		getUltimateRecycler().triggerRefresh();
	}

	/** 后台刷新 */
	public void backgroundRefresh(){
		// Starts a refresh without first setting the refreshing state, unlike autoRefresh.
		getUltimateRecycler().triggerRefresh();
	}

	public boolean isRefreshEnable(){
		return getUltimateRecycler().isRefreshEnable();
	}

	public void setRefreshEnable(boolean enable){
		getUltimateRecycler().setRefreshEnable(enable);
	}

	public void onRefreshComplete(){
		getUltimateRecycler().setRefreshingState(false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener){
		// Registers the listener with no extra SwipeRefreshLayout listeners.
		getUltimateRecycler().setOnRefreshListeners(onRefreshListener,
		                                            new SwipeRefreshLayout.OnRefreshListener[0]);
	}

	public void clearData(){
		adapter.clearAll();
	}

	public void insertData(Object data){
		adapter.addItem(data);
	}

	public void insertAllData(List data){
		adapter.setItems(data);
	}

	public void insertAllData(List data, boolean isFilter){
		adapter.setItems(data, isFilter);
	}

	public void itemRemove(int position){
		adapter.removeItem(position);
	}

	@Override
	public void onConnComplete(String responseJsonStr, int id, Object... tags){
		// Only ends the refresh indicator; subclasses insert the parsed data themselves, for
		// example through insertDataCompat.
		if(isRefreshEnable() && isRefresh()) onRefreshComplete();
	}

	@Override
	public void onConnError(String responseErrorMsg, int id, Object... tags){
		// 恢复状态
		if(isRefreshEnable() && isRefresh()) {
			onRefreshComplete();
			clearData();
		}
		else getUltimateRecycler().hideLoadMore((String)null);
	}

	/**
	 * 兼容错误刷新的数据填充
	 * {@link #onConnError(String, int, Object...) 也可看该方法}
	 * @param data 列表数据
	 * @param responseJsonStr 原数据
	 * @param requestId 请求码
	 * @param tags TAG
	 */
	protected void insertDataCompat(List data, String responseJsonStr, int requestId, Object[] tags){
		// A list that ValueUtils.isListEmpty reports as empty goes to onConnError, so a refresh
		// that returns nothing clears the list just as a failure does. Otherwise a running refresh
		// is ended and the old items cleared before the new ones are set.
		if(ValueUtils.isListEmpty(data)) onConnError(responseJsonStr, requestId, tags);
		else {
			if(isRefresh()){
				onRefreshComplete();
				clearData();
			}
			insertAllData(data);
		}
	}

	/**
	 * 在生成holder之前调用,用于适配多item类型
	 * @param position 位置
	 * @param item 每个位置对应的数据项
	 * @return viewType
	 */
	protected int getViewType(int position, Object item){
		// Every item gets view type 0 unless this is overridden; DelegateAdapter passes in the
		// position and its item.
		return 0;
	}

	/**
	 * 创建Holder
	 */
	protected RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType, HeaderFooterListAdapter adapter){
		// Returning null makes DelegateAdapter fall back to the base adapter's own holder.
		return null;
	}

	protected abstract void convertItem(Object item, ItemViewHolder holder, int position);

	/**
	 * 将ViewHolder的创建和绑定交给外部Fragment
	 */
	protected class DelegateAdapter extends HeaderFooterListAdapter{

		public DelegateAdapter(Context context, List initList,
		                       int holderLayoutRes){
			// Uses no controllers map and header layout 0.
			this(context, initList, holderLayoutRes, null, 0);
		}

		public DelegateAdapter(Context context, List initList,
		                       int holderLayoutRes,
		                       Map controllers,
		                       int headerHolderRes){
			super(context, initList, holderLayoutRes, controllers, headerHolderRes);
		}

		@Override
		protected int getItemType(int groupPosition){
			// Looks up the item for the position, so subclasses can choose the view type from the
			// data.
			return getViewType(groupPosition,
			                   getItemForPosition(groupPosition));
		}

		@Override
		protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType){
			RecyclerView.ViewHolder holder = onCreateHolder(parent, viewType, this);
			return holder == null ? super.createItemViewHolder(parent, viewType) : holder;
		}

		@Override
		protected void bindItem(Object item, ItemViewHolder holder, int position){
			BaseRecyclerFragment.this.convertItem(item, holder, position);
		}

	}
}
