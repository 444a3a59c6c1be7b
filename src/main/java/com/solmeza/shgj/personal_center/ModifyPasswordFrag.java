/*
 * Shows the password change form from lay_modify_password, with fields for the current, new and
 * confirm passwords. The submit button's enabled state is bound to all three fields. Tapping
 * submit posts the three values and the session id to changePwd. A successful reply shows a
 * success message and leaves through onLeftClickListener.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * <br>
 * @Description 修改密码
 */
public class ModifyPasswordFrag extends BaseNetFragment implements View.OnClickListener{

	@Override
	public int setContentView() {
		return R.layout.lay_modify_password;
	}

	@Override
	public void initView() {
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setFlexTitle(R.string.text_modify_password);
		setOnFlexibleClickListener();
		setOnClick(this, R.id.btn_submit);
		// The view array and the int array are matched by position, so each of the three fields
		// gets the value 6.
		ButtonEnabler.bindEnabledAll(new TextView[] {(TextView) findViewById(R.id.et_c_password),(TextView) findViewById(R.id.et_n_password),
				(TextView) findViewById(R.id.et_confirm_password)}, new int[] {6,6,6}, findViewById(R.id.btn_submit));
	}	
	
	@Override
	public void onConnComplete(String result, int requestCode, Object[] extras) {
		sendMessage(null, getString(R.string.text_password_change_success), null, 94208);
		// Leaves the screen only after the success message has been queued.
		onLeftClickListener();
	}
	@Override
	public void onClick(View v) {
		// Does not check v, because btn_submit is the only view registered with this listener.
		openUrl(Globals.Session.sessionId+"/user/myset/changePwd", new ParamMap(new String[] 
				{"sess_id","password","newPwd","confirmPwd"}, new String[] 
				{getSessId(),getTextViewText(R.id.et_c_password),getTextViewText(R.id.et_n_password),
				getTextViewText(R.id.et_confirm_password)}));
	}

}
