// Part of the stand-in for the Easemob chat SDK 2.x (com.easemob.chat); not an SDK class. The
// stand-in keeps all chat data on this device, for every account that has used it: the logged-in
// account, each account's conversations, events waiting for an account (friend invites and
// answers, group applications and answers), and the names of groups. It is held in memory and
// written after each change to <app files dir>/emchat_store.json, so it survives restarts.
// A message sent to an account is stored, unread, in that account's conversation with the sender
// (or with the group); events for an account reach the listeners when it is the logged-in one.
// Groups are the app's server's: as the chat service's server callback does, the store tells that
// server (/hx/callback at the app's base_url setting) of accepted friend invites and of group
// events, and its answer gives the group's name, owner and members. A group application goes to
// the owner; a group message to every member. Listener and callback calls are posted to the main
// looper; sendMessage calls its callback on the calling thread.
package com.easemob.chat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every account's chat data in one object whose lock, the store itself, also guards each
 * EMConversation's message list, and writes the whole store to disk after each change. Listener
 * and callback calls leave the lock and run later on the main looper, so a listener sees an event
 * only after the change that caused it has been saved.
 */
final class LocalChatStore {
    static final int ERROR_INVALID_USER = -1005;
    static final int ERROR_NOT_LOGGED_IN = -1001;
    static final int ERROR_INVALID_CONTENT = -2001;
    static final int ERROR_SERVER = -1;

    private static LocalChatStore instance;

    private final Context context;
    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String currentUser;
    /** account -> peer id -> conversation */
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
    /** account -> events waiting for it */
    private final Map<String, List<JSONObject>> pending = new HashMap<>();
    private final Map<String, EMGroup> groups = new HashMap<>();

    private final Map<EMEventListener, Set<EMNotifierEvent.Event>> eventListeners = new LinkedHashMap<>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<GroupChangeListener> groupListeners = new CopyOnWriteArrayList<>();
    private EMContactListener contactListener;

