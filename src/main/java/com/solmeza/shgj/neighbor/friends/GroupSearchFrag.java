/*
 * Shows nearby groups and lets the user search groups by text, then opens the group page for a
 * chosen entry. openUrl loads the nearby list as request 1, which onConnComplete inserts into the
 * page's own list, bound by convertItem. A search from the SearchBar in the title bar is request
 * 2; its results go to a separate ListView inside a header view, bound by GroupListAdapter. Clicks
 * from both lists end in onItemClick, which builds the group page.
 */
package com.solmeza.shgj.neighbor.friends;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.ReloadBasePage;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.SearchBar;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupSearchFrag extends ReloadBasePage implements
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
		SearchBar.OnCancelListener {
	private GroupListAdapter mAdapter;

	@Override
	protected void convertItem(Object item, ViewHolder holder, int position) {
		ViewHelper.setSize(holder.findView(R.id.iv_portrait), 136);
		Map map = (Map) item;
		holder.loadImageById(map.get("photo"), R.id.iv_portrait,
				ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		holder.setVisibilityById(R.id.lin_temp1, View.GONE);
		holder.setVisibilityById(R.id.tv_ic_call, View.GONE);
		holder.setTextById(R.id.tv_nickname, map.get("group_name"));
		holder.setTextById(R.id.tv_phone_num, map.get("describe"));
	}

	@Override
	public void initFlexibleBar() {
		setFlexTitle("群搜索");
		setFlexTitle(null);
	}

	@Override
	public void onLeftClickListener() {
		// the back arrow and the search bar's Cancel close the page
		super.onLeftClickListener();
	}

	@Override
	public void initEvent(Bundle bundle) {
		super.initEvent(bundle);
		FragmentActivity activity = getActivity();
		// The search bar and recycler layout are built here and installed with setCustomFlexTitle.
		// As a result the search box sits in the title bar rather than in the page body.
		LinearLayout llContainer = new LinearLayout(activity);
		llContainer.setOrientation(LinearLayout.VERTICAL);

		SearchBar search = new SearchBar(activity);
		search.setCancelTextColor(getResources().getColor(R.color.c_18b4ed));
		llContainer.addView(search);

		LayoutInflater.from(activity).inflate(
				R.layout.lay_simple_ultimate_refresh_recycle_view, llContainer,
				true);

		search.setCancelListener(this);
		search.setEditorActionListener(this);
		KeyboardHelper.showKeyboard(search);
		setOnFlexibleClickListener();
		setCustomFlexTitle(llContainer);

		// The header holds its own ListView for search results. It starts empty, so it lists
		// nothing until a search returns.
		ArrayList<Object> lh = new ArrayList<Object>();
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.lay_act_friends_item_h, null);
		addHeaderView(v);
		ListView lv = (ListView) v.findViewById(R.id.lv);
		mAdapter = new GroupListAdapter(getActivity(), lh,
				R.layout.lay_act_friends_item);
		lv.setAdapter(mAdapter);
		// Header-list clicks come straight to onItemClick. Clicks on the page list go through
		// GroupItemClickListener, which filters out the header's position first.
		lv.setOnItemClickListener(this);
		setOnItemClickListener(new GroupItemClickListener());

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This works for both lists because rows from either request are maps that carry "groupid"
		// and "group_name".
		Map map = (Map) parent.getItemAtPosition(position);
		// This page's arguments are copied and then extended, so the group page also receives
		// whatever this page was opened with, plus the id, the name and a "b_browse" value of
		// true.
		replaceFragment(new ChatGroupMgr()
				.setArgument(getArguments())
				.appendArgument(
						new String[] { "s_group_id", "s_group_name",
								"b_browse" },
						new Object[] { map.get("groupid"),
								map.get("group_name"), true }),

		true);
	}

	private class GroupItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position 0 is the header view
			if (position != 0)
				GroupSearchFrag.this.onItemClick(parent, view, position, id);
		}

	}

	@Override
	public void openUrl() {
		// The "nowGroupid" value is fixed at "0". No other value is sent anywhere in this class,
		// so only this one request for nearby groups is made.
		openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/getNeargroups",
				new ParamMap(new String[] { "sess_id", "nowGroupid" },
						new String[] { getSessId(), "0" }), 1, false);
	}

	@Override
	public void onConnComplete(String json, int requestType, Object[] extras) {
		// Request 1 is the nearby list from openUrl(). Every other type, here the 2 sent by
		// onSearchClick, is added to the header's search list.
		switch (requestType) {
		case 1:
			insertAllData(JsonUtils.parseListWithKeys(json, "id", "group_name",
					"groupid", "photo", "describe", "now_number"), true);
			break;
		default:
			mAdapter.addItems(JsonUtils.parseListWithKeys(json, "groupid",
					"group_name", "describe", "photo"), true);
			break;
		}
	}

	private class GroupListAdapter extends ArrayListAdapter {
		public GroupListAdapter(Context context, List datas, int layoutID) {
			super(context, datas, layoutID);
		}

		@Override
		public void bindView(Object item, ViewHolder holder, int position) {
			// Unlike convertItem, this uses a portrait size of 134 and sets a white row
			// background.
			ViewHelper.setSize(holder.findView(R.id.iv_portrait), 134);
			Map map = (Map) item;
			holder.setBackgroundColor(holder.getRootView(), 0xffffffff);
			holder.setVisibilityById(R.id.lin_temp1, View.GONE);
			holder.setVisibilityById(R.id.tv_ic_call, View.GONE);
			holder.setTextById(R.id.tv_nickname, map.get("group_name"));
			holder.setTextById(R.id.tv_phone_num, map.get("describe"));
			holder.loadImageById(map.get("photo"), R.id.iv_portrait,
					ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		}
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_act_friends_item;
	}

	@Override
	public void onCancel() {
		onLeftClickListener();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			onSearchClick(v);
			handled = true;
		}
		return handled;
	}

	protected void onSearchClick(TextView v) {
		openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/searchGroups",
				new ParamMap(new String[] { "sess_id", "searchInfo" },
						new String[] { getSessId(), v.getText().toString() }),
				2);
	}

}
