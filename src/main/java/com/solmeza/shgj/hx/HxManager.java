/*
 * Holds the chat layer's shared state: the SDK setup and listeners made in the constructor, the
 * in-memory contact map and the notifier. The contact map loads lazily from HxConfig, is dropped
 * on login and logout, and is read and replaced under the instance lock. The same lock guards the
 * unread counts that saveInvite raises. All SDK invitation callbacks go through saveInvite.
 */
package com.solmeza.shgj.hx;

import android.content.Context;

import com.bellebex.ultimatefram.app.AppContext;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.GroupChangeListener;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.db.ContactDao;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.hx.domain.InviteMessage;
import com.solmeza.shgj.hx.domain.InviteMessage.InviteMessageStatus;
import com.solmeza.shgj.neighbor.friends.NewFriendsFrag;

import java.util.Map;

/**
 * 环信聊天层的入口（单例，实例为 ChatSessionManager），以 HxConfig 为配置
 * <p>
 * 创建时初始化聊天SDK，并注册：
 * <ul>
 * <li>好友和群的监听：收到的邀请/申请及其答复写入 InviteMessageDao，"新的朋友"/"群通知"的未读数加一，
 * 并刷新打开着的 NewFriendsFrag；</li>
 * <li>新消息的监听：没有页面在前台接收时交给通知栏。</li>
 * </ul>
 * Context 取自 Application（AppContext），换了 Application 时重新创建
 */
public abstract class HxManager {
    /**
     * 占位联系人："新的朋友"和"群通知"，未读数为尚未查看的好友邀请/群通知
     */
    private static final String ITEM_NEW_FRIENDS = "item_new_friends";
    private static final String ITEM_GROUPS = "item_groups";

    private static HxManager instance;

    protected final Context appContext;
    private final HxConfig model;
    private final Notifier notifier;
    private Map<String, ContactUser> contactList;

    public static synchronized HxManager getInstance() {
        Context context = AppContext.getContext();
        // Contexts are compared by reference. A different context object builds a new manager,
        // which runs the SDK init and listener registration again.
        if (instance == null || instance.appContext != context) {
            instance = new ChatSessionManager(context);
        }
        return instance;
    }

