/*
 * Implements HxManager's foreground check with a list of pages: register ignores null and
 * duplicates and puts the newest first, and all three methods lock this instance. The constructor
 * is package-private, so instances come from HxManager.
 */
package com.solmeza.shgj.hx;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天会话管理：HxManager 的唯一实例，记录正在前台接收聊天事件的页面
 * <p>
 * 页面在 onResume 时 register、onStop 时 unregister；没有登记的页面时（应用在后台），
 * 新消息由 HxManager 交给通知栏
 */
public class ChatSessionManager extends HxManager {
    private final List<Activity> activities = new ArrayList<Activity>();

    ChatSessionManager(Context context) {
        super(context);
    }

    public synchronized void register(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(0, activity);
        }
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public synchronized boolean hasForegroundActivities() {
        return !activities.isEmpty();
    }
}
