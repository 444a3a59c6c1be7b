/*
 * Shows a single-line field, built in code, for entering a new nickname of at most 10 characters,
 * and sends it to the server's editData endpoint when the title bar's right action is tapped. The
 * Save action starts disabled in initEvent, and its enabled state is then tied to the field. A
 * successful reply sets result code 10 with RESULT_OK, the code MyDataFrag uses for this screen.
 * Every connection error shows the same message.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * <br>
 * @Description 修改昵称
 */
public class ModifyNickname extends BaseNetFragment {
	protected EditText et;
	
	@Override
	public int setContentView() {
		// Returns no layout id, because this screen's content is the EditText built in
		// setCustomContentView.
		return 0;
	}

	@Override
	public View setCustomContentView() {
		getRootView().setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		
		et = new EditText(getActivity());
		// The height scales with mScreenScale, so a scale of 0.5 gives 75 px.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(mScreenScale*150));
		layoutParams.topMargin = (int)ScreenInfo.dpToPx(13);
		et.setLayoutParams(layoutParams);
		et.setPadding((int)ScreenInfo.dpToPx(13),0, (int)ScreenInfo.dpToPx(13),0);
		et.setBackgroundColor(Color.WHITE);
		et.setSingleLine();
		// The LengthFilter cuts both typed and pasted input to 10 characters.
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		et.setHint(R.string.text_please_enter_nickname);
		
		// Ties the enabled state of the flexible bar's right view, which holds the Save text set
		// in initEvent, to what is in et.
		ButtonEnabler.bindEnabled(et, getFlexibleBar().getRightView());
		
		return et;
	}
	
	@Override
	public void initView() {
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexRightText(getString(R.string.text_save));
		setFlexTitle(R.string.text_nickname1);
		setFlexRightTextEnable(false);
	}
	
	@Override
	public void onRightClickListener(){
		// The text is sent exactly as typed, without trimming, together with the session id.
		openUrl(Globals.Session.sessionId + "/user/myinfo/editData", 
				new ParamMap(new String[]{"sess_id", "nickname"}, new String[]{getSessId(), et.getText().toString()}), false);
	}
	
	@Override
	public void onConnError(String errorStr, int requestCode, Object... extras) {
		// Shows the message "nickname already exists" whatever errorStr or requestCode holds.
		sendMessage(null, "该昵称已存在!", null, 94208);
	}
	
	@Override
	public void onConnComplete(String result, int requestCode, Object[] extras) {
		// The 10 matches the request code MyDataFrag passes to startFragmentForResult for this
		// screen. There, RESULT_OK with code 10 reloads the user info.
		setResult(10, Activity.RESULT_OK, null);
	}
}
