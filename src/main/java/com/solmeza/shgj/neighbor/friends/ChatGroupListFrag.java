/*
 * Lists the groups the user belongs to in two sections, built from the by_me and noby_me keys,
 * reusing the list handling of ConveniencePhoneFrag. openUrl fetches the data, and onConnComplete
 * tags each entry with a section id and hands the items and section titles to the adapter.
 * convertItem draws the rows and convertHeaderItem draws the titles. The list reloads on every
 * onResume, and a tap opens that group's chat through the parent fragment.
 */
package com.solmeza.shgj.neighbor.friends;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.ConveniencePhoneFrag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatGroupListFrag extends ConveniencePhoneFrag {

	@Override
	public void buildEmptyView() {
		// This view is shown when the user has joined no group.
		setEmptyView(R.layout.lay_simple_compat_textview);
		showEmptyView();
		TextView tvEmpty = (TextView) getEmptyView().findViewById(android.R.id.text1);
		tvEmpty.setText(R.string.text_did_not_join_any_group);
	}

	@Override
	public void initFlexibleBar() {
		
	}

	@Override
	public boolean getFlexibleVisibility() {
		return false;
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_friends_item;
	}

	@Override
	public int getHeaderItemViewRes() {
		return R.layout.lay_post_bar_header;
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/sns/hxgroupTwo/myJoingroups", 
				new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
	}

	@Override
	public void onRecycleItemClickListener(Object item, View view, int position, long id, int viewType) {
		// The parent fragment must be a FriendFrag, which opens the group chat from the row's
		// name, id and photo.
		Map<String, Object> cMap = (Map<String, Object>) item;
		((FriendFrag)getParentFragment()).startChatFrag(cMap.get("group_name"), 2, cMap.get("groupid"), cMap.get("photo"));
	}

	@Override
	public void onConnComplete(String result, int type, Object[] args) {
		// The pull-to-refresh indicator is stopped before the list is rebuilt.
		lv.finishRefresh();
		List<Object> listAll = new ArrayList<Object>();
		Map<Integer, Object> headerMap = new HashMap<Integer, Object>();
		
		Map<String, Object> srcMap = JsonUtils.parseMapWithKeys(result, new String[]{"by_me", "noby_me"});
		List<Map<String, Object>> byMeList = JsonUtils.parseListWithKeys(srcMap.get("by_me"), new String[]{"id", "group_name", "groupid", "describe", "userid", "photo"});
		List<Map<String, Object>> otherList = JsonUtils.parseListWithKeys(srcMap.get("noby_me"), new String[]{"id", "group_name", "groupid", "describe", "userid", "photo"});
		
		// section headers keyed by the index of their first item
		headerMap.put(listAll.size(), "我的");
		// The pId values 0 and 1 become the section ids that convertHeaderItemId returns, so both
		// lists are tagged before they are merged.
		for(Map<String, Object> item : byMeList){
			item.put("pId", "0");
		}
		listAll.addAll(byMeList);
		
		// The key is the list size after the first list is added, so with 3 own groups the second
		// title sits at index 3. If the first list is empty, both titles use key 0 and this put
		// replaces the first one.
		headerMap.put(listAll.size(), "其他");
		for(Map<String, Object> item : otherList){
			item.put("pId", "1");
		}
		listAll.addAll(otherList);
		
		adapter.setItemsWithHeaders(listAll, headerMap, true);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here refreshes the list each time the page comes back into view, including the
		// first time it is shown.
		openUrl();
	}

	@Override
	public void convertItem(Object cItem, ItemViewHolder holder, int position) {
		ViewHelper.setSize(holder.findView(R.id.iv_portrait), 134);
		holder.setBackgroundColor(holder.getRootView(), Color.WHITE);
		
		Map<String, Object> cMap = (Map<String, Object>) cItem;
		
		holder.setTextById(R.id.tv_friend_name, cMap.get("group_name"));
		holder.loadImageById(cMap.get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		
	}

	@Override
	public long convertHeaderItemId(int section, Object cItem) {
		Map<String, Object> cMap = (Map<String, Object>) cItem;
		// This parses the pId string that onConnComplete set, giving 0 or 1.
		return Integer.valueOf(cMap.get("pId").toString());
	}

	@Override
	public void convertHeaderItem(Object cItem, ItemViewHolder holder, int position) {
		// Here cItem is the section title string taken from headerMap.
		holder.setTextById(R.id.tv_post_status, cItem);
		holder.getRootView().setClickable(true);
	}
	
}
