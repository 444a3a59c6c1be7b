/*
 * Shows an address form and creates a new address from it. On start it sets the title and a save
 * button, sizes the rows, asks for the session's zone name and then runs the onEvent hook, which
 * subclasses use to change the form. The reply with code 1 puts the zone name in tvAddress; any
 * other reply is taken as a finished save and closes the screen with RESULT_OK. The save button
 * sends only when name, phone and detail are all non-blank after trimming.
 */
package com.solmeza.shgj.personal_center.address;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

public class AddAddressFrag extends BaseNetFragment {
	/**
	 * Static, so MyAddressDetailFrag.REQUEST_CODE and ModifyAddressFrag.REQUEST_CODE name this
	 * same field with value 2, and a caller cannot tell these screens' results apart by code.
	 */
	public static int REQUEST_CODE = 0X02;
	protected EditText etName, etDetailAddress, etPhoneNum;
	protected TextView tvAddress;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setTopBarTitle();
		setFlexRightText(getString(R.string.text_save));
		compatTextSize(etName, etPhoneNum, etDetailAddress);
		mCompatible.setHeights(new int[] { R.id.lin_temp, R.id.lin_temp1, R.id.lin_temp2 }, 150);
		mCompatible.setHeights(new int[] { R.id.lin_temp3 }, 300);
		openUrl();
		// Runs after the save label and the zone request are set up, so an override can replace
		// the label or lock the fields.
		onEvent(savedInstanceState);
	}

	@Override
	public int setContentView() {
		return R.layout.lay_address_editor;
	}

	protected void onEvent(Bundle savedInstanceState) {

	}

	@Override
	public void initView() {
		etName = (EditText) findViewById(R.id.et_name);
		etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
		etDetailAddress = (EditText) findViewById(R.id.et_detail_address);
		tvAddress = (TextView) findViewById(R.id.tv_address);
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/main/addrecenter/addAddre", 0, new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() }), 1,
				new Object[0]);
	}

	protected void setTopBarTitle() {
		setFlexTitle(R.string.text_add_address);
	}

	@Override
	public void onConnComplete(String content, int what, Object[] flag) {
		// 1: zone name loaded; otherwise the address was saved
		if (what == 1) {
			tvAddress.setText("" + JsonUtils.parseMapWithKeys(content, new String[] { "zone_name" }).get("zone_name"));
		} else {
			setResult(REQUEST_CODE, Activity.RESULT_OK, null);
		}
	}

	@Override
	public boolean isShowProgress(int what) {
		return true;
	}

	@Override
	public void onRightClickListener() {
		if (!TextUtils.isEmpty(etName.getText().toString().trim()) && !TextUtils.isEmpty(etPhoneNum.getText().toString().trim())
				&& !TextUtils.isEmpty(etDetailAddress.getText().toString().trim())) {
			// The zone text is joined to the detail with a dash: zone "Zone A" and detail "Room 5"
			// send "Zone A-Room 5".
			openUrl(Globals.Session.sessionId + "/main/addrecenter/addAddre", new ParamMap(new String[] { "sess_id", "phone",
					"consigneename", "address" }, new String[] { getSessId(), etPhoneNum.getText().toString(), etName.getText().toString(),
					tvAddress.getText().toString() + "-" + etDetailAddress.getText().toString() }));
		} else {
			sendMessage(null, getString(R.string.text_please_improvedInfo), null, 94208);
		}
	}

}
