/*
 * Lists the user's favourite shops in a swipe list where each row has one delete action and a tap
 * opens the shop page. The list load goes through the base openUrl, while a delete is sent with
 * tag 1, and after a successful delete the whole list is loaded again. Leaving through the back
 * key or the title bar sets RESULT_OK on the activity.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RatingBar;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.SimpleReloadSwipeListPage;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.OnSwipeListener;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeMenu;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeMenuItem;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeListView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.ShopCenterFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.Map;

/**
 * @description 收藏
 */
public class CollectFrag extends SimpleReloadSwipeListPage implements
		AdapterView.OnItemClickListener, OnRefreshListener,
		SwipeListView.OnSwipeItemClickListener {
	/**
	 * The adapter is taken from the base page in initEvent, and every later call assumes initEvent
	 * has run.
	 */
	private ArrayListAdapter adapter;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		adapter = getAdapter();
		// The creator adds exactly one item, so menu item index 0 is always delete.
		setMenuCreator(new OnSwipeListener() {
			@Override
			public void create(SwipeMenu menu, int position) {
				SwipeMenuItem delItem = new SwipeMenuItem(getActivity());
				delItem.setBackgroundRes(R.color.c_ef4437);
				delItem.setWidth(85);
				delItem.setTitle(R.string.text_delete);
				delItem.setTitleColor(getResources().getColor(
						android.R.color.white));
				delItem.setTitleSize(55);
				menu.addMenuItem(delItem);
			}
		});
		setOnMenuItemClickListener(this);
		setOnItemClickListener(this);
		setOnRefreshListener(this);
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/shop/Collect/index", new ParamMap(
				new String[] { "sess_id" },
				new String[] { getSessId() }));
	}

	@Override
	public void onConnComplete(String resultJson, int tag, Object[] values) {
		// Tag 1 is the delete answer; reloading the list shows it without the removed shop instead
		// of editing the adapter locally.
		if (tag == 1) {
			openUrl();
		} else {
			onRefreshComplete();
			// Rows keep only the listed keys; convertItem and onItemClick read id, shop_name,
			// shop_logo, address, count, score and show_type from them.
			adapter.addItems(JsonUtils.parseListWithKeys(resultJson, "id",
					"shop_name", "shop_logo", "address", "count", "sum",
					"score", "show_type", "send_price", "sale_sum"), true);
		}
	}

	@Override
	public void onConnError(String resultJson, int tag, Object[] values) {
		// Only list-load errors (tag 0) go to the base handler and empty the adapter; a failed
		// delete leaves the list as shown.
		if (tag == 0) {
			super.onConnError(resultJson, tag, values);
			adapter.clearItems();
		}
	}

	@Override
	public void initFlexibleBar() {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_favorites);
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_surrounding_item;
	}

	@Override
	protected void convertItem(Object data, ViewHolder holder, int position) {
		ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 300,
				240);
		Map<String, Object> map = (Map<String, Object>) data;
		holder.loadImageById(map.get("shop_logo"), R.id.iv_shop_img,
				ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		holder.setTextById(R.id.tv_shop_name, map.get("shop_name"));
		holder.setTextById(R.id.tv_comments,
				getString(R.string.text_f_comments, map.get("count")));
		holder.setTextById(R.id.tv_address, map.get("address"));
		// Distance is hidden for every row, and score must parse as a float for the rating bar.
		holder.setVisibilityById(R.id.tv_distance, View.GONE);
		((RatingBar) holder.findView(R.id.rating)).setRating(Float
				.valueOf(map.get("score").toString()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// A back key-down is consumed after setting RESULT_OK; other keys go to the base handler.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& KeyEvent.ACTION_DOWN == event.getAction()) {
			setActivityResult(Activity.RESULT_OK, null);
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	public void onLeftClickListener() {
		setActivityResult(Activity.RESULT_OK, null);
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int menuItemPosition) {
		// The row's "id" is sent as shop_id in the delete request.
		Map<String,Object> temp=(Map<String,Object>)adapter.getItem(position);
		switch (menuItemPosition) {
			case 0:
				// Tag 1 routes the answer to the reload branch of onConnComplete.
				openUrl(Globals.Session.sessionId+"/shop/Collect/delete", new ParamMap(
								new String[] { "sess_id", "shop_id" },
								new String[] { getSessId(), temp.get("id").toString() }),
							Integer.valueOf(1), 
							new Object[] {});
				
				break;
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		// show_type "1" opens ShopCenterFrag with s_id, while "2" and "3" open TakeoutShopFrag
		// with s_shop_id; any other value does nothing.
		switch (map.get("show_type").toString()) {
		case "1":
			replaceFragment(
					new ShopCenterFrag().setArgument(
							new String[] { "s_id" },
							new Object[] { map.get("id") }), true);
			break;
		case "2":
		case "3":
			replaceFragment(
					new TakeoutShopFrag().setArgument(
							new String[] { "s_shop_id" },
							new Object[] { map.get("id") }), true);
			break;
		}
	}

	@Override
	public void onRefresh() {
		openUrl();
	}
}
