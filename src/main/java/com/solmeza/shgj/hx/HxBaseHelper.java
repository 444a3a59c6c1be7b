/*
 * Base for chat configuration holders. It keeps the application context, or the given context if
 * that is null, and leaves three settings to subclasses.
 */
package com.solmeza.shgj.hx;

import android.content.Context;

/**
 * 聊天层的配置（model）基类，由 HxManager 持有
 */
public abstract class HxBaseHelper {
    /**
     * Application 的 Context
     */
    protected Context appContext;

    public HxBaseHelper(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 应用的包名，通知栏点击时启动该应用
     */
    public abstract String getAppPackageName();

    /**
     * 登录时是否同步联系人
     */
    public abstract boolean isSyncContactsOnLogin();

    /**
     * 是否使用服务器的离线消息
     */
    public abstract boolean useServerOfflineMessages();
}
