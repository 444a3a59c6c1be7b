/*
 * Lists the session's group-buy orders and offers an action on each row according to its status
 * string. The list loads with tag 0, and onConnComplete routes each reply by tag: 0 fills the
 * adapter, 1 opens the confirm-order screen, and 2 removes a cancelled row. Cancelling goes
 * through an alert dialog whose data carries the group id and row position. Subclasses reuse this
 * flow and override openUrl and convertItem.
 */
package com.solmeza.shgj.personal_center.groupOrder;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.OrderDetailFrag;
import com.solmeza.shgj.shopping.NewRecommendations;
import com.solmeza.shgj.shopping.groupPurchase.GroupConfirmOrderFrag;

import java.util.List;
import java.util.Map;

/**
 * 	待付款订单
 */
public class GroupNotPaymentFrag extends NewRecommendations implements IosAlertDialog.OnIOSClickListener, HeaderFooterListAdapter.OnItemClickListener {
	/**
	 * Path suffix from the "s_url" argument, placed after "/user" in every list request here and
	 * in the subclasses.
	 */
	protected String url;
	
	@Override
	public void initEvent(Bundle savedInstanceState) {
		// Set before super.initEvent so the path is ready for anything the parent's setup runs.
		url = getArgument(new String[]{"s_url"}).get("s_url").toString();
		super.initEvent(savedInstanceState);

	}

	@Override
	public void buildEmptyView() {
		setEmptyView(R.layout.lay_empty_list);
		showEmptyView();
	}
	
	@Override
	public void openUrl() {
		// The "checked" value picks which order list comes back; this class sends "1", and the
		// subclasses send "2", "3" and "4".
		openUrl(Globals.Session.sessionId + "/user" + url, 0, new ParamMap(new String[]{"sess_id", "checked"}, new String[]{getSessId(), "1"}), false);
	}

	@Override
	public boolean getFlexibleVisibility() {
		return false;
	}

	@Override
	public void onRecycleItemClickListener(Object t, View v, int position, long id, int type) {
		Map<String, Object> item = (Map<String, Object>) t;
		// Statuses "0", "1" and "2" have no order detail yet, so the tap only posts a message. Any
		// other status opens the detail for order_sn as a group-buy order.
		if(item.get("status").equals("0") || item.get("status").equals("1") || item.get("status").equals("2")){
			sendMessage(null, "您未付款,暂无订单详情!", null, 94208);
			return;
		}
		replaceFragment(new OrderDetailFrag().setArgument(new String[]{"sn", "s_type"}, new Object[]{item.get("order_sn"), "group_buy"}), true);
	}

	@Override
	public void onConnComplete(String result, int tag, Object[] formatArg) {
		// Tag 1 is the pay button's request, tag 2 the dialog's cancel request, and any other tag
		// the list load.
		if(tag == 1){
			replaceFragment(new GroupConfirmOrderFrag().setArgument(new String[]{"s_result"}, new Object[]{result}), true);
		}else if(tag == 2){
			// the position is passed on as the text after "/" in the dialog data
			adapter.removeItem(Integer.parseInt(String.valueOf(formatArg[0])));
		}else{
			lv.finishRefresh();
			// Only these keys are kept from each entry; convertItem and the click handlers read
			// their values from the resulting maps.
			List<Map<String, Object>> firstData = JsonUtils.parseListWithKeys(result, new String[]{"group_id", "order_list_id", "order_id", "order_sn", "status", "create_time", "title", "number_price", "actual_price", "image_url", "buy_number", "need_to_paid"});
			adapter.setItems(firstData, true);
		}
		
	}
	
	@Override
	public void onConnError(String result, int tag, Object[] formatArg) {
		// Only list-load errors reach the parent; errors from the pay and cancel requests stop
		// here.
		if(tag == 0){
			super.onConnError(result, tag, formatArg);
		}
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_group_order_item;
	}

