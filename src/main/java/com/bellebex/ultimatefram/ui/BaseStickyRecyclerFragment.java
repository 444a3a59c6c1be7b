/*
 * Recycler fragment with sticky headers. buildAdapter always returns a HeaderDelegateAdapter, and
 * initEvent wraps that adapter in a StickyRecyclerHeadersDecoration once the base setup has
 * installed it. The header layout, header binding and header ids come from the three abstract
 * methods.
 */
package com.bellebex.ultimatefram.ui;

import android.content.Context;
import android.os.Bundle;

import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** RecyclerView粘合头简单实现 */
public abstract class BaseStickyRecyclerFragment extends BaseRecyclerFragment
		implements FlexibleBarHost {

	@Override
	public void initEvent(Bundle savedInstanceState){
		// super must run first so that getAdapter returns the adapter the decoration wraps; before
		// it, the adapter field is null.
		super.initEvent(savedInstanceState);
		addItemDecoration(new StickyRecyclerHeadersDecoration(getAdapter()));
	}

	@Override
	public <RA extends HeaderFooterListAdapter> RA buildAdapter(){
		// The result is never null, so the base class's plain DelegateAdapter is never used here;
		// the controllers map starts empty.
		return (RA) new HeaderDelegateAdapter(getContext(), new ArrayList<>(),
		                                      getItemViewRes(), new HashMap<>(), getHeaderItemViewRes());
	}

	/**
	 * 创建头部项布局
	 */
	protected abstract int getHeaderItemViewRes();

	protected abstract void convertHeaderItem(Object item, ItemViewHolder holder,
	                                          int position);

	/**
	 * Called with the position first and the item second, the reverse of convertHeaderItem's
	 * order.
	 */
	protected abstract long convertHeaderItemId(int position, Object item);

	protected class HeaderDelegateAdapter extends DelegateAdapter{

		public HeaderDelegateAdapter(Context context, List initList,
		                             int holderLayoutRes,
		                             Map controllers,
		                             int headerHolderRes){
			super(context, initList, holderLayoutRes, controllers, headerHolderRes);
		}

		/** 转换头部 */
		@Override
		public void bindHeaderView(Object item, ItemViewHolder holder, int position){
			BaseStickyRecyclerFragment.this.convertHeaderItem(item, holder, position);
		}

		/** 头部id */
		@Override
		public long getHeaderId(int position, Object item){
			return BaseStickyRecyclerFragment.this.convertHeaderItemId(position, item);
		}

	}

}
