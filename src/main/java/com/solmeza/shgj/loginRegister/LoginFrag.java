/*
 * Drives sign-in in two stages: a server login with the account and password, then a chat-service
 * login through HxManager. Each stage that succeeds sets its own flag. Only when both are set does
 * it copy the account and user id into the application object, load groups and conversations, and
 * open the main activity. Accounts without a nickname or photo go to the profile step instead. A
 * chat error -1005 sends a reset request, and the reset response (tag 1) replays the server login.
 * Credentials saved on an earlier login tap prefill the form.
 */
package com.solmeza.shgj.loginRegister;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.solmeza.shgj.CommunityApplication;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.main.MainActivity;

import java.util.Map;

public class LoginFrag extends BaseNetFragment implements View.OnClickListener,
        EMCallBack {

    private EditText etAccount;
    private EditText etPassword;

    private boolean isLogin;// 是否服务器登录成功
    private boolean isHXLogin;// 是否环信登录成功

    @Override
    public void initEvent(Bundle savedInstanceState) {
        // The "login_size" config value is expected as "width,height"; for example "600,400" sizes
        // the image 600 by 400.
        String imgSize = CameraUtils.getConfigString(getActivity(),
                "login_size");
        String[] sizes = imgSize.split(",");
        mCompatible.setWidthAndHeight(R.id.iv_img, Integer.parseInt(sizes[0]),
                Integer.parseInt(sizes[1]));

        mCompatible.setHeights(new int[] { R.id.v_temp, R.id.v_temp1 },
                new int[] { 240, 100 });
        ViewHelper.setHeights(new View[] { etPassword, etAccount,
                findViewById(R.id.btn_login) }, new int[] { 135, 135, 135 });
        compatTextSize(new TextView[] { etAccount, etPassword });
        compatTextSize(new int[] { R.id.btn_login });
        setOnClick(this, new int[] { R.id.btn_login, R.id.tv_register,
                R.id.tv_forget_password });
        // Reads back the credentials that onClick saved on the last login tap.
        Map<String, Object> user = getPreference("user_info",
                new String[] { "s_password", "s_account", "b_save_pwd" });
        etAccount.setText(user.get("s_account").toString());
        etPassword.setText(user.get("s_password").toString());
    }

    @Override
    public int setContentView() {
        return R.layout.lay_login;
    }

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void initView() {
        etAccount = (EditText) findViewById(R.id.et_account);
        etPassword = (EditText) findViewById(R.id.et_password);
    }

    @Override
    public void onConnComplete(String json, int method, Object[] parms) {
        // Tag 1 is used only by the reset request in onError. Its response replays the server
        // login with the current field values under tag 0.
        if (method == 1) {
            openUrl(Globals.Session.sessionId + "/user/auth/login",
                    0,
                    new ParamMap(new String[] { "mobile", "password" },
                            new String[] { etAccount.getText().toString(),
                                    etPassword.getText().toString() }));
        } else {
            // Marks server success before the chat login starts, so startMainAct sees it when
            // onSuccess arrives.
            isLogin = true;
            Map<String, Object> user = JsonUtils.parseMapWithKeys(json,
                    new String[] { "sess_id", "userid", "user_photo",
                            "nickname" });
            editPreference("app_info",
                    new String[] { "s_sess_id", "s_userid" },
                    new Object[] { user.get("sess_id"), user.get("userid") });
            // With an incomplete profile, progress is closed here, because isDismissProgress
            // returns false. The chat login runs with a null callback, so its result does not
            // drive navigation, and the user goes to RegisterThirdFrag.
            if (isEmpty(user.get("nickname"))
                    || isEmpty(user.get("user_photo"))) {
                dismissProgress();
                HxManager.getInstance().login(etAccount.getText().toString(), null);
                replaceFragment(new RegisterThirdFrag(), true);
            } else {
                // Complete profile: stores nickname and photo, then logs into chat with this
                // fragment as callback, so onSuccess or onError continues the flow.
                editPreference("user_info",
                        new String[] { "s_nickname", "s_photo" },
                        new Object[] { user.get("nickname"),
                                user.get("user_photo") });
                // 登录环信账户
                HxManager.getInstance().login(etAccount.getText().toString(), this);
            }
        }
    }

    @Override
    public void onConnError(String json, int method, Object[] param) {
        // Progress is never dismissed automatically (isDismissProgress is false), so a failed
        // request must close it here.
        dismissProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_login:
            // Captured once; the same text is checked, saved and sent.
            String account = etAccount.getText().toString();
            if (isEmpty(etAccount.getText())) {
                sendMessage(null, getString(R.string.text_please_input_account),
                        null, 94208);
                break;
            }
            if (isEmpty(etPassword.getText())) {
                sendMessage(null, getString(R.string.text_please_input_pwd),
                        null, 94208);
                break;
            }
            // Credentials are saved before the request is sent, so they persist even if the login
            // fails.
            editPreference("user_info", new String[] { "s_password", "s_account" },
                    new Object[] { etPassword.getText().toString(),
                            etAccount.getText().toString() });
            openUrl(
                    Globals.Session.sessionId + "/user/auth/login",
                    0,
                    new ParamMap(new String[] { "mobile", "password" },
                            new String[] { account,
                                    etPassword.getText().toString() }));
            break;
        case R.id.tv_register:
            replaceFragment(new RegisterFirstFrag(), true);
            break;
        case R.id.tv_forget_password:
            replaceFragment(new ForgetPwdFrag(), true);
            break;
        }
    }

    @Override
    public boolean isShowProgress(int flag) {
        return true;
    }

    @Override
    public boolean isDismissProgress(int flag) {
        // Keeps the progress dialog open across the chained chat login; each ending path dismisses
        // it explicitly.
        return false;
    }

    @Override
    public void onSuccess() {// 环信登录成功
        // The chat callback can arrive after the fragment has been detached, so it acts only while
        // attached.
        if (isFragAttach()) {
            isHXLogin = true;
            startMainAct();
        }
    }

    @Override
    public void onError(int code, String message) {
        // On -1005 the server flag is cleared and a reset is requested under tag 1. onConnComplete
        // then logs in again, sets isLogin and retries the chat login.
        if (code == -1005) {// 环信登录失败时重置环信账号
            isLogin = false;
            openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/resetHuanxin",
                    new ParamMap(new String[] { "sess_id" },
                            new String[] { getSessId() }), 1);
        } else if (isFragAttach()) {
            final String msg = message;
            // Chat callbacks may arrive off the main thread, so dialog and message work is posted
            // to the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissProgress();
                    sendMessage(null, msg, null, 94208);
                }
            });
        }
    }

    @Override
    public void onProgress(int progress, String status) {
    }

    private void startMainAct() {
        // Both flags are required: onConnComplete sets isLogin before the chat login begins, and
        // onSuccess sets isHXLogin.
        if (isLogin && isHXLogin) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissProgress();
                }
            });
            // String.valueOf turns a missing preference into the text "null" instead of throwing.
            CommunityApplication.getInstance().setAccount(
                    String.valueOf(getPreference("user_info",
                            new String[] { "s_account" }).get("s_account")));
            CommunityApplication.getInstance().setUserId(
                    String.valueOf(getPreference("app_info",
                            new String[] { "s_userid" }).get("s_userid")));
            // Groups and conversations are loaded before the main activity opens.
            EMGroupManager.getInstance().loadAllGroups();
            EMChatManager.getInstance().loadAllConversations();
            startActivity(MainActivity.class, null, null, true);
        }
    }
}