    protected HxManager(Context context) {
        appContext = context;
        EMChat.getInstance().init(context);
        model = new HxConfig(context);
        notifier = new Notifier(context, model);
        EMContactManager.getInstance().setContactListener(new ContactListener());
        EMGroupManager.getInstance().addGroupChangeListener(new GroupListener());
        // Only new-message events are subscribed, matching the check in BackgroundMessageListener.
        EMChatManager.getInstance().registerEventListener(new BackgroundMessageListener(),
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    /**
     * 是否有页面在前台接收聊天事件
     */
    public abstract boolean hasForegroundActivities();

    public Notifier getNotifier() {
        return notifier;
    }

    /**
     * 聊天账号是否已登录（退出前一直保持，重启后也是）
     */
    public boolean isLoggedIn() {
        return EMChat.getInstance().isLoggedIn();
    }

    /**
     * 登录聊天账号（账号为用户的手机号），回调可能不在UI线程
     */
    public void login(String user, final EMCallBack callback) {
        // 聊天账号由应用的服务端注册，服务端没有把密码交给客户端，这里以账号作密码
        EMChatManager.getInstance().login(user, user, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Locked because getContactList and setContactList use the same monitor, and this
                // callback may arrive on another thread.
                synchronized (HxManager.this) {
                    // 联系人按账号存储，换了账号要重新读取
                    contactList = null;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }

    /**
     * 退出聊天账号：清除通知，关闭该账号的数据库
     */
    public void logout(EMCallBack callback) {
        // Local state is cleared before the SDK logout is requested. The callback is passed to the
        // SDK unchanged.
        notifier.reset();
        model.logout();
        synchronized (this) {
            contactList = null;
        }
        EMChatManager.getInstance().logout(callback);
    }

    /**
     * 内存中的联系人（首次从数据库读取），总含"新的朋友"和"群通知"两个占位联系人
     */
    public synchronized Map<String, ContactUser> getContactList() {
        // The map is null after construction, login or logout, so the next call reloads it from
        // the model.
        if (contactList == null) {
            contactList = model.getContacts();
        }
        // Seeding runs on every call, so both placeholders reappear even if a caller removed them.
        // A newly seeded one is also saved to ContactDao.
        seedContact(ITEM_NEW_FRIENDS, R.string.text_new_friends);
        seedContact(ITEM_GROUPS, R.string.text_group_notify);
        return contactList;
    }

    /**
     * contacts must be non-null and mutable, because placeholders may be put into it. Example with
     * 3 unread held in memory: a new map lacking the item receives the old object; a new item with
     * 0 unread gets 3; a new item with 2 keeps 2. When no map is loaded yet, nothing is carried
     * over.
     */
    public synchronized void setContactList(Map<String, ContactUser> contacts) {
        // 占位联系人的未读数只在内存中，换列表时保留
        for (String item : new String[]{ITEM_NEW_FRIENDS, ITEM_GROUPS}) {
            ContactUser old = contactList == null ? null : contactList.get(item);
            if (old != null && contacts.get(item) == null) {
                contacts.put(item, old);
            } else if (old != null && contacts.get(item).getUnreadMsgCount() == 0) {
                contacts.get(item).setUnreadMsgCount(old.getUnreadMsgCount());
            }
        }
        contactList = contacts;
    }

    private void seedContact(String username, int nickRes) {
        // Requires contactList to be loaded, which getContactList ensures before calling.
        if (!contactList.containsKey(username)) {
            ContactUser user = new ContactUser();
            user.setUsername(username);
            user.setNick(appContext.getString(nickRes));
            contactList.put(username, user);
            new ContactDao(appContext).saveContact(user);
        }
    }

    /**
     * 记下收到的邀请/申请或其答复：同一个人（同一个群）只留最新的一条，未读数加一，刷新新朋友/群通知页
     *
     * @param groupId 为空表示好友邀请
     */
    private void saveInvite(String from, String groupId, String groupName, String reason, InviteMessageStatus status) {
        InviteMessageDao dao = new InviteMessageDao(appContext);
        // The delete runs before the save, so it cannot remove the record written below.
        dao.deleteMessage(from, groupId);
        InviteMessage message = new InviteMessage();
        message.setFrom(from);
        message.setGroupId(groupId);
        message.setGroupName(groupName);
        message.setReason(reason);
        message.setTime(System.currentTimeMillis());
        message.setStatus(status);
        dao.saveMessage(message);
        synchronized (this) {
            // getContactList has just seeded both placeholders, so item is not null. The nested
            // lock on this is reentrant with getContactList's own.
            ContactUser item = getContactList().get(groupId == null ? ITEM_NEW_FRIENDS : ITEM_GROUPS);
            item.setUnreadMsgCount(item.getUnreadMsgCount() + 1);
        }
        // The page is refreshed only when NewFriendsFrag currently holds an instance.
        NewFriendsFrag page = NewFriendsFrag.mInstance;
        if (page != null) {
            page.openUrl();
        }
    }

    private class ContactListener implements EMContactListener {
        @Override
        public void onContactInvited(String username, String reason) {
            // Friend events pass a null groupId and so count toward the new-friends item. The
            // group events below count toward the group-notify item.
            saveInvite(username, null, null, reason, InviteMessageStatus.BEINVITEED);
        }

        @Override
        public void onContactAgreed(String username) {
            saveInvite(username, null, null, null, InviteMessageStatus.BEAGREED);
        }

        @Override
        public void onContactRefused(String username) {
            saveInvite(username, null, null, null, InviteMessageStatus.BEREFUSED);
        }
    }

    private class GroupListener implements GroupChangeListener {
        @Override
        public void onApplicationReceived(String groupId, String groupName, String applicant, String reason) {
            saveInvite(applicant, groupId, groupName, reason, InviteMessageStatus.BEAPPLYED);
        }

        @Override
        public void onApplicationAccept(String groupId, String groupName, String accepter) {
            saveInvite(accepter, groupId, groupName, null, InviteMessageStatus.BEAGREED);
        }

        @Override
        public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
            saveInvite(decliner, groupId, groupName, reason, InviteMessageStatus.BEREFUSED);
        }
    }

    /**
     * 页面在前台时由页面自己处理新消息（SocialFrag、ChatFrag），否则显示通知
     */
    private class BackgroundMessageListener implements EMEventListener {
        @Override
        public void onEvent(EMNotifierEvent event) {
            // hasForegroundActivities reads the pages registered with ChatSessionManager. With
            // none registered, the message goes to the notifier.
            if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage && !hasForegroundActivities()) {
                notifier.handleBackground((EMMessage) event.getData());
            }
        }
    }
}
