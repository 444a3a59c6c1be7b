/*
 * Reuses the registration password form for resetting a password. It changes the title and the
 * next-button label, and sends the two network actions to the reset endpoints instead. A code
 * request stores the returned mobile, code and user id, then starts the parent's 60-second
 * countdown. Confirming posts the new password with that user id; a response tagged 1 shows a
 * success message and pops back to the previous screen.
 */
package com.solmeza.shgj.loginRegister;

import android.os.Bundle;
import android.widget.Button;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class ForgetPwdFrag extends RegisterSecondFrag {

    /**
     * Set only from the verification-code response via getUserId, and sent to the server by
     * confirmPwd.
     */
    private String userId;

    @Override
    public void setTopTitle() {
        setFlexTitle(R.string.text_forget_password);
    }

    @Override
    public void setBtnText(Button btnNext) {
        btnNext.setText(getString(android.R.string.ok));
    }

    @Override
    public void initEvent(Bundle parms) {
        super.initEvent(parms);
        // The parent's initEvent has already checked its own timestamp key; this reads a separate
        // key that only this class writes. Example: a timestamp stored 20,000 ms ago gives endTime
        // 40,000, so the button stays disabled and counts down from 40.
        long startTime = (Long) getPreference("ui_display",
                new String[] { "l_verify_code_time_60" }).get(
                "l_verify_code_time_60");
        long passTime = System.currentTimeMillis() - startTime;
        if (passTime < 60 * 1000) {
            endTime = 60 * 1000 - passTime;
            disableVerify();
        }
    }

    @Override
    public void onConnComplete(String json, int method, Object[] param) {
        // Tag 1 comes only from confirmPwd; getVerifyCode passes no tag, so its response takes the
        // else branch.
        if (method == 1) {
            sendMessage(null, getString(R.string.text_change_pwd_success),
                    null, 94208);
            popBackStack();
        } else {
            sendMessage(null, "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3\u60a8\u7684\u624b\u673a", null, 94208);
            editPreference("ui_display", new String[] { "l_verify_code_time_60" },
                    new Object[] { System.currentTimeMillis() });
            Map<String, Object> results = JsonUtils.parseMapWithKeys(json,
                    new String[] { "mobile", "code_verify", "userid" });
            mobile = results.get("mobile").toString();
            verifyCode = results.get("code_verify").toString();
            editPreference("ui_display", new String[] { "s_code_verify" },
                    new Object[] { verifyCode });
            editPreference("ui_display", new String[] { "s_verify_mobile" },
                    new Object[] { mobile });
            getUserId(results);
            // A fresh code restarts the full 60-second countdown.
            endTime = 60 * 1000;
            disableVerify();
        }
    };

    @Override
    public boolean isDismissProgress(int flag) {
        // Always true, unlike the parent, which keeps progress open for tag 1 while a chat login
        // follows; a reset has no follow-up call.
        return true;
    }

    @Override
    public void getUserId(Map<String, Object> results) {
        // Called from onConnComplete with the parsed code response; the id is later used by
        // confirmPwd.
        userId = results.get("userid").toString();
    }

    @Override
    public void confirmPwd() {
        // The parent's onClick has already checked that both passwords match, are at least 6
        // characters, and that phone and code equal the stored values.
        openUrl(Globals.Session.sessionId + "/user/auth/savePwd", new ParamMap(
                new String[] { "newPwd", "confirmPwd", "userid", "mobile" },
                new String[] { etPasswordFirst.getText().toString(),
                        etPasswordAgain.getText().toString(), userId,
                        getTextViewText(etPhoneNum) }), 1);
    }

    @Override
    public void getVerifyCode() {
        openUrl(
                Globals.Session.sessionId + "/user/auth/getVerity",
                new ParamMap(new String[] { "mobile" }, new String[] { etPhoneNum
                        .getText().toString() }));
    }

}
