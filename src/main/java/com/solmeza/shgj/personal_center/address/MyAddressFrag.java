/*
 * Lists the session's saved addresses and lets the user add, open, pick or delete one. openUrl
 * loads the list from the index endpoint, and each reply fills the adapter with rows of id, phone,
 * name and address. Swiping a row shows a delete action that calls delAddre with code 1, and a
 * code 1 reply reloads the list. A row tap either returns the row to the caller when b_isChoose is
 * set or opens MyAddressDetailFrag, and the button under the list opens AddAddressFrag; OK results
 * from these reload the list.
 */
package com.solmeza.shgj.personal_center.address;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.SimpleReloadSwipeListPage;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.OnSwipeListener;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeMenu;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeMenuItem;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeListView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressFrag extends SimpleReloadSwipeListPage implements View.OnClickListener, AdapterView.OnItemClickListener,
		SwipeListView.OnSwipeItemClickListener {
	protected ArrayListAdapter adapter;
	/**
	 * Read from the b_isChoose argument in initEvent; decides whether a row tap returns the row or
	 * opens its details.
	 */
	private boolean isChoose;
	private TextView tvAddAddress;

	@Override
	public void initFlexibleBar() {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_my_address);
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_my_address_item;
	}

	@Override
	public View setCustomContentView() {
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		View pageView = LayoutInflater.from(getActivity()).inflate(R.layout.lay_simple_reload_swipelistview, null);
		// Height 0 with weight 1 lets the list take all the height the add button leaves over,
		// which keeps the button at the bottom.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		pageView.setLayoutParams(layoutParam);
		tvAddAddress = new CompatTextView(getActivity());
		tvAddAddress.setTextSize(50);
		tvAddAddress.setTextColor(Color.WHITE);
		tvAddAddress.setGravity(Gravity.CENTER);
		tvAddAddress.setBackgroundColor(getResources().getColor(R.color.c_18b4ed));
		tvAddAddress.setText(R.string.text_add_new_address);
		linearLayout.addView(pageView);
		linearLayout.addView(tvAddAddress);
		return linearLayout;
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		adapter = getAdapter();
		isChoose = (Boolean) getArgument("b_isChoose").get("b_isChoose");
		// Each row gets exactly one menu item, delete, so it has index 0 in onMenuItemClick.
		setMenuCreator(new OnSwipeListener() {
			@Override
			public void create(SwipeMenu menu, int position) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackgroundRes(R.color.c_ef4437);
				deleteItem.setWidth(85);
				deleteItem.setTitle(R.string.text_delete);
				deleteItem.setTitleColor(getResources().getColor(android.R.color.white));
				deleteItem.setTitleSize(55);
				menu.addMenuItem(deleteItem);
			}
		});
		setOnMenuItemClickListener(this);
		setOnItemClickListener(this);
		setOnClick(this, tvAddAddress);
		ViewHelper.setHeight(tvAddAddress, 175);
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/main/addrecenter/index", new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() }));
	}

	@Override
	public void onConnComplete(String content, int what, Object[] flag) {
		// 1: an address was deleted, reload the list
		if (what == 1) {
			openUrl();
		} else {
			List<Map<String, Object>> listData = JsonUtils.parseListWithKeys(
					JsonUtils.parseMapWithKeys(content, new String[] { "addrelist" }).get("addrelist"), new String[] { "id", "phone", "consigneename",
							"address" });
			adapter.addItems(listData, true);
		}
	}

	@Override
	public void onConnError(String content, int what, Object[] flag) {
		// Only a failed request with code 0 empties the list; a failed delete (code 1) leaves the
		// rows shown.
		if (what == 0) {
			adapter.clearItems();
		}
	}

	@Override
	protected void convertItem(Object item, ViewHolder holder, int position) {
		Map<String, Object> data = (Map<String, Object>) item;
		holder.setTextById(R.id.tv_phone_num, data.get("phone").toString());
		holder.setTextById(R.id.tv_user_name, data.get("consigneename").toString());
		holder.setTextById(R.id.tv_address, data.get("address").toString());
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Map<String, Object> data = (Map<String, Object>) adapterView.getItemAtPosition(position);
		// Skips a tap whose item is null or an empty map.
		if (data != null && data.size() > 0) {
			if (isChoose) {
				Intent intent = new Intent();
				JSONObject jsonObject = new JSONObject();
				Set<Map.Entry<String, Object>> dataSet = data.entrySet();
				// Each entry is copied on its own, so a value that JSONObject rejects is logged
				// and left out while the rest are still returned.
				for (Map.Entry<String, Object> mapEntry : dataSet) {
					try {
						jsonObject.put(mapEntry.getKey(), mapEntry.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				intent.putExtra("data", jsonObject.toString());
				// The caller gets the row as a JSON string in the data extra, with the keys id,
				// phone, consigneename and address.
				setResult(2651256, Activity.RESULT_OK, intent);
			} else {
				// MyAddressDetailFrag.REQUEST_CODE is the shared static field of AddAddressFrag
				// (2), so onActivityResult treats this result like one from the add screen.
				startFragmentForResult(new MyAddressDetailFrag().setArgument(new String[] { "s_id" }, new Object[] { data.get("id") }),
						MyAddressDetailFrag.REQUEST_CODE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only tvAddAddress is registered with this listener, so every click here is the add
		// button.
		startFragmentForResult(new AddAddressFrag(), AddAddressFrag.REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches results of both the add and the detail screens, which share code 2. The detail
		// screen returns RESULT_OK from its left button and back key, so the list reloads whenever
		// it is closed that way.
		if (requestCode == AddAddressFrag.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			openUrl(Globals.Session.sessionId + "/main/addrecenter/index", new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() }));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
		switch (index) {
		case 0:
			openUrl(Globals.Session.sessionId + "/main/addrecenter/delAddre", new ParamMap(new String[] { "sess_id", "id" },
					new String[] { getSessId(), item.get("id").toString() }), 1, new Object[0]);
			break;
		default:
			break;
		}
		return false;
	}
}