	@Override
	public void convertItem(Object obj, final ItemViewHolder holder, final int position) {
		ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 320, 270);
		final Map<String, Object> item = (Map<String, Object>) obj;
		
		holder.setTextById(R.id.tv_shop_name, item.get("title"));
		holder.setTextById(R.id.tv_num, getString(R.string.text_f_num, item.get("buy_number")));

		// Clears a listener left on this recycled row by an earlier binding, since only statuses
		// "1" and "2" set a new one.
		holder.setOnClickListenerById(R.id.tv_status_action, (View.OnClickListener) null);
		
		if(item.get("status").equals("0")){
			holder.setTextById(R.id.tv_price, getString(R.string.text_f_price, "待定"));
			holder.setTextById(R.id.tv_status_action, getString(R.string.text_out_of_date));
			holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_676767_05_corner_4_solid_white);
			holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_676767));
		}else if(item.get("status").equals("1")){
			// The range uses the first and last tier prices, so tiers priced 90 then 80 show
			// "价格:90~80". The list needs at least one entry, or get(0) throws.
			List<Map<String, Object>> priceList = JsonUtils.parseListWithKeys(item.get("number_price"), new String[]{"number", "price"});
			Object start = priceList.get(0).get("price");
			Object end = priceList.get(priceList.size() - 1).get("price");
			holder.setTextById(R.id.tv_price, "价格:" + start + "~" + end);
			holder.setTextById(R.id.tv_status_action, getString(R.string.text_cancel_sign_up));
			holder.setTextById(R.id.tv_status, getString(R.string.text_wait_open_group));
			holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_18b4ed_1_corner_2_solid_white);
			holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_18b4ed));
			holder.setOnClickListenerById(R.id.tv_status_action, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Joins group_id and the layout position at click time with "/", e.g. "57/3",
					// for onIOSClick to split.
					showDialog(1, null, item.get("group_id").toString() + "/" + holder.getLayoutPosition());
				}
			});
		}else if(item.get("status").equals("2")){
			holder.setTextById(R.id.tv_price, getString(R.string.text_f_price, item.get("need_to_paid")));
			holder.setTextById(R.id.tv_status_action, getString(R.string.text_payment));
			holder.setTextById(R.id.tv_status, getString(R.string.text_not_payment));
			holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_ff9106_1_corner_4_solid_white);
			holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_ff9106));
			/*点击付款*/
			holder.findView(R.id.tv_status_action).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(Globals.Session.sessionId + "/user/groupbuyorder/makePayInfo", new ParamMap(new String[]{"sess_id", "id"}, new String[]{getSessId(), item.get("group_id").toString()}), 1);
					groupId = item.get("group_id");
					orderId = item.get("order_id");
					price = item.get("need_to_paid");
					title = item.get("title");
					num = 1;
				}
			});
		}

		holder.loadImageById(item.get("image_url"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object data) {
		return new IosAlertDialog(getActivity()).setTitle("确定取消报名?")
				.setOnIOSClickListener(this)
				.setDataAndReturn(data);
	}

	/**
	 * Details of the row whose pay button was pressed last, written in that button's listener.
	 */
	private Object groupId, orderId, price, num, title;

	@Override
	public boolean isShowProgress(int tag) {
		// Shows progress for the pay and cancel requests and defers to the parent for the others.
		return tag == 1 || tag == 2 || super.isShowProgress(tag);
	}

	@Override
	public void onIOSClick(View v, Object obj, int value) {
		if(v.getId() == R.id.tv_positive){
			// For "57/3" this sends a cancel for group 57 with tag 2 and passes "3" on as the row
			// index to remove.
			String[] array = obj.toString().split("/");
			openUrl(Globals.Session.sessionId + "/user/groupbuyorder/deleteGroup", new ParamMap(new String[]{"sess_id", "group_id", "type"}, new String[]{getSessId(), array[0], "cancel"}), 2, false, array[1]);
		}
	}
}
