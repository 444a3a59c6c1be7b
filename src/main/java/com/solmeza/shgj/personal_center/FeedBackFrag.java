/*
 * Builds its feedback page in code: setContentView returns 0, and setCustomContentView supplies a
 * single EditText on a grey root. The title bar's submit text starts disabled and is tied to the
 * field. Pressing it posts the text with type "0" to the feedback endpoint. Success shows a
 * message and leaves through the left-button path.
 */
package com.solmeza.shgj.personal_center;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * @description 意见反馈
 */
public class FeedBackFrag extends BaseNetFragment {
	protected EditText editText;

	@Override
	public int setContentView() {
		return 0;
	}

	@Override
	public void initView() {
	}

	@Override
	public View setCustomContentView() {
		getRootView().setBackgroundColor(
				getResources().getColor(R.color.c_f5f5f5));
		editText = new EditText(getActivity());
		// The height is 506 design units scaled by mScreenScale, while the margin and padding use
		// dp.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				(int) (506f * mScreenScale));
		params.topMargin = (int) ScreenInfo.dpToPx(15);
		editText.setLayoutParams(params);
		editText.setPadding((int) ScreenInfo.dpToPx(13),
				(int) ScreenInfo.dpToPx(6), (int) ScreenInfo.dpToPx(13),
				(int) ScreenInfo.dpToPx(6));
		editText.setBackgroundColor(Color.WHITE);
		editText.setHint(getString(R.string.text_please_enter_opinion));
		editText.setGravity(Gravity.TOP);
		editText.setHintTextColor(getResources().getColor(R.color.c_bcbcbc));
		// The text size is set in pixels, converted from 50 through ViewHelper.dipToPx.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(50));
		return editText;
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setFlexTitle(R.string.text_help_and_feedback);
		setOnFlexibleClickListener();
		setFlexRightTextEnable(false);
		setFlexRightText(getString(R.string.text_submit));
		// editText is created in setCustomContentView, so this binding needs that call to come
		// first; the submit view's enabled state follows the field from here on.
		ButtonEnabler.bindEnabled(editText, getFlexibleBar().getRightView());
	}

	@Override
	public void onConnComplete(String resultJson, int tag, Object[] values) {
		sendMessage(null, getString(R.string.text_feedback_submit_success),
				null, 94208);
		// The page is left through the same handler as the title bar's left button.
		onLeftClickListener();
	}

	@Override
	public boolean isShowProgress(int tag) {
		return true;
	}

	@Override
	public void onRightClickListener() {
		// The type field is always "0", and the content is sent exactly as typed.
		openUrl(Globals.Session.sessionId+"/user/aboutus/feedback", new ParamMap(new String[] {"sess_id", "type", "content" }, 
				new String[] { getSessId(), "0", editText.getText().toString() }));
	}
}
