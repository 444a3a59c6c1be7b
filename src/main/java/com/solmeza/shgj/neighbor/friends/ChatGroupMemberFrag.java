/*
 * Shows a group's members in a list with sticky headers, with the owner first. A search bar above
 * the list filters members by nickname or mobile, and a long press removes a member who is not the
 * owner. openUrl loads the group info, and onConnComplete keeps the full member list in mDatum,
 * which setFilter searches and the removal reply updates. A long press stores the chosen member in
 * mRemoving and opens a confirm dialog, whose positive button sends the removal request with type
 * 1. Leaving by the back key or the left button returns result code 19 with RESULT_OK.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseStickyListFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.SearchBar;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog.OnIOSClickListener;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.textview.SearchTextWatcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ChatGroupMemberFrag extends BaseStickyListFragment implements 
	View.OnTouchListener, AdapterView.OnItemLongClickListener, OnIOSClickListener, SearchTextWatcher.TextChangeListener {

	/**
	 * This is the unfiltered member list from the last load. Filtering builds new lists from it
	 * and leaves it unchanged.
	 */
	private List<Map<String, Object>> mDatum;
	
	/**
	 * This is the member chosen by the last long press. It is removed from mDatum when the removal
	 * reply arrives.
	 */
	private Map<String, Object> mRemoving;
	
	@Override
	public void initFlexibleBar() {
		setFlexTitle(R.string.text_group_members_list);
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		
		SearchBar searchBar = new SearchBar(getActivity());
		searchBar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// The search bar is added before super.initEvent. As the list's header it takes position
		// 0, which onItemLongClick skips and the removal reply subtracts.
		addHeaderView(searchBar);
		
		super.initEvent(savedInstanceState);
		
		searchBar.setCancelVisibility(View.GONE);
		searchBar.addTextWatcher(new SearchTextWatcher(this));
		setOnItemLongClickListener(this);
	}
	
	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/getGroupinfo", 
				new ParamMap(new String[]{"sess_id", "groupid"}, new String[]{getSessId(), (String) getArgument(new String[]{"s_group_id"}).get("s_group_id")}));
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_act_friends_item;
	}

	@Override
	public int getHeaderItemViewRes() {
		return R.layout.lay_post_bar_header;
	}

	@Override
	public void onConnComplete(String result, int type, Object[] args) {
		
		switch (type) {
		case 1:
			sendMessage(null, getString(R.string.text_deleted_success), null, 94208);
			// args[0] is the which value sent with the removal request. One is subtracted because
			// the search bar header takes position 0.
			itemRemove(((Integer)args[0]).intValue() - 1);
			// also drop it from the unfiltered data so a later search does not bring it back
			mDatum.remove(mRemoving);
			
			break;
			
		default:
			Map<String, Object> menMap = JsonUtils.parseMapWithKeys(result, new String[]{"menbers"});
			
			mDatum = JsonUtils.parseListWithKeys(menMap.get("menbers"), new String[]{"userid", "nickname", "signature", "photo", "by_me", "mobile"});
			
			// the group owner is moved to the top under its own header
			for(int i = 0; i < mDatum.size(); ++i){
				Map<String, Object> map = mDatum.get(i);
				// Only an entry with by_me equal to 1 gets header 0, and every other entry gets
				// header 1. genHeaderId groups the rows by these ids.
				if((Integer)map.get("by_me") == 1){
					map.put("headerId", 0);
					mDatum.remove(i);
					mDatum.add(0, map);
					map.put("headerName", getString(R.string.text_group_of_lord));
				} else {
					map.put("headerId", 1);
					map.put("headerName", getString(R.string.text_group_members));
				}
			}
			
			insertAllData(mDatum, true);
			
			break;
		}
		
		
	}
	
	private void setFilter(String keyword){
		// If no data has been loaded yet, typing changes nothing.
		if(!ValueUtils.isListEmpty(mDatum)){
			List<Map<String, Object>> filterList = new ArrayList<Map<String,Object>>();
			// Pattern.quote makes the keyword match literally, so "a.b" finds only the text "a.b".
			// An empty keyword matches every member, which restores the full list.
			Pattern p = Pattern.compile(Pattern.quote(keyword));
			for (int i = 0; i < mDatum.size(); ++i) {
				Map<String, Object> item = mDatum.get(i);
				
				if(p.matcher((CharSequence) item.get("nickname")).find()){
					filterList.add(item);
					// The mobile test is skipped once the nickname matches, so no member is added
					// twice.
					continue;
				}
				
				if(p.matcher((CharSequence)item.get("mobile")).find()){
					filterList.add(item);
				}
			}
			insertAllData(filterList, true);
		}
	}

	@Override
	public void convertItem(Object cItem, ViewHolder holder, final int position) {
		
		ViewHelper.setSize(holder.findView(R.id.iv_portrait), 134);
		holder.setBackgroundColor(holder.getRootView(), Color.WHITE);
		Map<String, Object> cMap = (Map<String, Object>) cItem;
		holder.setVisibilityById(R.id.lin_temp1, View.GONE);
		holder.setVisibilityById(R.id.tv_ic_call, View.GONE);
		holder.setTextById(R.id.tv_nickname, cMap.get("nickname"));
		// The signature is shown in the field this layout names for a phone number.
		holder.setTextById(R.id.tv_phone_num, cMap.get("signature"));
		holder.loadImageById(cMap.get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		
	}

	@Override
	public void convertHeaderItem(Object cItem, ViewHolder holder, int position) {
		Map<String, Object> cMap = (Map<String, Object>) cItem;
		holder.setTextById(R.id.tv_post_status, cMap.get("headerName"));
	}

	@Override
	public long genHeaderId(Object cItem, int position) {
		Map<String, Object> cMap = (Map<String, Object>) cItem;
		return (Integer) cMap.get("headerId");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideInput();
		return false;
	}

	@Override
	public void onIOSClick(View v, Object tag, int which) {
		switch (v.getId()) {
		case R.id.tv_positive:
		
			// The request is sent with type 1 and carries which as the extra argument, which the
			// type-1 reply reads as the row's list position. tag.toString() is sent as the
			// member's mobile.
			openUrl(Globals.Session.sessionId+"/sns/hxgroupTwo/removeGroupUser", 
					new ParamMap(new String[]{"sess_id", "groupid", 
					"mobile"}, 
					new String[]{getSessId(), (String) getArgument(
							new String[]{"s_group_id"}).get("s_group_id"), 
							tag.toString()}), 1, which);
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onLeftClickListener() {
		// Leaving always reports result 19 with RESULT_OK, whether or not anyone was removed.
		setResult(19, Activity.RESULT_OK, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Only the back key's key-down is handled here, and every other event goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onLeftClickListener();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onTextChanged(Editable s, boolean clearText) {
		setFilter(s.toString());
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// position 0 is the search bar, and the owner entry is recognised by its header
		if(position != 0 && (Integer) ((Map<String, Object>) parent.getItemAtPosition(position)).get("headerId") != 0){
			Map<String, Object> cMap = (Map<String, Object>) parent.getItemAtPosition(position);
			mRemoving = cMap;
			
			// The dialog is given the member's mobile and the list position, and onIOSClick builds
			// the removal request from them.
			showDialog(1, new IosAlertDialog(getActivity())
					.setTitle(getString(R.string.text_f_make_sure_delete, cMap.get("nickname")))
					.setOnIOSClickListener(ChatGroupMemberFrag.this)
					.setDataAndReturn(cMap.get("mobile"))
					.setTag(position)
				);
		}
		
		// This returns true even when no dialog opens, so every long press is consumed.
		return true;
	}

}
