// Stand-in for the Easemob chat SDK 2.x EMChatManager (com.easemob.chat): accounts, conversations,
// messages and chat events, all kept on this device (see LocalChatStore). Any non-empty user name
// logs in (the password is not checked: accounts are made by the app's server); it stays logged in
// until logout. Login and logout answer on the main looper.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.util.Hashtable;

public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public void login(String userName, String password, EMCallBack callback) {
        LocalChatStore.get().login(userName, callback);
    }

    public void logout(EMCallBack callback) {
        LocalChatStore.get().logout(callback);
    }

    /** The logged-in account, or null. */
    public String getCurrentUser() {
        return LocalChatStore.get().currentUser();
    }

    public void loadAllConversations() {
        LocalChatStore.get().reloadConversations();
    }

    /** The logged-in account's conversation with a user or group; made empty if there is none. */
    public EMConversation getConversationByType(String peer, EMConversation.EMConversationType type) {
        return LocalChatStore.get().conversation(peer, type);
    }

    /** The logged-in account's conversations by peer id (a copy). */
    public Hashtable<String, EMConversation> getAllConversations() {
        return LocalChatStore.get().allConversations();
    }

    public boolean deleteConversation(String peer) {
        return LocalChatStore.get().deleteConversation(peer);
    }

    public boolean clearConversation(String peer) {
        return LocalChatStore.get().clearConversation(peer);
    }

    /**
     * Stores the message with the sender and delivers it to the receiver's (or each known group
     * member's) conversation; the status goes INPROGRESS then SUCCESS, or FAIL with getError().
     * The callback runs on the calling thread.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        LocalChatStore.get().send(message, callback);
    }

    /** Stores a message in the logged-in account's conversation it belongs to. */
    public void importMessage(EMMessage message, boolean unread) {
        LocalChatStore.get().importMessage(message, unread);
    }

    /** Tells the sender of a single-chat message that the logged-in account has read it. */
    public void ackMessageRead(String from, String msgId) throws EaseMobException {
        requireLogin();
        LocalChatStore.get().ackRead(from, msgId);
    }

    /** Accepts a friend invite from user: the app's server makes the friends, user's contact listener gets onContactAgreed. */
    public void acceptInvitation(String user) throws EaseMobException {
        String me = requireLogin();
        LocalChatStore.get().callback("event", "contact_agreed", "from", me, "mobile", user);
        LocalChatStore.get().queue(user, LocalChatStore.event("contactAgreed", me, null, null, null));
    }

    /** Refuses a friend invite from user: user's contact listener gets onContactRefused. */
    public void refuseInvitation(String user) throws EaseMobException {
        LocalChatStore.get().queue(user, LocalChatStore.event("contactRefused", requireLogin(), null, null, null));
    }

    /** events: the events wanted, or null for all. */
    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        LocalChatStore.get().registerEventListener(listener, events);
    }

    public void unregisterEventListener(EMEventListener listener) {
        LocalChatStore.get().unregisterEventListener(listener);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        LocalChatStore.get().addConnectionListener(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        LocalChatStore.get().removeConnectionListener(listener);
    }

    static String requireLogin() throws EaseMobException {
        String user = LocalChatStore.get().currentUser();
        if (user == null) {
            throw new EaseMobException("not logged in");
        }
        return user;
    }
}
