// Stand-in for the Easemob chat SDK 2.x EMGroupManager (com.easemob.chat): carries applications to
// join a group, and their answers, between accounts on this device. Group data itself is kept by
// the app's server, which hears of each (see LocalChatStore).
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.exceptions.EaseMobException;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    /** The groups are already on the device; this only makes sure the store is loaded. */
    public void loadAllGroups() {
        LocalChatStore.get();
    }

    public EMGroup getGroup(String groupId) {
        return LocalChatStore.get().group(groupId);
    }

    /** The group's owner gets onApplicationReceived(groupId, name, me, reason). */
    public void applyJoinToGroup(String groupId, String reason) throws EaseMobException {
        EMChatManager.requireLogin();
        if (TextUtils.isEmpty(groupId)) {
            throw new EaseMobException("no group id");
        }
        LocalChatStore.get().applyToGroup(groupId, reason);
    }

    /** user joins the group (the app's server makes the member) and gets onApplicationAccept(groupId, name, me). */
    public void acceptApplication(String user, String groupId) throws EaseMobException {
        EMChatManager.requireLogin();
        LocalChatStore.get().answerApplication(user, groupId, true, null);
    }

    /** user gets onApplicationDeclined(groupId, name, me, reason). */
    public void declineApplication(String user, String groupId, String reason) throws EaseMobException {
        EMChatManager.requireLogin();
        LocalChatStore.get().answerApplication(user, groupId, false, reason);
    }

    public void addGroupChangeListener(GroupChangeListener listener) {
        LocalChatStore.get().addGroupChangeListener(listener);
    }

    public void removeGroupChangeListener(GroupChangeListener listener) {
        LocalChatStore.get().removeGroupChangeListener(listener);
    }
}
