/*
 * Paged list of the opinions the user has submitted. A refresh requests the first page without a
 * page parameter. Load-more sends mPage, which each reply sets to the reply's page plus one. Every
 * row shows the content and the creation time. The reply block is shown only when the reply status
 * is "2".
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class GovernmentMyHouseHoldFrag extends BaseRecyclerFragment implements OnRefreshListener,UltimateRecyclerView.OnLoadMoreListener {

	/**
	 * Next page number as a string. It is null until the first reply arrives.
	 */
	private String mPage;

	@Override
	public void initFlexibleBar() {
		setFlexTitle("我的意见");
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle bundle) {
		super.initEvent(bundle);
		setOnRefreshListener(this);
		setOnLoadMoreListener(this);
	}
	
	@Override
	public void buildEmptyView() {
		setEmptyView(com.solmeza.shgj.R.layout.lay_simple_compat_textview);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无我的意见");
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_my_house_hold_item;
	}
	
	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/government/opinion/index", new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() }),false);
	}
	
	@Override
	public void onConnComplete(String s, int requestCode, Object[] extraData) {
		Map<String,Object> temp = JsonUtils.parseMapWithKeys(s, new String[]{"page","list"});
		// A reply with page "3" makes the next load-more ask for "4".
		mPage = ""+(Integer.valueOf(temp.get("page").toString())+1);
		insertDataCompat(JsonUtils.parseListWithKeys(temp.get("list"), new String[]{"opinion_id","content","create_time","reply_status","reply_content"}), s, requestCode, extraData);
	}
	
	@Override
	public void convertItem(Object item, ItemViewHolder holder, int position) {
		Map<String,Object> temp = (Map<String,Object>)item;
		holder.setTextById(R.id.tv_content, temp.get("content"));
		// create_time holds seconds and is parsed as a long before formatting.
		holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(temp.get("create_time").toString()), "yyyy.MM.dd HH:mm"));
		// The value is compared as the string "2". Any other status hides the reply block, which
		// also clears it on rows reused from a replied item.
		if(temp.get("reply_status").equals("2")) {
			holder.setVisibilityById(R.id.lin_temp, View.VISIBLE);
			holder.setTextById(R.id.tv_reviews, temp.get("reply_content"));
		} else {
			holder.setVisibilityById(R.id.lin_temp, View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// A refresh reloads the first page through openUrl.
		openUrl();
	}

	@Override
	public void loadMore(int page, int pagesize) {
		showOnLoadMore();
		openUrl(Globals.Session.sessionId + "/government/opinion/index", new ParamMap(new String[] { "sess_id","page" }, new String[] { getSessId(),mPage }),false);
	}
}
