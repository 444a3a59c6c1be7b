/*
 * Shows one saved address read-only and leads to its edit screen. openUrl takes the id from the
 * s_id argument, keeps it in addressId and asks the updateAddre endpoint for that record with code
 * 0; the reply fills zone, name, phone and detail. The modify button opens ModifyAddressFrag with
 * the same id, and an OK result from it reloads the record. Leaving by the left button or the back
 * key returns RESULT_OK.
 */
package com.solmeza.shgj.personal_center.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class MyAddressDetailFrag extends AddAddressFrag {
	/**
	 * Set in openUrl and used again for the reload and the edit screen, so openUrl must run first.
	 */
	protected String addressId;

	@Override
	protected void setTopBarTitle() {
		setFlexTitle(R.string.text_my_address);
	}

	@Override
	protected void onEvent(Bundle savedInstanceState) {
		etDetailAddress.setEnabled(false);
		etName.setEnabled(false);
		etPhoneNum.setEnabled(false);
		setFlexRightText(getString(R.string.text_modify));
	}

	@Override
	public void openUrl() {
		addressId = getArgument("s_id").get("s_id").toString();
		openUrl(Globals.Session.sessionId + "/main/addrecenter/updateAddre", 0, new ParamMap(new String[] { "sess_id", "id" },
				new String[] { getSessId(), addressId }), new Object[0]);
	}

	@Override
	public void onConnComplete(String content, int what, Object[] flag) {
		Map<String, Object> dataMap = JsonUtils.parseMapWithKeys(content, new String[] { "addressInfo", "zone_name" });
		Map<String, Object> itemMap = JsonUtils.parseMapWithKeys(dataMap.get("addressInfo"), new String[] { "id", "phone", "consigneename", "address" });
		// Views and values pair by index: zone_name goes to tvAddress, consigneename to etName,
		// phone to etPhoneNum and address to etDetailAddress.
		setText(new View[] { tvAddress, etName, etPhoneNum, etDetailAddress }, new Object[] { dataMap.get("zone_name"), itemMap.get("consigneename"),
				itemMap.get("phone"), itemMap.get("address") });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// reload the details after they were modified
		if (requestCode == ModifyAddressFrag.REQUEST_CODE && resultCode == Activity.RESULT_OK)
			openUrl(Globals.Session.sessionId + "/main/addrecenter/updateAddre", 0, new ParamMap(new String[] { "sess_id", "id" },
					new String[] { getSessId(), addressId }), new Object[0]);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLeftClickListener() {
		setResult(REQUEST_CODE, Activity.RESULT_OK, null);
	}

	@Override
	public void onRightClickListener() {
		startFragmentForResult(new ModifyAddressFrag().setArgument(new String[] { "s_id" }, new Object[] { addressId }), ModifyAddressFrag.REQUEST_CODE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Logger.debug(REQUEST_CODE + "多少");
			setResult(REQUEST_CODE, Activity.RESULT_OK, null);
			// Returning true consumes the back press here instead of passing it to the superclass.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
