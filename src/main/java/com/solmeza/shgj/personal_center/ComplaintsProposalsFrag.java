/*
 * Collects a complaint title and text, posts them with the session id to the suggestion endpoint,
 * and closes after success. The title bar's right text opens the user's complaint list through
 * OwnActivity.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * @description 投诉与建议
 */
public class ComplaintsProposalsFrag extends BaseNetFragment implements
		View.OnClickListener {
	private EditText etSuggest;
	private EditText etTitle;

	@Override
	protected int setContentView() {
		return R.layout.lay_complaints_proposals;
	}

	@Override
	protected void initView() {
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		setFlexTitle("投诉建议");
		setFlexRightText("我的投诉");
		setOnFlexibleClickListener();
		mCompatible.setHeight(R.id.et_title, 120);
		mCompatible.setHeight(R.id.et_suggest, 240);

		mCompatible.setWidthAndHeight(R.id.tv_affirm, 680, 130);

		compatTextSize(new int[] { R.id.et_suggest });
		compatTextSize(new int[] { R.id.et_title });

		setOnClick(this, new int[] { R.id.tv_affirm });
		// The fields are looked up here, so onClick depends on initEvent having run first.
		etSuggest = (EditText) findViewById(R.id.et_suggest);
		etTitle = (EditText) findViewById(R.id.et_title);
	}

	@Override
	public void onRightClickListener() {
		// The key pair names MyComplaintFrag as the fragment for OwnActivity to jump to.
		startActivity(OwnActivity.class, new String[] {
				"what_ultimate_key", "ultimate_jump_class" },
				new Object[] { "key_ultimate_frag_jump",
						MyComplaintFrag.class }, false);
	}

	@Override
	public void onClick(View v) {
		// Both fields must be non-empty; if either is empty, only the prompt is shown and nothing
		// is sent.
		if (isEmpty(etSuggest.getText()) || isEmpty(etTitle.getText())) {
			sendMessage(null, "请输入标题或意见!", null, 94208);
		} else {
			openUrl(Globals.Session.sessionId+"/main/suggestion/add", new ParamMap(
					new String[] { "sess_id", "title", "content" },
					new String[] { getSessId(), etTitle.getText().toString(),
							etSuggest.getText().toString() }), false,
					new Object[] {});
		}
	}

	@Override
	public void onConnComplete(String resultJson, int tag, Object... values) {
		sendMessage(null, "建议或投诉成功!", null, 94208);
		// Any successful answer shows the message and closes the page, whatever the response body
		// holds.
		finish();
	}
}
