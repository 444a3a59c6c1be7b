/*
 * Shows a paged wallet log in a recycler list, where pull-to-refresh fetches without a page number
 * and load-more asks for the page after the last one received. Each response sets mPage for the
 * next load-more. A non-empty response replaces the rows on refresh and is appended otherwise; an
 * empty one goes to onConnError.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * @description 账单明细
 */
public class CarefulFrag extends BaseRecyclerFragment implements OnRefreshListener,
		UltimateRecyclerView.OnLoadMoreListener {
	/**
	 * This is the next page to request, the server's "page" plus one, so it holds a real value
	 * only after a response has arrived.
	 */
	protected int mPage;

	@Override
	public void initFlexibleBar() {
		setFlexTitle("账单明细");
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		setOnRefreshListener(this);
		setOnLoadMoreListener(this);
	}

	@Override
	public void onConnComplete(String resultJson, int tag, Object... values) {
		Map<String, Object> dataMap = JsonUtils.parseMapWithKeys(resultJson,
				"page", "total", "list");
		// For example, a response with page "2" sets mPage to 3, so the next load-more sends
		// page=3.
		mPage = Integer.valueOf(dataMap.get("page").toString()) + 1;
		List<Map<String, Object>> list = JsonUtils
				.parseListWithKeys(dataMap.get("list"), "id", "user_id", "type",
						"from", "detail", "create_time", "money"
						);
		if (ValueUtils.isListEmpty(list)) {
			// An empty page is routed to onConnError, so a load-more past the last page ends up
			// there as well.
			onConnError(resultJson, tag, values);
		} else {
			// On refresh the old rows are cleared before inserting; a load-more result is appended
			// to them.
			if (isRefresh()) {
				onRefreshComplete();
				clearData();
			}
			insertAllData(list);
		}
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_communitynotify_item;
	}

	@Override
	protected void convertItem(Object data, ItemViewHolder holder, int position) {
		Map<String, Object> map = (Map<String, Object>) data;
		// type "1" is a top-up, anything else a payment
		if (map.get("type").equals("1")) {
			holder.setTextById(R.id.tv_title, "充值");
			// The money value is shown as sent, with a sign and colour chosen by type.
			holder.setTextById(R.id.tv_date, "+" + map.get("money"));
			holder.setTextColorById(R.id.tv_date, getResources().getColor(R.color.c_fa7b26));
		} else {
			holder.setTextById(R.id.tv_title, "消费");
			holder.setTextById(R.id.tv_date, "-" + map.get("money"));
			holder.setTextColorById(R.id.tv_date, getResources().getColor(R.color.c_4bde3b));

		}

		// create_time is read as seconds and shown as a date only.
		holder.setTextById(R.id.tv_time, DateUtils2
				.formatSeconds(Long.valueOf(String.valueOf(map.get("create_time"))), "yyyy-MM-dd"));
	}

	@Override
	public void openUrl() {
		// No page parameter is sent here, so the server picks the page; onRefresh uses this path.
		openUrl(Globals.Session.sessionId + "/user/wallet/log", new ParamMap(
				new String[] { "sess_id" }, new String[] { getSessId() }),
				false, new Object[] {});
	}

	@Override
	public void loadMore(int itemsCount, int maxLastVisiblePosition) {
		showOnLoadMore();
		openUrl(Globals.Session.sessionId + "/user/wallet/log", new ParamMap(
				new String[] { "sess_id", "page" }, new String[] {
						getSessId(), String.valueOf(mPage) }), false,
				new Object[] {});
	}

	@Override
	public void onRefresh() {
		openUrl();
	}
}
