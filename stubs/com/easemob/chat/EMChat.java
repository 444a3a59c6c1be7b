// Stand-in for the Easemob chat SDK 2.x EMChat (com.easemob.chat): SDK set-up and login state. The
// chat data lives on this device (see LocalChatStore); init only gives it the application context
// when it cannot find the running application by itself.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();
    static volatile Context appContext;

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** True from a login until the logout, also across restarts. */
    public boolean isLoggedIn() {
        return LocalChatStore.get().currentUser() != null;
    }
}
