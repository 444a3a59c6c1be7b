/*
 * Lists the user's complaints, fetched from suggestion/index with only the session id. Each JSON
 * entry is parsed into a map with fixed keys, and convertItem reads those keys to bind one row. A
 * row shows its title, content and creation date. The reply section and reply time are shown only
 * when "replay" is non-empty. When there are no items, the empty view shows the text "no
 * complaints yet".
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * <br/>
 * Description 我的投诉
 */
public class MyComplaintFrag extends BaseRecyclerFragment {
	protected UltimateMaterialRecyclerView lv;
	
	@Override
	public void initView() {
		super.initView();
		// Keeps the framework's recycler view in lv once super.initView has set it up.
		lv = getUltimateRecycler();
	}
	
	@Override
	public void buildEmptyView() {
		// The empty view comes from a simple text layout, and its android.R.id.text1 view gets the
		// fixed text.
		setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无投诉");
	}

	@Override
	public void initFlexibleBar() {
		setFlexTitle("我的投诉");
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		// Runs after super.initEvent, so whatever item decoration is current at that point is
		// removed.
		removeCurrentItemDecoration();
	}
	
	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/main/suggestion/index",new ParamMap(new String[]
				{"sess_id"}, new String[]{getSessId()}), false);
	}

	@Override
	public void onConnComplete(String result, int requestCode, Object... extras) {
		// Every map holds these seven keys, which convertItem reads back by name.
		insertAllData(JsonUtils.parseListWithKeys(result, new String[]{"id",
				"title", "create_time","replay","replay_time","status","content"}), true);
		
	}
	
	@Override
	protected void convertItem(Object obj, ItemViewHolder convertView, int position) {
		Map<?, ?> map = (Map<?, ?>) obj;
		convertView.setTextById(R.id.tv_title, map.get("title"));
		convertView.setTextById(R.id.tv_complaint_content, map.get("content"));
		// create_time must be present and numeric, since toString and Long.valueOf are applied to
		// it directly. It is in seconds and is multiplied by 1000 to get milliseconds, so 1000
		// becomes 1000000 ms before formatting as yyyy/MM/dd.
		convertView.setTextById(R.id.tv_create_time, DateUtils2.formatDate(Long.valueOf(map.get("create_time").toString())*1000, "yyyy/MM/dd"));
		// Both branches set the visibility of both reply views. A recycled row hidden for an
		// earlier item without a reply is shown again when it is bound to an item that has one.
		if(isEmpty(map.get("replay"))){
			convertView.setVisibilityById(R.id.lin_reply_content, View.GONE);
			convertView.setVisibilityById(R.id.tv_replay_time, View.GONE);
		}else{
			convertView.setVisibilityById(R.id.lin_reply_content, View.VISIBLE);
			convertView.setVisibilityById(R.id.tv_replay_time, View.VISIBLE);
			convertView.setTextById(R.id.tv_reply_content, map.get("replay"));
			// replay_time is read only when a reply exists, and it gets the same
			// seconds-to-milliseconds step as create_time.
			convertView.setTextById(R.id.tv_replay_time, DateUtils2.formatDate(Long.valueOf(map.get("replay_time").toString())*1000, "yyyy/MM/dd"));
		}
	}
	
	@Override
	public int getItemViewRes() {
		return R.layout.lay_my_complaint;
	}
}