    /** The store of the running application (a new application, e.g. a new test, gets its own). */
    static synchronized LocalChatStore get() {
        Context context = applicationContext();
        if (instance == null || instance.context != context) {
            instance = new LocalChatStore(context);
        }
        return instance;
    }

    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (Exception e) {
            // not in an app process: use the context given to EMChat.init
        }
        if (EMChat.appContext == null) {
            throw new IllegalStateException("call EMChat.getInstance().init(context) first");
        }
        return EMChat.appContext;
    }

    private LocalChatStore(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), "emchat_store.json");
        load();
    }

    // ---- accounts

    synchronized String currentUser() {
        return currentUser;
    }

    void login(final String user, final EMCallBack callback) {
        if (TextUtils.isEmpty(user)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(ERROR_INVALID_USER, "invalid user name");
                    }
                }
            });
            return;
        }
        synchronized (this) {
            currentUser = user;
            conversationsOf(user);
            save();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
                deliverPending();
            }
        });
    }

    void logout(final EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
            save();
        }
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    // ---- conversations

    private Map<String, EMConversation> conversationsOf(String account) {
        Map<String, EMConversation> map = conversations.get(account);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(account, map);
        }
        return map;
    }

    private EMConversation conversation(String account, String peer, EMConversation.EMConversationType type) {
        Map<String, EMConversation> map = conversationsOf(account);
        EMConversation conversation = map.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer, type);
            map.put(peer, conversation);
        }
        return conversation;
    }

    synchronized EMConversation conversation(String peer, EMConversation.EMConversationType type) {
        if (currentUser == null) {
            return new EMConversation(peer, type);
        }
        return conversation(currentUser, peer, type);
    }

    synchronized Hashtable<String, EMConversation> allConversations() {
        Hashtable<String, EMConversation> all = new Hashtable<>();
        if (currentUser != null) {
            all.putAll(conversationsOf(currentUser));
        }
        return all;
    }

    /** Holds only the latest page of each conversation in memory, as after a fresh load. */
    synchronized void reloadConversations() {
        if (currentUser != null) {
            for (EMConversation conversation : conversationsOf(currentUser).values()) {
                conversation.loadedFrom = Math.max(0, conversation.messages.size() - EMConversation.PAGE);
            }
        }
    }

    synchronized boolean deleteConversation(String peer) {
        if (currentUser == null || conversationsOf(currentUser).remove(peer) == null) {
            return false;
        }
        save();
        return true;
    }

    synchronized boolean clearConversation(String peer) {
        EMConversation conversation = currentUser == null ? null : conversationsOf(currentUser).get(peer);
        if (conversation == null) {
            return false;
        }
        conversation.messages.clear();
        conversation.loadedFrom = 0;
        save();
        return true;
    }

    private static EMConversation.EMConversationType typeOf(EMMessage message) {
        return message.chatType == EMMessage.ChatType.Chat ? EMConversation.EMConversationType.Chat
                : EMConversation.EMConversationType.GroupChat;
    }

    /** The peer id of a message's conversation, seen from the account that holds it. */
    private static String peerOf(EMMessage message) {
        if (message.chatType != EMMessage.ChatType.Chat || message.direct == EMMessage.Direct.SEND) {
            return message.to;
        }
        return message.from;
    }

    synchronized void importMessage(EMMessage message, boolean unread) {
        if (currentUser == null) {
            return;
        }
        EMConversation conversation = conversation(currentUser, peerOf(message), typeOf(message));
        message.unread = unread && message.direct == EMMessage.Direct.RECEIVE;
        if (conversation.indexOf(message.msgId) < 0) {
            conversation.messages.add(message);
        }
        save();
    }

    // ---- sending

    /** Stores the message with the sender and each receiver, then reports the result. */
    void send(EMMessage message, EMCallBack callback) {
        int error = 0;
        String reason = null;
        List<EMMessage> arrived = new ArrayList<>();
        synchronized (this) {
            message.status = EMMessage.Status.INPROGRESS;
            File stored = null;
            if (currentUser == null) {
                error = ERROR_NOT_LOGGED_IN;
                reason = "not logged in";
            } else if (TextUtils.isEmpty(message.to) || message.body == null) {
                error = ERROR_INVALID_CONTENT;
                reason = "no receiver or no body";
            } else if (message.body instanceof FileMessageBody) {
                stored = upload((FileMessageBody) message.body, message.msgId);
                if (stored == null) {
                    error = ERROR_INVALID_CONTENT;
                    reason = "file not found: " + ((FileMessageBody) message.body).localUrl;
                } else {
                    ((FileMessageBody) message.body).remoteUrl = "file://" + stored.getAbsolutePath();
                }
            }
            List<String> receivers = null;
            if (error == 0) {
                if (message.from == null) {
                    message.from = currentUser;
                }
                try {
                    receivers = receiversOf(message);
                } catch (EaseMobException e) {
                    error = ERROR_SERVER;
                    reason = e.getMessage();
                }
            }
            if (error == 0) {
                EMConversation own = conversation(currentUser, peerOf(message), typeOf(message));
                if (own.indexOf(message.msgId) < 0) {
                    own.messages.add(message);
                }
                try {
                    for (String receiver : receivers) {
                        EMMessage copy = message.receivedCopy();
                        if (stored != null) {
                            ((FileMessageBody) copy.body).localUrl = stored.getAbsolutePath();
                        }
                        EMConversation theirs = conversation(receiver, peerOf(copy), typeOf(copy));
                        if (theirs.indexOf(copy.msgId) < 0) {
                            theirs.messages.add(copy);
                            if (receiver.equals(currentUser)) {
                                arrived.add(copy);
                            }
                        }
                        message.isDelivered = true;
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                message.progress = 100;
                message.error = 0;
                message.status = EMMessage.Status.SUCCESS;
            } else {
                message.error = error;
                message.status = EMMessage.Status.FAIL;
            }
            save();
        }
        if (error != 0) {
            if (callback != null) {
                callback.onError(error, reason);
            }
            return;
        }
        if (callback != null) {
            if (message.body instanceof FileMessageBody) {
                // File messages get a single onProgress(100) after the local copy is made. The
                // real SDK reports upload progress in steps as it goes.
                callback.onProgress(100, null);
            }
            callback.onSuccess();
        }
        for (EMMessage copy : arrived) {
            fire(EMNotifierEvent.Event.EventNewMessage, copy);
        }
        // EventDeliveryAck fires as soon as the receiver's copy is stored, with no receiving
        // device involved. In the real SDK it comes when the receiver's client acknowledges the
        // message.
        if (message.chatType == EMMessage.ChatType.Chat && message.isDelivered) {
            fire(EMNotifierEvent.Event.EventDeliveryAck, message);
        }
    }

    /** The single-chat peer, or every member of the group as the app's server holds it, except the sender. */
    private List<String> receiversOf(EMMessage message) throws EaseMobException {
        if (message.chatType == EMMessage.ChatType.Chat) {
            return Arrays.asList(message.to);
        }
        JSONArray members = serverGroup("group_message", message.to, null).optJSONArray("members");
        List<String> receivers = new ArrayList<>();
        for (int i = 0; members != null && i < members.length(); i++) {
            receivers.add(members.optString(i));
        }
        receivers.remove(message.from);
        return receivers;
    }

    /** Copies a message's file into the store's file area; null when the file is missing. */
    private File upload(FileMessageBody body, String msgId) {
        File source = body.localUrl == null ? null : new File(body.localUrl);
        if (source == null || !source.isFile()) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "emchat_files");
        dir.mkdirs();
        File target = new File(dir, msgId + "_" + source.getName());
        if (target.isFile()) {
            return target;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (IOException e) {
            target.delete();
            return null;
        }
    }

    /** The sender of a single-chat message learns that the logged-in account has read it. */
    void ackRead(String from, String msgId) {
        EMMessage acked = null;
        synchronized (this) {
            Map<String, EMConversation> theirs = conversations.get(from);
            EMConversation conversation = theirs == null ? null : theirs.get(currentUser);
            int index = conversation == null ? -1 : conversation.indexOf(msgId);
            if (index >= 0 && conversation.messages.get(index).direct == EMMessage.Direct.SEND) {
                acked = conversation.messages.get(index);
                acked.isAcked = true;
                save();
            }
        }
        // Sender and reader share this one device, so listeners hear the read ack only when the
        // sender is itself the logged-in account. The real SDK sends the ack over the network to
        // the sender's own client.
        if (acked != null && from.equals(currentUser())) {
            fire(EMNotifierEvent.Event.EventReadAck, acked);
        }
    }

    // ---- groups

    /** The group record, made on first use. */
    synchronized EMGroup group(String groupId) {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            group = new EMGroup(groupId);
            groups.put(groupId, group);
        }
        return group;
    }

    /** Tells the app's server of a group event (mobile: the account it is about); gives the group as that server holds it, and keeps its name. */
    private JSONObject serverGroup(String event, String groupId, String mobile) throws EaseMobException {
        JSONObject data = callback("event", event, "from", currentUser, "groupid", groupId, "mobile", mobile);
        group(groupId).groupName = data.optString("group_name", null);
        save();
        return data;
    }

    synchronized void applyToGroup(String groupId, String reason) throws EaseMobException {
        String owner = serverGroup("group_applied", groupId, null).optString("owner");
        queue(owner, event("groupApplication", currentUser, groupId, group(groupId).getGroupName(), reason));
    }

    /** The app's server makes the member when accepted; the applicant hears the answer. */
    synchronized void answerApplication(String user, String groupId, boolean accepted, String reason) throws EaseMobException {
        serverGroup(accepted ? "group_accepted" : "group_declined", groupId, user);
        queue(user, event(accepted ? "groupAccepted" : "groupDeclined", currentUser, groupId, group(groupId).getGroupName(), reason));
    }

    // ---- the app's server

    /**
     * Posts an event to the app's server as the chat service's server callback does (name, value
     * pairs; null values are left out); gives the answer's data, a failure as EaseMobException.
     */
    JSONObject callback(String... fields) throws EaseMobException {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (fields[i + 1] != null) {
                    body.append(body.length() == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
            }
            String base = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("base_url");
            HttpURLConnection http = (HttpURLConnection) new URL(base + "/hx/callback").openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            JSONObject answer;
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
                answer = new JSONObject(in.useDelimiter("\\A").next());
            }
            if (answer.optInt("code") != 200) {
                throw new EaseMobException(answer.optString("message"));
            }
            JSONObject data = answer.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
            throw new EaseMobException("the app's server: " + e);
        }
    }

    // ---- events waiting for an account

    static JSONObject event(String kind, String from, String groupId, String groupName, String reason) {
        try {
            return new JSONObject().put("kind", kind).put("from", from).put("groupId", groupId)
                    .put("groupName", groupName).put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void queue(String account, JSONObject event) {
        List<JSONObject> list = pending.get(account);
        if (list == null) {
            list = new ArrayList<>();
            pending.put(account, list);
        }
        list.add(event);
        save();
        if (account.equals(currentUser)) {
            post(new Runnable() {
                @Override
                public void run() {
                    deliverPending();
                }
            });
        }
    }

    /** Hands the logged-in account's waiting events to the listeners there are for them. */
    void deliverPending() {
        List<JSONObject> due = new ArrayList<>();
        EMContactListener contacts;
        synchronized (this) {
            List<JSONObject> list = currentUser == null ? null : pending.get(currentUser);
            contacts = contactListener;
            if (list == null) {
                return;
            }
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                JSONObject event = it.next();
                boolean forContacts = event.optString("kind").startsWith("contact");
                if (forContacts ? contacts != null : !groupListeners.isEmpty()) {
                    due.add(event);
                    it.remove();
                }
            }
            if (!due.isEmpty()) {
                save();
            }
        }
        for (JSONObject event : due) {
            String from = event.optString("from");
            String groupId = event.optString("groupId");
            String groupName = event.optString("groupName");
            String reason = event.optString("reason");
            switch (event.optString("kind")) {
                case "contactInvited":
                    contacts.onContactInvited(from, reason);
                    break;
                case "contactAgreed":
                    contacts.onContactAgreed(from);
                    break;
                case "contactRefused":
                    contacts.onContactRefused(from);
                    break;
                case "groupApplication":
                    for (GroupChangeListener listener : groupListeners) {
                        listener.onApplicationReceived(groupId, groupName, from, reason);
                    }
                    break;
                case "groupAccepted":
                    for (GroupChangeListener listener : groupListeners) {
                        listener.onApplicationAccept(groupId, groupName, from);
                    }
                    break;
                case "groupDeclined":
                    for (GroupChangeListener listener : groupListeners) {
                        listener.onApplicationDeclined(groupId, groupName, from, reason);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ---- listeners

    synchronized void setContactListener(EMContactListener listener) {
        contactListener = listener;
        postDelivery();
    }

    void addGroupChangeListener(GroupChangeListener listener) {
        if (!groupListeners.contains(listener)) {
            groupListeners.add(listener);
        }
        postDelivery();
    }

    void removeGroupChangeListener(GroupChangeListener listener) {
        groupListeners.remove(listener);
    }

    private void postDelivery() {
        post(new Runnable() {
            @Override
            public void run() {
                deliverPending();
            }
        });
    }

    synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        eventListeners.put(listener, events == null ? null : new HashSet<>(Arrays.asList(events)));
    }

    synchronized void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    void addConnectionListener(final EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
        if (currentUser() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
        }
    }

    void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Tells the event listeners that want this event (all events when registered without a filter). */
    void fire(final EMNotifierEvent.Event event, Object data) {
        final EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
        post(new Runnable() {
            @Override
            public void run() {
                Map<EMEventListener, Set<EMNotifierEvent.Event>> listeners;
                synchronized (LocalChatStore.this) {
                    listeners = new LinkedHashMap<>(eventListeners);
                }
                for (Map.Entry<EMEventListener, Set<EMNotifierEvent.Event>> entry : listeners.entrySet()) {
                    if (entry.getValue() == null || entry.getValue().contains(event)) {
                        entry.getKey().onEvent(notifierEvent);
                    }
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    // ---- persistence

    synchronized void save() {
        try {
            JSONObject accounts = new JSONObject();
            Set<String> names = new HashSet<>(conversations.keySet());
            names.addAll(pending.keySet());
            for (String account : names) {
                JSONArray list = new JSONArray();
                Map<String, EMConversation> map = conversations.get(account);
                for (EMConversation conversation : map == null ? new ArrayList<EMConversation>() : map.values()) {
                    JSONArray messages = new JSONArray();
                    for (EMMessage message : conversation.messages) {
                        messages.put(message.toJson());
                    }
                    list.put(new JSONObject().put("peer", conversation.getUserName())
                            .put("type", conversation.getType().name()).put("messages", messages));
                }
                List<JSONObject> events = pending.get(account);
                accounts.put(account, new JSONObject().put("conversations", list)
                        .put("pending", new JSONArray(events == null ? new ArrayList<JSONObject>() : events)));
            }
            JSONObject groupsJson = new JSONObject();
            for (EMGroup group : groups.values()) {
                groupsJson.put(group.getGroupId(), new JSONObject().put("name", group.groupName));
            }
            JSONObject root = new JSONObject().put("current", currentUser).put("accounts", accounts).put("groups", groupsJson);
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(root.toString().getBytes("UTF-8"));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("cannot save the chat store", e);
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
            currentUser = root.optString("current", null);
            JSONObject accounts = root.optJSONObject("accounts");
            for (Iterator<String> it = accounts == null ? new ArrayList<String>().iterator() : accounts.keys(); it.hasNext(); ) {
                String account = it.next();
                JSONObject data = accounts.getJSONObject(account);
                JSONArray list = data.optJSONArray("conversations");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    EMConversation conversation = conversation(account, c.getString("peer"),
                            EMConversation.EMConversationType.valueOf(c.getString("type")));
                    JSONArray messages = c.getJSONArray("messages");
                    for (int j = 0; j < messages.length(); j++) {
                        conversation.messages.add(EMMessage.fromJson(messages.getJSONObject(j)));
                    }
                    conversation.loadedFrom = Math.max(0, conversation.messages.size() - EMConversation.PAGE);
                }
                JSONArray events = data.optJSONArray("pending");
                List<JSONObject> waiting = new ArrayList<>();
                for (int i = 0; events != null && i < events.length(); i++) {
                    waiting.add(events.getJSONObject(i));
                }
                pending.put(account, waiting);
            }
            JSONObject groupsJson = root.optJSONObject("groups");
            for (Iterator<String> it = groupsJson == null ? new ArrayList<String>().iterator() : groupsJson.keys(); it.hasNext(); ) {
                String groupId = it.next();
                group(groupId).groupName = groupsJson.getJSONObject(groupId).optString("name", null);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("cannot read the chat store " + file, e);
        }
    }
}
