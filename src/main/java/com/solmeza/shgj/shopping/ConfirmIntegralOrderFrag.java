/*
 * Confirms an order paid in integral, built from a JSON result passed in the "s_result" argument.
 * initEvent parses that JSON once; setAddress and setGoodsInfo fill the layout and set addressId,
 * id and num. confirm() later posts those values to the addOrder path under the session id. The
 * address can be swapped through MyAddressFrag, whose choice arrives in onActivityResult under the
 * same request code. A completed request replaces this screen with BuySuccessFrag as order type 4,
 * and an error shows its flag text in a dialog.
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;

import java.util.Map;

/**
 * @explain 确认积分商城订单
 */
public class ConfirmIntegralOrderFrag extends BaseNetFragment implements OnClickListener {
	private View linAddress;
	private String name;
	private TextView tvPhone, tvAddress, tvConsignee, tvDefAddress;
	private int num; // 购买产品的件数
	/**
	 * addressId is set from the default address or a picked one, and id holds the goods id.
	 * confirm sends both.
	 */
	public String addressId, id;
	/**
	 * The raw "s_result" value. When it is empty, confirmOrder refuses to submit.
	 */
	private Object result;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setFlexTitle(R.string.text_confirm_orders);
		setOnFlexibleClickListener();
		setOnClick(this, R.id.tv_confirm, R.id.lin_address_group, R.id.lin_alipay, R.id.lin_wechat, R.id.lin_delivery);
		result = getArgument("s_result").get("s_result");
		if (!ValueUtils.isAnyEmpty(result)) {
			Map<String, Object> resultMap = JsonUtils.parseMapWithKeys(result, "address", "goods_info", "theGroupInfo",
					"add_address");
			setAddress(resultMap);
			setGoodsInfo(resultMap);
		}
	}

	@Override
	public int setContentView() {
		return R.layout.lay_confirm_integral_order;
	}

	@Override
	public void initView() {
		tvPhone = (TextView) findViewById(R.id.tv_phone_num);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvConsignee = (TextView) findViewById(R.id.tv_consignee);
		tvDefAddress = (TextView) findViewById(R.id.tv_def_address);
		linAddress = findViewById(R.id.lin_address);
	}

	@Override
	public void onConnComplete(String flag, int what, Object[] obj) {
		// Every completion, whatever its flag or what value, shows BuySuccessFrag as type 4, which
		// displays the order-placed message.
		replaceFragment(new BuySuccessFrag().setArgument(new String[] { "i_order_type" }, new Object[] { 4 }), false);
	}

	@Override
	public void onConnError(String flag, int what, Object[] obj) {
		// The error flag becomes the dialog title, with a single button.
		showDialog(1, new IosAlertDialog(getActivity()).setTitle(flag).setSingleButton(true));
	}

	@Override
	public boolean isShowProgress(int what) {
		return true;
	}

	private void confirmOrder() {
		// Missing goods data is checked first. An address is required only while the address group
		// is visible.
		if (ValueUtils.isAnyEmpty(result)) {
			sendMessage(null, getString(R.string.text_incomplete_information), null, 94208);
		} else {
			if (TextViewUtils.getVisibility(findViewById(R.id.lin_address_group)) == View.GONE) { // 如果地址隐藏了，就不需要添加地址了
				confirm();
			} else if (isEmpty(addressId)) {
				sendMessage(null, getString(R.string.text_not_have_address_please_add), null, 94208);
			} else {
				confirm();
			}
		}
	}

	protected void confirm() {
		// num is sent as a string, and the note is read from et_note at the moment of sending.
		openUrl(Globals.Session.sessionId + "/shop/integralorder/addOrder",
				new ParamMap(new String[] { "sess_id", "id", "num", "address_id", "text" }, new String[] {
						getSessId(), id, num + "", addressId, getTextViewText(R.id.et_note) }));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			confirmOrder();
			break;
		case R.id.lin_address_group:
			// Opens address selection in choose mode. The request code must match the one checked
			// in onActivityResult.
			this.startFragmentForResult(new MyAddressFrag().setArgument(new String[] { "b_isChoose" },
					new Object[] { true }), 2651256);
			break;
		}
	}

	public void setGoodsInfo(Map<String, Object> map) {
		if (!isEmpty(map.get("goods_info"))) {
			Map<String, Object> goodsInfo = JsonUtils.parseMapWithKeys(map.get("goods_info"), "id", "num",
					"integral", "title", "info");
			// Stays 0 when integral is missing, so every total shows 0 integral.
			int price = 0;
			if (!isEmpty(goodsInfo.get("integral"))) {
				price = Integer.valueOf(goodsInfo.get("integral").toString());
			}
			num = Integer.valueOf(goodsInfo.get("num").toString());
			id = goodsInfo.get("id").toString();
			// Example: num 3 and integral 50 give "x3", "150积分", "150 积分", "3" and "50积分". The
			// last array passes text_f_total_of_goods for tv_num_of_goods and 0 for the others.
			setText(new int[] { R.id.tv_num, R.id.tv_goods_name, R.id.tv_integral, R.id.tv_settlement,
					R.id.tv_num_of_goods, R.id.tv_unit_price }, new String[] { "x" + num,
					(name = goodsInfo.get("title").toString()), num * price + "积分",
					num * price + " 积分", num + "", price + "积分" }, new int[] { 0, 0,
					0, 0, R.string.text_f_total_of_goods, 0 });
		}
	}

	private void setAddress(Map<String, Object> map) {
		// The group is hidden only when both address and add_address are empty. confirmOrder then
		// skips the address requirement.
		if (isEmpty(map.get("address")) && isEmpty(map.get("add_address"))) {
			setViewVisible(R.id.lin_address_group, View.GONE);
		} else {
			Map<String, Object> address = JsonUtils.parseMapWithKeys(map.get("address"), "id", "address", "phone",
					"consigneename");
			setText(new int[] { R.id.tv_phone_num }, new String[] { ValueUtils.toSafeString(address.get("phone")) });
			setText(new int[] { R.id.tv_address, R.id.tv_consignee },
					new String[] { ValueUtils.toSafeString(address.get("address")),
							ValueUtils.toSafeString(address.get("consigneename")) }, new int[] {
							R.string.text_f_shipping_address, R.string.text_f_consignee });
			tvDefAddress.setVisibility(View.GONE);
			linAddress.setVisibility(View.VISIBLE);
			// Pre-selects the default address, so the order can be confirmed without opening the
			// picker.
			addressId = ValueUtils.toSafeString(address.get("id"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked address arrives as a JSON string under "data" and replaces the default one,
		// including addressId.
		if (requestCode == 2651256 && resultCode == Activity.RESULT_OK && data != null) {
			Map<String, Object> result = JsonUtils.parseMapWithKeys(data.getStringExtra("data"), "id", "phone",
					"consigneename", "address");
			addressId = result.get("id").toString(); // 取出id
			tvAddress.setText(getString(R.string.text_f_shipping_address, result.get("address")));
			tvPhone.setText(result.get("phone").toString());
			tvConsignee.setText(getString(R.string.text_f_consignee, result.get("consigneename")));
			tvDefAddress.setVisibility(View.GONE);
			linAddress.setVisibility(View.VISIBLE);
		}
	}
}
