/*
 * Lets the user set a remark name for a friend, reusing the feedback page's machinery with its own
 * layout. setCustomContentView builds a titled single-line field and stores it in the inherited
 * editText, which onRightClickListener later reads. That handler posts the session id, the friend
 * id from the "s_userid" argument and the typed text to the remark endpoint. When the request
 * completes, onConnComplete shows a message and closes the page.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.FeedBackFrag;

public class FriendsNoteFrag extends FeedBackFrag {

	@Override
	public View setCustomContentView() {
		FragmentActivity activity = getActivity();
		LinearLayout llContainer = new LinearLayout(activity);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		
		getRootView().setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		
		TextView tvTitle = new CompatTextView(activity);
		tvTitle.setTextSize(48);
		tvTitle.setTextColor(getResources().getColor(R.color.c_676767));
		tvTitle.setPadding((int) ScreenInfo.dpToPx(13f), (int) ScreenInfo.dpToPx(6f), (int) ScreenInfo.dpToPx(13f), (int) ScreenInfo.dpToPx(6f));
		tvTitle.setText("备注名");
		
		// Assigned to the inherited field rather than to a local, because onRightClickListener
		// reads the typed remark from it after this method returns.
		editText = new EditText(activity);
		editText.setPadding((int) ScreenInfo.dpToPx(13f), (int)ScreenInfo.dpToPx(10f), (int) ScreenInfo.dpToPx(13f), (int) ScreenInfo.dpToPx(10f));
		editText.setBackgroundColor(Color.WHITE);
		editText.setHint("请输入备注");
		editText.setGravity(Gravity.TOP);
		editText.setSingleLine();
		editText.setHintTextColor(getResources().getColor(R.color.c_bcbcbc));
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(50));
		
		
		// One-pixel, full-width dividers go between the title and the field (titleDivider) and below the
		// field (bottomDivider).
		View titleDivider = new View(activity);
		titleDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		titleDivider.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
		
		llContainer.addView(tvTitle);
		llContainer.addView(titleDivider);
		llContainer.addView(editText);
		
		View bottomDivider = new View(activity);
		bottomDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		bottomDivider.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
		llContainer.addView(bottomDivider);

		return llContainer;
	}

	@Override
	public void initEvent(Bundle bundle) {
		super.initEvent(bundle);
		setFlexTitle("备注信息");
		setFlexRightText("完成");
		// The result code is set here, before any request is made, and not in onConnComplete, so
		// it does not depend on the remark being saved.
		setResultCode(Activity.RESULT_OK);
	}

	@Override
	public void onRightClickListener() {
		// The field text is sent as it stands, so an empty field posts an empty remark. The friend
		// id comes straight from the arguments without a check.
		openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/upRemark", new ParamMap(new String[] { "sess_id","f_id","remark" }, new String[]{getSessId(),getArguments().getString("s_userid"),editText.getText().toString()}));
	}

	/**
	 * Reads nothing from the response body or its tag. The 94208 passed with the message is the
	 * same value as the 0X17000 that FriendVerifyFrag uses.
	 */
	@Override
	public void onConnComplete(String resultJson, int tag, Object[] values) {
		// the remark is saved: not the feedback page's "submitted" message
		sendMessage(null, getString(R.string.text_update_success), null, 94208);
		onLeftClickListener();
	}
}
