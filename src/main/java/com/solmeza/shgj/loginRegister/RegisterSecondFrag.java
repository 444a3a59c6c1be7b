/*
 * Second registration step, and the base class for the password reset screen. The user requests an
 * SMS code; the returned mobile and code are stored, and a 60-second countdown runs on the code
 * button, driven by run() re-posting itself every second. Submitting checks the form locally
 * against the stored values; confirmPwd then posts the registration with the zone id from the
 * first step. A tag-1 response saves the session and credentials and logs into the chat service,
 * whose callbacks continue to the profile step or report the error. Subclasses override the title,
 * button text, getUserId, getVerifyCode and confirmPwd.
 */
package com.solmeza.shgj.loginRegister;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.UiHandler.UiMessage;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.solmeza.shgj.CommunityApplication;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.HxManager;

import java.util.Map;

public class RegisterSecondFrag extends BaseNetFragment implements
        View.OnClickListener, EMCallBack, Runnable {

    private Button btnNext;
    public EditText etPhoneNum;
    public EditText etPasswordFirst;
    public EditText etPasswordAgain;
    public EditText etVerifyCode;
    public Button btnVerifyCode;

    /**
     * Zone id taken from the "s_zoneId" argument set by the first step.
     */
    private String zondId;
    /**
     * Expected code and mobile for the local match in onClick. They are also saved under
     * "ui_display", so reopening the screen restores them.
     */
    protected String verifyCode;
    protected String mobile;
    /**
     * Milliseconds left on the countdown; each run() tick shows it in seconds and subtracts 1000.
     */
    protected long endTime;

    @Override
    public void initView() {
        btnNext = (Button) findViewById(R.id.btn_next);
        etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
        etPasswordFirst = (EditText) findViewById(R.id.et_password_first);
        etPasswordAgain = (EditText) findViewById(R.id.et_password_again);
        etVerifyCode = (EditText) findViewById(R.id.et_verifiCode);
        btnVerifyCode = (Button) findViewById(R.id.btn_get_verificationCode);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setTopTitle();
        ViewHelper.setHeights(new View[] { btnNext, etPasswordFirst,
                etPasswordAgain, etVerifyCode, etPhoneNum }, new int[] { 120, 120, 120, 120,
                120 });
        compatTextSize(new TextView[] { btnNext, etVerifyCode, etPasswordAgain,
                etPasswordFirst, etPhoneNum, btnVerifyCode });
        // toString requires the "s_zoneId" argument to be present.
        zondId = getArgument(new String[] { "s_zoneId" }).get("s_zoneId").toString();
        setBtnText(btnNext);
        setOnClick(this, new View[] { btnNext, btnVerifyCode });
        verifyCode = getPreference("ui_display",
                new String[] { "s_code_verify" }).get("s_code_verify")
                .toString();
        mobile = getPreference("ui_display",
                new String[] { "s_verify_mobile" }).get("s_verify_mobile")
                .toString();
        // Resumes an unfinished countdown. Example: a code requested 45,000 ms ago gives endTime
        // 15,000, so the button counts down from 15.
        long startTime = (Long) getPreference("ui_display",
                new String[] { "l_verify_code_60" }).get("l_verify_code_60");
        long passTime = System.currentTimeMillis() - startTime;
        if (passTime < 60 * 1000) {
            endTime = 60 * 1000 - passTime;
            disableVerify();
        }
    }

    @Override
    public int setContentView() {
        return R.layout.lay_register_second;
    }

    /**
     * Hook overridden by the reset screen to change the title.
     */
    public void setTopTitle() {
        setFlexTitle(R.string.text_passwordSetting);
    }

    /**
     * No-op hook; the reset screen uses it to relabel the button.
     */
    public void setBtnText(Button btnNext) {
    }

    @Override
    public void onConnComplete(String json, int method, Object[] parms) {
        // Tag 1 is the registration request from confirmPwd; any other response is treated as a
        // code response.
        if (method == 1) {
            Map<String, Object> user = JsonUtils.parseMapWithKeys(json,
                    new String[] { "sess_id", "userid" });
            // Session and credentials are stored so later screens and the login form can read
            // them.
            editPreference("app_info",
                    new String[] { "s_sess_id", "s_userid" },
                    new Object[] { user.get("sess_id"), user.get("userid") });
            editPreference("user_info",
                    new String[] { "s_password", "s_account" },
                    new Object[] { etPasswordFirst.getText().toString(),
                            etPhoneNum.getText().toString() });
            // 登录环信账户
            HxManager.getInstance().login(etPhoneNum.getText().toString(), this);
        } else {
            sendMessage(null, "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3\u60a8\u7684\u624b\u673a", null, 94208);
            // This timestamp is what initEvent reads to resume the countdown.
            editPreference("ui_display", new String[] { "l_verify_code_60" },
                    new Object[] { System.currentTimeMillis() });
            Map<String, Object> results = JsonUtils.parseMapWithKeys(json,
                    new String[] { "mobile", "code_verify", "userid" });
            mobile = results.get("mobile").toString();
            verifyCode = results.get("code_verify").toString();
            editPreference("ui_display",
                    new String[] { "s_code_verify" },
                    new Object[] { verifyCode });
            editPreference("ui_display",
                    new String[] { "s_verify_mobile" },
                    new Object[] { mobile });
            getUserId(results);
            endTime = 60 * 1000;
            disableVerify();
        }
    }

    /**
     * Schedules the first tick after one second and shrinks the button text to fit the countdown
     * label; run() restores the size when time runs out.
     */
    protected void disableVerify() {
        postDelay(this, 1000);
        btnVerifyCode.setEnabled(false);
        btnVerifyCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(30.0F));
    }

    /**
     * No-op hook; the reset screen uses it to keep the user id from the code response.
     */
    public void getUserId(Map<String, Object> results) {
    }

    @Override
    public boolean isShowProgress(int flag) {
        return true;
    }

    @Override
    public boolean isDismissProgress(int flag) {
        // Tag 1 keeps progress open because a chat login follows; onSuccess and onError dismiss
        // it.
        return flag != 1 && super.isDismissProgress(flag);
    }

    @Override
    public void onConnError(String json, int method, Object[] param) {
        dismissProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_get_verificationCode:
            // A code request needs a phone number.
            if (isEmpty(etPhoneNum.getText().toString())) {
                sendMessage(null, getString(R.string.text_please_fillPhoneNum),
                        null, 94208);
                break;
            }
            getVerifyCode();
            break;
        case R.id.btn_next:
            // Checks run in order, and the first failure shows its message and stops.
            if (isEmpty(etPhoneNum.getText().toString())
                    || isEmpty(etPasswordFirst.getText().toString())
                    || TextUtils.isEmpty(etPasswordAgain.getText().toString())
                    || TextUtils.isEmpty(etVerifyCode.getText().toString())) {
                UiHandler
                        .sendMessage(
                                UiMessage.create(null,
                                        getString(R.string.text_please_improvedInfo), null),
                                94208);
                break;
            }
            if (!etPasswordFirst.getText().toString()
                    .equals(etPasswordAgain.getText().toString())) {
                UiHandler
                        .sendMessage(
                                UiMessage.create(null,
                                        getString(R.string.text_password_differ), null),
                                94208);
                break;
            }
            // Enforces a minimum length of 6 characters.
            if (etPasswordFirst.getText().toString().length() < 6
                    || etPasswordAgain.getText().toString().length() < 6) {
                UiHandler.sendMessage(
                        UiMessage.create(null,
                                getString(R.string.text_password_minLength), null),
                        94208);
                break;
            }
            // The match is made against the mobile and code from the last code response or the
            // restored preferences; no server check of the code happens here.
            if (!etPhoneNum.getText().toString().equals(mobile)
                    || !etVerifyCode.getText().toString().equals(verifyCode)) {
                UiHandler.sendMessage(
                        UiMessage.create(null,
                                "\u624b\u673a\u53f7\u4e0e\u9a8c\u8bc1\u7801\u4e0d\u5339\u914d", null),
                        94208);
                break;
            }
            confirmPwd();
            break;
        }
    }

    public void getVerifyCode() {
        openUrl(
                Globals.Session.sessionId + "/user/auth/getVerityCode",
                new ParamMap(new String[] { "mobile" }, new String[] { etPhoneNum
                        .getText().toString() }));
    }

    public void confirmPwd() {
        openUrl(
                Globals.Session.sessionId + "/user/auth/register",
                new ParamMap(new String[] { "mobile", "password", "client_id",
                        "zone_id" }, new String[] { etPhoneNum.getText()
                        .toString(), etPasswordFirst.getText().toString(), "1",
                        zondId }), 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so run() does not touch views after the fragment is destroyed.
        removeCallback(this);
    }

    @Override
    public void run() {
        // Once time runs out, ticking stops and the button gets back its label, its enabled state
        // and its 50-dip text size.
        if (endTime <= 0) {
            removeCallback(this);
            btnVerifyCode.setText(R.string.text_testGetCode);
            btnVerifyCode.setEnabled(true);
            btnVerifyCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(50.0F));
            return;
        }
        // Shows the seconds before subtracting. Starting at 60,000 the button shows 60, 59 and so
        // on down to 1; the next tick finds 0 and resets.
        btnVerifyCode.setText(getString(R.string.text_f_obtain_verify_code,
                endTime / 1000));
        postDelay(this, 1000);
        endTime -= 1000;
    }

    @Override
    public void onSuccess() {
        // Progress is dismissed on the UI thread because the chat callback may arrive on another
        // thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
            }
        });
        // Copies the account and user id just saved in onConnComplete into the application object
        // before loading chat data.
        CommunityApplication.getInstance().setAccount(
                String.valueOf(getPreference("user_info",
                        new String[] { "s_account" }).get("s_account")));
        CommunityApplication.getInstance().setUserId(
                String.valueOf(getPreference("app_info",
                        new String[] { "s_userid" }).get("s_userid")));
        EMGroupManager.getInstance().loadAllGroups();
        EMChatManager.getInstance().loadAllConversations();
        replaceFragment(new RegisterThirdFrag(), true);
    }

    @Override
    public void onError(int localCode, String msg) {
        // Shows the chat login error text and closes progress, leaving the user on this form.
        sendMessage(null, msg, null, 94208);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    @Override
    public void onProgress(int progress, String status) {

    }
}
