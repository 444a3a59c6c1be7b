// Stand-in for the Easemob chat SDK 2.x EMContactManager (com.easemob.chat). The friend list itself
// is kept by the app's server; this only carries invites between accounts on this device.
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.exceptions.EaseMobException;

public class EMContactManager {
    private static final EMContactManager INSTANCE = new EMContactManager();

    public static EMContactManager getInstance() {
        return INSTANCE;
    }

    /** Invites user to be a friend: user's contact listener gets onContactInvited(me, reason). */
    public void addContact(String user, String reason) throws EaseMobException {
        String me = EMChatManager.requireLogin();
        if (TextUtils.isEmpty(user) || user.equals(me)) {
            throw new EaseMobException("cannot invite " + user);
        }
        LocalChatStore.get().queue(user, LocalChatStore.event("contactInvited", me, null, null, reason));
    }

    public void setContactListener(EMContactListener listener) {
        LocalChatStore.get().setContactListener(listener);
    }
}
