/*
 * Edits an existing address. It reuses the detail screen's load of the record by id, but keeps the
 * fields editable and the inherited save label, and sends the changes with code 1. A code 1 reply
 * closes the screen with RESULT_OK and hides the keyboard; other replies fill the form through the
 * detail screen.
 */
package com.solmeza.shgj.personal_center.address;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

public class ModifyAddressFrag extends MyAddressDetailFrag {
	
	@Override
	public void onConnComplete(String content, int what, Object[] flag) {
		// 1: the address update finished
		if (what == 1) {
			setResult(REQUEST_CODE, Activity.RESULT_OK, null);
			hideInput();
		} else {
			super.onConnComplete(content, what, flag);
		}
	}

	@Override
	protected void setTopBarTitle() {
		setFlexTitle(R.string.text_modify_address);
	}

	@Override
	protected void onEvent(Bundle savedInstanceState) {
	}

	@Override
	public void onLeftClickListener() {
		setResult(REQUEST_CODE, Activity.RESULT_OK, null);
	}

	@Override
	public void onRightClickListener() {
		if (!TextUtils.isEmpty(etName.getText().toString()) && !TextUtils.isEmpty(etPhoneNum.getText().toString())
				&& !TextUtils.isEmpty(etDetailAddress.getText().toString())) {
			openUrl(Globals.Session.sessionId + "/main/addrecenter/updateAddre", new ParamMap(new String[] { "sess_id", "id",
					"phone", "consigneename", "address" }, new String[] { getSessId(), addressId, etPhoneNum.getText().toString(),
					etName.getText().toString(), etDetailAddress.getText().toString() }), 1, new Object[0]);
		} else {
			sendMessage(null, getString(R.string.text_please_improvedInfo), null, 94208);
		}
	}

}
