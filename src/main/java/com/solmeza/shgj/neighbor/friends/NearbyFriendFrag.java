/*
 * Lists nearby users page by page, with an add button on each row. The first page is requested
 * with nowUserid "0" from openUrl, which pull-to-refresh also calls. loadMore asks again with a
 * cursor: the userid of the last row of the previous response. onConnComplete tells the two cases
 * apart with isRefresh, passing the flag true to setItems on refresh and calling setItems without
 * it for later pages.
 */
package com.solmeza.shgj.neighbor.friends;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

public class NearbyFriendFrag extends BaseRecyclerFragment implements
		OnRefreshListener, UltimateRecyclerView.OnLoadMoreListener {
	private HeaderFooterListAdapter mAdapter;
	/**
	 * Paging cursor, holding the userid of the last row of the latest non-empty response. An empty
	 * response leaves it unchanged, so the next load more repeats the same request.
	 */
	private String id;

	@Override
	protected void convertItem(Object data, ItemViewHolder holder, int position) {
		ViewHelper.setSize(holder.findView(R.id.iv_portrait), 134);
		final Map item = (Map) data;
		holder.setTextById(R.id.tv_friend_name, item.get("nickname"));
		holder.setTextById(R.id.tv_personalized_signature, item.get("signature"));
		holder.loadImageById(item.get("photo"), R.id.iv_portrait,
				ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		// A value equal to the Integer 1 marks a request already sent: the button shows the
		// waiting text in grey and is disabled. Any other value gives an enabled add button.
		if (item.get("is_send").equals(1)) {
			holder.setTextById(R.id.tv_add, "等待验证");
			holder.setTextColorById(R.id.tv_add, getResources().getColor(R.color.c_676767));
			holder.setEnabledAt(R.id.tv_add, false);
		} else {
			holder.setTextById(R.id.tv_add, "添加");
			holder.setTextColorById(R.id.tv_add, getResources().getColor(R.color.c_18b4ed));
			holder.setEnabledAt(R.id.tv_add, true);
			// Only rows in the add state get this listener. It opens the add-friend page with the
			// row's mobile as "s_mobile".
			holder.setOnClickListenerById(R.id.tv_add, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					replaceFragment(new ChatAddNewFriendFrag().setArgument(
							new String[] { "s_mobile" },
							new Object[] { item.get("mobile") }), true);
				}
			});
		}
	}

	@Override
	public void initFlexibleBar() {
		setFlexTitle("附近");
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle bundle) {
		super.initEvent(bundle);
		removeCurrentItemDecoration();
		setOnRefreshListener(this);
		setOnLoadMoreListener(this);
		// Read after super.initEvent, so onConnComplete works on the adapter the base class holds.
		mAdapter = getAdapter();
	}

	@Override
	public void onConnComplete(String json, int requestType, Object[] extras) {
		if (isRefresh()) {
			onRefreshComplete();
			mAdapter.setItems(JsonUtils.parseListWithKeys(json, "userid",
					"photo", "mobile", "nickname", "age", "sex", "signature",
					"is_send"), true);
			// the first page sets the cursor too, else the first load more asks for page 1 again
			List firstPage = JsonUtils.parseListWithKeys(json, "userid");
			if (firstPage.size() > 0) {
				id = ((Map) firstPage.get(firstPage.size() - 1)).get("userid").toString();
			}
		} else {
			List lowerData = JsonUtils.parseListWithKeys(json, "userid",
					"photo", "mobile", "nickname", "age", "sex", "signature",
					"is_send");
			// For example, if a page ends with userid 57, id becomes "57" and the next loadMore
			// sends nowUserid=57.
			if (lowerData.size() > 0) {
				id = ((Map) lowerData.get(lowerData.size() - 1)).get("userid")
						.toString();
			}
			mAdapter.setItems(lowerData);
		}
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/getNearusers",
				new ParamMap(new String[] { "sess_id", "nowUserid" },
						new String[] { getSessId(), "0" }), false);
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_nearby_friend_item;
	}

	@Override
	public void onRefresh() {
		openUrl();
	}

	@Override
	public void loadMore(int itemsCount, int maxLastVisiblePosition) {
		showOnLoadMore();
		openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/getNearusers",
				new ParamMap(new String[] { "sess_id", "nowUserid" },
						new String[] { getSessId(), id }), false);
	}
}
