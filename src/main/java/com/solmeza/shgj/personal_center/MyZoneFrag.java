/*
 * Shows the user's current zone and a list of recommended zones under two headers, and lets the
 * user switch zones. The index reply becomes one current-zone row with cate 0, followed by the
 * zoneList rows with cate 1, and convertHeaderItemId groups rows by that cate. Tapping a row's
 * switch text opens confirmation dialog 1, which onPrepareDialog fills. Confirming it sends
 * setZone with request code 1, and its success shows a second dialog that asks the user to log in
 * again. onIOSClick tells the two apart by position: 0 sends setZone, anything else starts the
 * main entry screen.
 */
package com.solmeza.shgj.personal_center;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.HousekeepingServiceFrag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyZoneFrag extends HousekeepingServiceFrag implements
		IosAlertDialog.OnIOSClickListener {

	@Override
	public void initFlexibleBar() {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_my_zone);
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/user/myzone/index", new ParamMap(
				new String[] { "sess_id" }, new String[] { getSessId() }));
	}

	@Override
	public boolean isShowProgress(int id) {// 设置当前片区时有进度对话框
		if (id == 1) {
			return true;
		}
		return super.isShowProgress(id);
	}

	@Override
	public void buildEmptyView() {

	}

	@Override
	public void onRecycleItemClickListener(Object item, View v,
			int headerPosition, long headerId, int layoutPosition) {
	}

	@Override
	public int getHeaderItemViewRes() {
		return R.layout.lay_post_bar_header;
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_my_zone_child;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object tag) {
		// The same dialog is built for every id; onPrepareDialog fills its message and returned
		// data only for id 1.
		return new IosAlertDialog(getActivity())
				.setTitle(getString(R.string.text_live_here))
				.setOnIOSClickListener(this)
				.setPositiveText(getString(R.string.text_yeah))
				.setNegativeText(getString(R.string.text_reselect));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d, Bundle args, Object tag) {
		if (id == 1) {
			((IosAlertDialog) d).setMessage(args.getString("name")).setDataAndReturn(
					args.getString("id"));
		}
	}

	@Override
	public void onConnComplete(String data, int method, Object[] params) {
		switch (method) {
		case 1:
			showDialog(
					2,
					new IosAlertDialog(getActivity())
							.setTitle(getString(R.string.text_zone_be_change_success))
							.setMessage(getString(R.string.text_relogin_in_time))
							.setOnIOSClickListener(this).setTag(1));
			break;
		default:
			lv.finishRefresh();
			// The current-zone row gets cate 0 and no id key, which convertItem uses to hide its
			// switch; zoneList rows get cate 1 and fall under the second header.
			Map<String, Object> dataMap = JsonUtils.parseMapWithKeys(data,
					new String[] { "default_zone", "zoneList" });
			List<Object> dataList = new ArrayList<Object>();
			Map<Integer, String> headerData = new HashMap<Integer, String>();// header内容
			headerData.put(0, getString(R.string.text_my_join_zone));// header标题
			headerData.put(1, getString(R.string.text_recommend_zone));// header标题
			Map<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("cate", 0);
			// Only the name of default_zone is kept; convertItem shows an empty name as a notice
			// that the current zone is closed.
			tempMap.put(
					"name",
					JsonUtils.parseMapWithKeys(dataMap.get("default_zone"),
							new String[] { "name" }).get("name"));
			dataList.add(tempMap);// 0代表默认片区(当前片区)
			List<Map<String, Object>> dataListTemp = JsonUtils
					.parseListWithKeys(dataMap.get("zoneList"), new String[] {
							"id", "name" });
			// convertHeaderItemId reads cate from every row, so each recommended zone must carry
			// it.
			for (Map<String, Object> map : dataListTemp) {
				map.put("cate", 1);
			}
			dataList.addAll(dataListTemp);
			adapter.setItemsWithHeaders(dataList, headerData, true);
			break;
		}
	}

	@Override
	public void onIOSClick(View v, Object o, int position) {
		if (v.getId() == R.id.tv_positive) {
			if (position == 0) {
				openUrl(Globals.Session.sessionId + "/user/myzone/setZone",
						new ParamMap(new String[] { "sess_id", "id" },
								new String[] { getSessId(), o.toString() }), 1);
			} else {
				startMainEntryAct();
			}
		}
	}

	@Override
	public void convertItem(final Object item, ItemViewHolder helper,
			int position) {
		final Map<String, Object> data = (Map<String, Object>) item;
		helper.setTextById(
				R.id.tv_zone_name,
				ValueUtils.isAnyEmpty(data.get("name")) ? "您当前片区已被关闭,请切换!"
						: data.get("name"));
		if (!data.containsKey("id")) {// 当前片区
			// INVISIBLE rather than GONE keeps the switch's space, so the current-zone row lines
			// up with the others.
			helper.setVisibilityById(R.id.tv_switch, View.INVISIBLE);
		} else {
			helper.setVisibilityById(R.id.tv_switch, View.VISIBLE);
			// A new listener is set on each bind so it captures this row's own name and id.
			helper.findView(R.id.tv_switch).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("name", data.get("name")
									.toString());
							bundle.putString("id", data.get("id").toString());
							showDialog(1, bundle, null);
						}
					});
		}
	}

	@Override
	public void convertHeaderItem(Object item, ItemViewHolder helper,
			int headerId) {
		helper.setTextById(R.id.tv_post_status, item);
	}

	@Override
	public long convertHeaderItemId(int position, Object temp) {// 确定header的标识id
		// Uses the cate tag as the header id: 0 and 1 match the keys of headerData, so joined and
		// recommended zones get their own titles.
		return Integer.valueOf(((Map<String, Object>) temp).get("cate")
				.toString());
	}
}
