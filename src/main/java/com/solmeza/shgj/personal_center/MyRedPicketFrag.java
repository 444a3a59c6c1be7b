/*
 * Shows the signed-in user's red packets as a list, reusing the NewRecommendations list screen but
 * with its own title, empty text, request, divider and row binding. openUrl asks the bonus index
 * for the current session. onConnComplete parses the reply into maps keyed by the listed field
 * names and replaces the adapter items. convertItem then draws each map as one row. A row is drawn
 * in the red style only when its status is "0" and its end_time still lies in the future; every
 * other row is grey.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.NewRecommendations;

import java.util.Map;

public class MyRedPicketFrag extends NewRecommendations {

	@Override
	public void initFlexibleBar() {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_red_picket);
	}

	@Override
	public void buildEmptyView() {
		super.buildEmptyView();
		((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("您还没有红包哦!");
	}

	@Override
	public void onConnComplete(String data, int method, Object... params) {
		// Stops the pull-to-refresh indicator before the items are swapped, whatever the reply
		// contains.
		lv.finishRefresh();
		// Rows are rebuilt from each reply; convertItem later reads bonus_money, end_time,
		// bonus_name, bonus_type, money_limit and status from these maps.
		adapter.setItems(JsonUtils.parseListWithKeys(
				data,
				new String[] { "id", "userid", "bonus_id", "bonus_money",
						"status", "bonus_name", "bonus_classify", "bonus_type",
						"shop_id", "money_limit", "send_type", "end_time",
						"shop_name" }), true);
	}

	@Override
	public void initEvent(Bundle intent) {
		super.initEvent(intent);
		// The removal comes after super.initEvent so it acts on the decoration that call left in
		// place, which this screen's own divider then replaces.
		lv.removeItemDecoration(lv.getItemDecoration());
		lv.addItemDecoration(new ItemDividerDecoration(getActivity(), 1, 0));
		// Registers null as the item click listener in place of the one set up by the parent.
		setOnItemClickListener(null);
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/user/userclub/bonusIndex",
				new ParamMap(new String[] { "sess_id" },
						new String[] { getSessId() }), false, new Object[0]);
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_my_red_picket_item;
	}

	@Override
	public void convertItem(Object item, ItemViewHolder helper, int position) {
		Map<String, Object> data = (Map<String, Object>) item;
		helper.setTextById(R.id.tv_money, data.get("bonus_money"));
		// end_time goes through String.valueOf before Long.valueOf, so a missing key becomes the
		// text "null" and throws NumberFormatException.
		helper.setTextById(
				R.id.tv_date,
				getString(
						R.string.text_f_period_of_validity,
						DateUtils2.formatSeconds(Long.valueOf(String
								.valueOf(data.get("end_time"))), "yyyy-MM-dd")));
		helper.setTextById(R.id.tv_cate, data.get("bonus_name"));
		// A bonus_type of "all" shows the general-use text; any other value fills the threshold
		// text with money_limit and bonus_money, for example 100 and 10.
		if (data.get("bonus_type").equals("all")) {
			helper.setTextById(R.id.tv_describe, getString(R.string.text_all_general));
		} else {
			helper.setTextById(
					R.id.tv_describe,
					getString(R.string.text_f_with_how_many_is_worth_much,
							data.get("money_limit"), data.get("bonus_money")));
		}
		// end_time is in seconds and is multiplied by 1000 to match currentTimeMillis, so
		// 2000000000 becomes 2000000000000 ms; the product is computed as a long.
		if (data.get("status").toString().equals("0")
				&& Long.valueOf(data.get("end_time").toString()) * 1000 > System
						.currentTimeMillis()) {
			helper.setBackgroundResourceAt(R.id.lin_temp,
					R.drawable.bg_stroke_c9c9c9_1_corner_6_solid_ff0000);
			helper.setTextColorById(
					R.id.tv_ic_red_picket,
					getResources().getColor(R.color.c_ffd200));
		} else {
			// Both branches set the background and the icon color, so a reused row view never
			// keeps the style of the item it showed before.
			helper.setBackgroundResourceAt(R.id.lin_temp, R.drawable.bg_corner_6_solid_c9c9c9);
			helper.setTextColorById(R.id.tv_ic_red_picket,
					getResources().getColor(android.R.color.white));
		}
	}
}
