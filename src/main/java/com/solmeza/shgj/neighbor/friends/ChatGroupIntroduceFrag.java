/*
 * Edits a group's description by reusing the post editor of ApplyDynamicFrag, hiding its extra
 * section and relabelling it. The group id comes from the arguments, and the publish button is
 * enabled only for acceptable text. On the server's reply it reports success and returns result
 * code 19 with RESULT_OK.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.dynamic.ApplyDynamicFrag;

import java.util.Map;

public class ChatGroupIntroduceFrag extends ApplyDynamicFrag {

	private String groupId;
	
	@Override
	public void initEvent(Bundle savedInstanceState) {
		// The parent's setup runs first, so the hint, text and colors set here override it.
		super.initEvent(savedInstanceState);
		setViewVisible(new int[]{R.id.lin_temp}, new int[]{View.GONE});
		setFlexRightText(getString(R.string.text_issue));
		setFlexTitle(R.string.text_group_introduce);
		etDynamic.setHint(R.string.text_please_enter_group_introduce);
		// The editor is pre-filled with the current description passed as s_text.
		setText(etDynamic, getArguments().getString("s_text"));
		((ViewGroup)etDynamic.getParent()).setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		etDynamic.setBackgroundColor(Color.WHITE);
		Map<String, Object> map = getArgument(new String[]{"s_group_id"});
		groupId = (String) map.get("s_group_id");
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Publishing is allowed only for 15 to 300 characters that are not all whitespace. For
		// example, 20 spaces pass the length checks but fail the trim test.
		if (s.length() < 15 || 
				TextUtils.isEmpty(s.toString().trim()) || s.length() > 300){
			setFlexRightTextEnable(false);
		} else {
			setFlexRightTextEnable(true);
		}
	}

	@Override
	public void onRightClickListener() {
		hideInput();
		openUrl(Globals.Session.sessionId+"/sns/hxgroupTwo/upGroupInfo", 
				new ParamMap(new String[]{"sess_id", "groupid", "describe"}, 
						new String[]{getSessId(), groupId, etDynamic.getText().toString()}));
	}

	@Override
	public void onLeftClickListener() {
		popBackStack();
	}

	@Override
	public void onConnComplete(String result, int type, Object[] args) {
		// Any reply is treated as success, and its content is not parsed.
		sendMessage(null, getString(R.string.text_update_success), null, 94208);
		setResult(19, Activity.RESULT_OK, null);
	}

}
