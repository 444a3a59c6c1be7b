/*
 * Reuses FeedBackFrag's editor to edit an invoice title. The editor is prefilled from the "text"
 * argument, and the right button returns the edited text to the caller under "data".
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solmeza.shgj.personal_center.FeedBackFrag;

/**
 * @explain 修改发票抬头
 */
public class EditReceiptFrag extends FeedBackFrag {

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		editText.setHint("请在这里填写发票抬头");
		setFlexTitle("发票抬头");
		setFlexRightText("确定");
		// Runs after super.initEvent, so the editor already exists. The "text" argument must be
		// present.
		editText.setText(getArgument("text").get("text").toString());
	}
	@Override
	public void onRightClickListener() {
		Intent intent=new Intent();
		intent.putExtra("data", editText.getText().toString());
		setResult(Activity.RESULT_OK, intent);
	}
}
