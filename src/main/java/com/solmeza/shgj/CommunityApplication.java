/*
 * Sets up the process when the app starts. It records itself as the shared instance, stores a
 * configured string in the session globals, registers the login activity and fragment classes,
 * creates the chat manager and registers for push. The contact and logout methods only pass
 * through to the HxManager singleton.
 */
package com.solmeza.shgj;

import com.bellebex.ultimatefram.app.AppContext;
import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.ui.ClassRegistry;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.easemob.EMCallBack;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.loginRegister.LoginFrag;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.util.Map;

/**
 * 应用的Application：服务器地址、重新登录的页面、聊天和推送的初始化
 */
public class CommunityApplication extends AppContext {

    /**
     * Assigned in onCreate, so getInstance returns null before then.
     */
    private static CommunityApplication instance;

    /**
     * 当前登录的账号（手机号）和用户id
     */
    private String account;
    private String userId;

    public static CommunityApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 服务器地址取自清单的 base_url
        Globals.Session.sessionId = CameraUtils.getConfigString(this, "base_url");
        // 会话过期(201)回到登录页，600 打开登录页面
        ClassRegistry.setSingleClass(LoginActivity.class);
        ClassRegistry.setEntryClass(LoginFrag.class);
        // Getting the instance builds the manager, which initialises the chat SDK and registers
        // the contact, group and new-message listeners. The returned value is not kept.
        HxManager.getInstance();
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                // Stores the push registration result under key s_xg_token in the xg_info
                // preferences.
                PrefsHelper.putValues("xg_info", new String[]{"s_xg_token"}, new Object[]{data});
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
            }
        });
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, ContactUser> getContactList() {
        // Each call goes through HxManager.getInstance, which rebuilds the manager if AppContext
        // now returns a different context.
        return HxManager.getInstance().getContactList();
    }

    public void setContactList(Map<String, ContactUser> contacts) {
        HxManager.getInstance().setContactList(contacts);
    }

    /**
     * 退出聊天账号
     */
    public void logout(EMCallBack callback) {
        HxManager.getInstance().logout(callback);
    }
}
