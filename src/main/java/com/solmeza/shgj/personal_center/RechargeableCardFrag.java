/*
 * Recharges the wallet with a card number, a card password and an SMS code. The code button sends
 * request code 1. On success, the send time is saved under "ui_display"/"l_verify_code_30" and a
 * 30-second countdown starts. The fragment is its own Runnable and reposts itself each second to
 * update the button. initEvent reads the saved time back, so reopening the screen within 30
 * seconds resumes the remaining countdown. Submit sends all three fields and sets RESULT_OK on
 * success.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * 充值卡充值
 */
public class RechargeableCardFrag extends BaseNetFragment implements View.OnClickListener, Runnable {
    private EditText etCarNum, etPassword , etVerificationCode;
    private TextView tvVerificationCode;
    /**
     * Milliseconds left in the resend countdown. It drops by 1000 on each tick of run().
     */
    private long mEndTime;

    @Override
    public void initView() {
        setFlexTitle("充值卡充值");
        setOnFlexibleClickListener();
        etCarNum = (EditText) findViewById(R.id.et_number);
        etPassword = (EditText) findViewById(R.id.et_password);
        etVerificationCode = (EditText) findViewById(R.id.et_verifiCode);
        tvVerificationCode = (TextView) findViewById(R.id.tv_get_verificationCode);
    }

    @Override
    public void initEvent(Bundle saveInstanceState) {
        mCompatible.setWidthAndHeight(R.id.tv_submit, 680, 130);
        setOnClick(this, new int[]{R.id.tv_submit, R.id.tv_get_verificationCode});
        compatTextSize(new int[]{R.id.et_number, R.id.et_password, R.id.et_verifiCode});
        // The time elapsed since the last code was sent. For example, 12000 ms ago gives an mTime
        // of 12000, which is below 30000, so mEndTime becomes 18000 and the button counts down
        // from 18.
        long mTime = System.currentTimeMillis() - (Long) getPreference("ui_display",
                new String[]{"l_verify_code_30"}).get("l_verify_code_30");
        if (mTime < 30000L) {
            mEndTime = 30000L - mTime;
            disableVerify();
        }
    }

    @Override
    public void onConnComplete(String method, int requestCode, Object... obj) {
        switch (requestCode) {
            case 1:
                tvVerificationCode.setEnabled(false);
                JsonUtils.parseMapWithKeys(method, new String[]{"code_verify", "mobile"});
                sendMessage(null, "验证码已发送至您的手机", null, 94208);
                // The send time is persisted so that initEvent can restore the countdown later.
                editPreference("ui_display", new String[]{"l_verify_code_30"},
                        new Object[]{System.currentTimeMillis()});
                mEndTime = 30 * 1000;
                disableVerify();
                break;
            default:
                sendMessage(null, "充值成功！", null, 94208);
                // RESULT_OK is the result WalletFrag checks before reloading the balance.
                setResult(Activity.RESULT_OK);
                break;
        }

    }

    private void disableVerify() {
        // The first tick runs one second later. Until then the button keeps its current text but
        // is already disabled and uses the smaller size.
        postDelay(this, 1000);
        compatTextSize(R.id.tv_get_verificationCode, 30F);
        setEnable(R.id.tv_get_verificationCode, false);
    }

    @Override
    public void run() {
        // A trace with mEndTime = 30000: the ticks show 30, 29 … 1, and mEndTime reaches 0 after
        // the tick showing 1. The next tick restores the label, the size and the enabled state.
        if (mEndTime <= 0) {
            removeCallback(this);
            setText(R.id.tv_get_verificationCode, "发送验证码");
            compatTextSize(R.id.tv_get_verificationCode, 40F);
            setEnable(R.id.tv_get_verificationCode, true);
        } else {
            // Integer division drops the remainder, so 18000 ms shows as 18.
            setText(R.id.tv_get_verificationCode, getString(R.string.text_f_obtain_verify_code, mEndTime / 1000));
            postDelay(this, 1000);
            mEndTime -= 1000;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so run() does not touch views after destroy.
        removeCallback(this);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_rechargeable_card;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_submit:
                if (isEmpty(etCarNum.getText()) || isEmpty(etPassword.getText()) || isEmpty(etVerificationCode.getText())) {
                    sendMessage(null, "请完善信息！", null, 94208);
                    break;
                }
                openUrl(Globals.Session.sessionId + "/user/card/index", new ParamMap(new String[]{"sess_id",
                                "code_verify", "number", "password"},
                        new String[]{getSessId(), etVerificationCode.getText().toString(), etCarNum.getText().toString(), etPassword.getText().toString()}));
                break;
            case R.id.tv_get_verificationCode:
                // The card number must be non-empty to ask for a code, but the request carries
                // only "sess_id".
                if (!isEmpty(etCarNum.getText())) {
                    openUrl(Globals.Session.sessionId + "/user/card/getCardcode", new ParamMap(new String[]{"sess_id"},
                            new String[]{getSessId()}), 1);
                } else {
                    sendMessage(null, "请输入卡号！", null, 94208);
                }
                break;
        }
    }
}
