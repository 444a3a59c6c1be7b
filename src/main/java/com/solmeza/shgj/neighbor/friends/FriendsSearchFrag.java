/*
 * Searches users by text and opens the add-friend page for a chosen result. The view is built in
 * code: setCustomContentView stacks a SearchBar above an inflated recycler layout, initView finds
 * the recycler inside it, and initEvent wires the bar and an empty SearchResultAdapter, so these
 * must run in that order. The keyboard's search action posts the query, and each response is
 * handed to the adapter. Subclasses can change the title, item layout, request and row text
 * through the protected hooks.
 */
package com.solmeza.shgj.neighbor.friends;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.SearchBar;
import com.bellebex.ultimatefram.view.recycleview.UltimateRefreshRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendsSearchFrag extends BaseNetFragment implements
		TextView.OnEditorActionListener, SearchBar.OnCancelListener,
		HeaderFooterListAdapter.OnItemClickListener {
	private UltimateRefreshRecyclerView mRv;
	private SearchBar search;
	@Override
	public int setContentView() {
		// No layout resource is given here, because the page's view is built in
		// setCustomContentView instead.
		return 0;
	}

	@Override
	public View setCustomContentView() {
		FragmentActivity activity = getActivity();
		LinearLayout llContainer = new LinearLayout(activity);
		llContainer.setOrientation(LinearLayout.VERTICAL);

		search = new SearchBar(activity);
		search.setCancelTextColor(getResources().getColor(R.color.c_18b4ed));

		llContainer.addView(search);

		// Passing true attaches the inflated layout to llContainer below the search bar. This is
		// why initView can then find the recycler view through findViewById.
		LayoutInflater.from(activity).inflate(
				R.layout.lay_simple_ultimate_refresh_recycle_view, llContainer,
				true);
		return llContainer;
	}

	@Override
	public void initView() {
		mRv = (UltimateRefreshRecyclerView) findViewById(R.id.ultimate_recycler_view);
	}

	@Override
	public void initEvent(Bundle bundle) {
		setOnFlexibleClickListener();
		setTitle();
		search.setCancelListener(this);
		search.setEditorActionListener(this);
		mRv.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRv.setAdapter(mAdapter = new SearchResultAdapter(getActivity(),
				new ArrayList(), getResItem()));
		mAdapter.setOnItemClickListener(this);
		KeyboardHelper.showKeyboard(search);
	}

	protected void setTitle() {
		setFlexTitle("查找好友");
	}

	protected int getResItem() {
		return R.layout.lay_friends_item;
	}

	/**
	 * Created in initEvent and null before that, so onConnComplete relies on initEvent having run
	 * first.
	 */
	protected SearchResultAdapter mAdapter;

	/**
	 * Every row gets a fixed portrait size, a white background and the photo from the "photo" key.
	 * The text is left to convertItem so that subclasses can bind other fields.
	 */
	protected class SearchResultAdapter extends HeaderFooterListAdapter {

		public SearchResultAdapter(Context context, List datas, int layoutID) {
			super(context, datas, layoutID);
		}

		@Override
		protected void bindItem(Object item, ItemViewHolder holder,
				int position) {
			ViewHelper.setSize(holder.findView(R.id.iv_portrait), 136);
			holder.setBackgroundColor(holder.getRootView(), 0xffffffff);
			Map map = (Map) item;
			holder.loadImageById(map.get("photo"), R.id.iv_portrait,
					ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
			convertItem(holder, map);
		}
	}

	@Override
	public void onConnComplete(String json, int requestType, Object[] extras) {
		// Rows keep only these six keys. That covers all that bindItem, convertItem and the item
		// click read: photo, nickname and mobile.
		mAdapter.setItems(JsonUtils.parseListWithKeys(json, "userid", "mobile",
				"nickname", "signature", "photo", "is_friend"), true);
	}

	@Override
	public void onCancel() {
		onLeftClickListener();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the IME search action sends a request. Returning false for any other action leaves
		// it to the default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			onSearchClick(v);
			handled = true;
		}
		return handled;
	}

	protected void onSearchClick(TextView v) {
		openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/searchUser",
				new ParamMap(new String[] { "sess_id", "searchInfo" },
						new String[] { getSessId(), v.getText().toString() }));
	}

	protected void convertItem(ItemViewHolder holder, Map<String, Object> map) {
		holder.setTextById(R.id.tv_friend_name, map.get("nickname"));
	}

	@Override
	public boolean isShowProgress(int requestId) {
		return true;
	}

	@Override
	public void onRecycleItemClickListener(Object item, View view,
			int position, long viewID, int viewType) {
		// The clicked row's "mobile" value becomes the "s_mobile" argument that the add-friend
		// page reads.
		replaceFragment(
				new ChatAddNewFriendFrag().setArgument(
						new String[] { "s_mobile" },
						new Object[] { ((Map) item).get("mobile") }), true);
	}
}
