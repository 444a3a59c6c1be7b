/*
 * A form for sending an opinion with a nickname, content, phone number and SMS verification code.
 * The submit button is enabled only while all four fields have text. The get-code button is tied
 * to the phone field through ButtonEnabler. After a code is sent, the button is disabled for a
 * 60-second countdown. The fragment runs the countdown itself as a Runnable, reposting every
 * second. The send time is kept in the "ui_display" preferences, so the countdown also resumes
 * when the screen is reopened. Replies are told apart by request code: 1 is the submission, and
 * any other code is the code request.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * 我有意见
 */
public class GovernmentHouseHoldFrag extends BaseNetFragment implements View.OnClickListener, Runnable {

    /**
     * Milliseconds left in the countdown. It is set before disableVerify and lowered by 1000 on
     * each run tick.
     */
    private long mEndTime;

	@Override
	public int setContentView() {
		return R.layout.lay_house_hold;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initEvent(Bundle bundle) {
		setOnFlexibleClickListener();
		setFlexRightText("我的意见");
		setOnClick(this, new int[]{R.id.tv_submit, R.id.tv_get_verificationCode});
        ButtonEnabler.bindEnabledAll(new TextView[]{(TextView) findViewById(R.id.et_nickname), (TextView) findViewById(R.id.et_content),
                (TextView) findViewById(R.id.et_phone_num), (TextView) findViewById(R.id.et_verifiCode)},
                findViewById(R.id.tv_submit));
        ButtonEnabler.bindEnabled((TextView) findViewById(R.id.et_phone_num), findViewById(R.id.tv_get_verificationCode), 11);
        compatTextSize(new int[]{R.id.et_nickname, R.id.et_content, R.id.et_phone_num, R.id.et_verifiCode});
        mCompatible.setHeight(R.id.tv_submit, 138);
        // Restores a running countdown. If a code was sent 20 s ago, now - last is 20000, so
        // mEndTime becomes 40000 and the button stays disabled while counting down from 40.
        long last = (Long) getPreference("ui_display", new String[]{"l_verify_code_60"}).get("l_verify_code_60");// 上次获取验证码的时间
        long now = System.currentTimeMillis();
        if (now - last < 60000) {
            mEndTime = 60000 - (now - last);
            disableVerify();
        }
	}

	@Override
	public boolean isShowProgress(int requestCode) {
		return true;
	}

	@Override
	public void onClick(View v) {
		ParamMap params = null;
		switch (v.getId()) {
		case R.id.tv_submit:// 提交意见
            // The phone number is sent twice, as "mobile" and as "opinion_mobile".
            params = new ParamMap(
                    new String[]{"sess_id", "name", "content", "mobile", "opinion_code_verify", "opinion_mobile",},
                    new String[]{getSessId(), getTextViewText(R.id.et_nickname), getTextViewText(R.id.et_content), getTextViewText(R.id.et_phone_num),
                            getTextViewText(R.id.et_verifiCode), getTextViewText(R.id.et_phone_num)});
            // Request code 1 marks this as the submission in onConnComplete.
            openUrl(Globals.Session.sessionId + "/government/opinion/add", params, 1);
			break;
		case R.id.tv_get_verificationCode:
			params = new ParamMap(new String[]{"sess_id", "mobile", },
                    new String[]{getSessId(), getTextViewText(R.id.et_phone_num)});
			// No request code is passed here; onConnComplete treats any code other than 1 as this
			// reply.
			openUrl(Globals.Session.sessionId + "/government/opinion/getVerityCode", params);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnComplete(String s, int requestCode, Object... extraData) {
		switch (requestCode) {
		case 1:
            sendMessage(null, "提交成功", null, 94208);
            // After a successful submit, onRightClickListener replaces this screen with the user's
            // opinion list.
            onLeftClickListener();
            onRightClickListener();
			break;
		default:
            sendMessage(null, "验证码已发送至您的手机", null, 94208);
            // The send time is stored so initEvent can restore the countdown if the user leaves
            // and comes back.
            editPreference("ui_display", new String[]{"l_verify_code_60",}, new Object[]{System.currentTimeMillis(), });
            mEndTime = 60 * 1000;
            disableVerify();
			break;
		}
	}

    /**
     * The first tick is scheduled one second ahead. The label is shrunk to 30 to fit the countdown
     * text, and run sets it back to 40 when the countdown ends.
     */
    private void disableVerify() {
        postDelay(this, 1000);
        compatTextSize(R.id.tv_get_verificationCode, 30f);
        setEnable(R.id.tv_get_verificationCode, false);
    }

    @Override
    public void onRightClickListener() {
        replaceFragment(new GovernmentMyHouseHoldFrag(),true);
    }

    @Override
    public void run() {
        // When time runs out, the callback is removed and the button's label, size and enabled
        // state are restored.
        if(mEndTime <= 0) {
            removeCallback(this);
            setText(R.id.tv_get_verificationCode,R.string.text_testGetCode);
            compatTextSize(R.id.tv_get_verificationCode, 40f);
            setEnable(R.id.tv_get_verificationCode, true);
        } else {
            setText(R.id.tv_get_verificationCode, getString(R.string.text_f_obtain_verify_code, mEndTime / 1000));
            postDelay(this, 1000);
            // The value is lowered after it is shown. A fresh 60000 countdown therefore shows 60
            // down to 1, and the button is re-enabled on the tick after 1.
            mEndTime -= 1000;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so run never touches views after the fragment is destroyed.
        removeCallback(this);
    }
}
