/*
 * Friend list inside a parent fragment, sorted and grouped by first letter. openUrl loads
 * showMyfriends, and the default branch of onConnComplete sorts the list, gathers its letters for
 * the LetterIndexLayout and fills the adapter. A tap opens a chat through the parent FriendFrag. A
 * long press fills a confirm dialog with mobile, nickname and position, and the positive button
 * sends delFriend as request 1. When that request completes, the row at the saved position is
 * removed.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.recycleview.LetterIndexLayout;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.HousekeepingServiceFrag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ChatFriendsListFrag extends HousekeepingServiceFrag
implements IosAlertDialog.OnIOSClickListener,HeaderFooterListAdapter.OnItemLongClickListener{
	
	protected HeaderFooterListAdapter adapter;
	
	/**
	 * Left empty, and getFlexibleVisibility returns false, because the parent fragment supplies
	 * the title bar.
	 */
	@Override
	public void initFlexibleBar() {
		
	}
	
	@Override
	public void buildEmptyView() {
		setEmptyView(R.layout.lay_simple_compat_textview);
		showEmptyView();
		((TextView) getEmptyView().findViewById(android.R.id.text1)).setText(R.string.text_no_friend);
	}
	
	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		setOnItemLongClickListener(this);
		// Cached after super.initEvent so every later callback works on the same adapter.
		adapter = getAdapter();
	}
	
	@Override
	public View setCustomContentView() {
		return new LetterIndexLayout(getActivity());
	}
	
	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/sns/hxfriendTwo/showMyfriends",
				new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}));
	}
	
	@Override
	public boolean getFlexibleVisibility() {
		return false;
	}
	
	@Override
	public void onConnComplete(String json, int requestCode, Object[] args) {
		switch (requestCode) {
		case 1:
			// args[0] is the position passed as the extra argument in onIOSClick; the response
			// body is not read.
			adapter.removeItem((Integer) args[0]);
			break;

		default:
			lv.finishRefresh();
			List<Map<String, Object>> list = JsonUtils.parseListWithKeys(json,
					new String[]{"userid","mobile","photo","nickname","signature"});
			
			comparatorList(list);
			
			List<Character> letters = new ArrayList<Character>();
			for (Map<String, Object> map : list) {
				map.put("ultimate_side", map.get("nickname"));
				// Letters are collected after sorting and skipped when repeated, so sorted first
				// letters A, A, B, B give [A, B], in the same order as the list.
				char currentChar = ValueUtils.getFirstLetter(map.get("nickname")).charAt(0);
				if(!letters.contains(currentChar))
					letters.add(currentChar);
			}
			adapter.setItems(list, true);
			((LetterIndexLayout)getContentView()).setLetters(letters);
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void comparatorList(List<Map<String, Object>> list){
		Collections.sort(list, new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return compareNickname(lhs, rhs);
			}
			
			// letters in alphabetical order, everything else at the end
			public int compareNickname(Map<String, Object> lhs, Map<String, Object> rhs){
				String lhsLetter = ValueUtils.getFirstLetter(lhs.get("nickname"));
				String rhsLetter = ValueUtils.getFirstLetter(rhs.get("nickname"));
				// Collections.sort is stable, so two entries without a letter keep the order the
				// server sent.
				if(!lhsLetter.matches("[A-Z]") && !rhsLetter.matches("[A-Z]"))
				{
					return 0;
				}
				if(!rhsLetter.matches("[A-Z]"))
				{
					return -1;
				}
				else if(!lhsLetter.matches("[A-Z]"))
				{
					return 1;
				}
				
				// Single-letter compareTo, e.g. "A" against "C" returns -2, which puts A first.
				return lhsLetter.compareTo(rhsLetter);
			}
		});
	}

	@Override
	public void onRecycleItemClickListener(Object data, View v, int position, long headerId,
			int headerPos) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) data;
		
		((FriendFrag) getParentFragment()).startChatFrag(map.get("nickname"), 1, 
				map.get("mobile"),map.get("photo"));
	}

	@Override
	public void onRecycleItemLongClickListener(Object data, View v, int position, long headerId,
			int headerPos) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) data;
		// The bundle carries what onPrepareDialog shows and returns: nickname for the title,
		// mobile as data, position as tag.
		showDialog(1, setBundleArgument(new String[]{"s_mobile","s_nickname","i_position"}, 
				new Object[]{map.get("mobile"),map.get("nickname"),position}), 
				map.get("mobile"));
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object data) {
		return new IosAlertDialog(getActivity()).setOnIOSClickListener(this);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args,
			Object data) {
		((IosAlertDialog) dialog).setTitle(getString(R.string.text_f_make_sure_delete,
				args.get("s_nickname"))).setDataAndReturn(args.get("s_mobile")).setTag(args.getInt("i_position"));
	}

	@Override
	public void onIOSClick(View v, Object data, int position) {
		// Only the positive button deletes; request code 1 and the position come back to
		// onConnComplete as requestCode and args[0].
		if(v.getId() == R.id.tv_positive){
			openUrl(Globals.Session.sessionId+"/sns/hxfriendTwo/delFriend",
					new ParamMap(new String[]{"sess_id","mobile"}, 
							new String[]{getSessId(),data.toString()}),1,position);
		}
	}
	
	@Override
	public int getItemViewRes() {
		return R.layout.lay_friends_item;
	}
	
	@Override
	public int getHeaderItemViewRes() {
		return R.layout.lay_post_bar_header;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void convertItem(Object data, ItemViewHolder helper, int index) {
		ViewHelper.setSize(helper.findView(R.id.iv_portrait),134);
		Map<String, Object> map = (Map<String, Object>) data;
		helper.setTextById(R.id.tv_friend_name, map.get("nickname"));
		
		helper.loadImageById(map.get("photo"), R.id.iv_portrait,ImageLoader.ImageSource.HTTP,ImageLoader.ThumbnailSize.T_300);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public long convertHeaderItemId(int position, Object data) {
		Map<String, Object> map = (Map<String, Object>) data;
		// The letter's char code is the header id, so adjacent items with the same letter share
		// one header; 'A' gives 65.
		return (long) ValueUtils.getFirstLetter(map.get("nickname")).charAt(0);
	}
	
	@Override
	public void convertHeaderItem(Object data, ItemViewHolder helper,
			int index) {
		// The letter is read from the adapter item at index, not from the data argument.
		helper.setTextById(R.id.tv_post_status, ValueUtils.getFirstLetter(((Map) adapter.getItemForPosition(index)).get("nickname")));
	}
	
}
