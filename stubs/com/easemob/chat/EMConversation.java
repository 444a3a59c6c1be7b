// Stand-in for the Easemob chat SDK 2.x EMConversation (com.easemob.chat): the messages the
// logged-in account has exchanged with one peer (a user name, or a group id), in time order.
// All of them are stored; the ones "in memory" (getAllMessages) are the latest page at load time
// plus any added since, and loadMore*FromDB brings older ones in, as the real SDK pages its database.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMConversation {
    public enum EMConversationType {
        Chat, GroupChat
    }

    /** Messages held in memory after loading a stored conversation. */
    static final int PAGE = 20;

    private final String peer;
    private final EMConversationType type;
    final List<EMMessage> messages = new ArrayList<>();
    /** Index of the first message held in memory. */
    int loadedFrom;

    EMConversation(String peer, EMConversationType type) {
        this.peer = peer;
        this.type = type;
    }

    public String getUserName() {
        return peer;
    }

    public EMConversationType getType() {
        return type;
    }

    public List<EMMessage> getAllMessages() {
        synchronized (LocalChatStore.get()) {
            return new ArrayList<>(messages.subList(loadedFrom, messages.size()));
        }
    }

    /** All stored messages. */
    public int getAllMsgCount() {
        synchronized (LocalChatStore.get()) {
            return messages.size();
        }
    }

    /** Messages held in memory. */
    public int getMsgCount() {
        synchronized (LocalChatStore.get()) {
            return messages.size() - loadedFrom;
        }
    }

    public int getUnreadMsgCount() {
        synchronized (LocalChatStore.get()) {
            int count = 0;
            for (EMMessage message : messages) {
                if (message.unread) {
                    count++;
                }
            }
            return count;
        }
    }

    public void markAllMessagesAsRead() {
        LocalChatStore store = LocalChatStore.get();
        synchronized (store) {
            boolean changed = false;
            for (EMMessage message : messages) {
                changed |= message.unread;
                message.unread = false;
            }
            if (changed) {
                store.save();
            }
        }
    }

    public EMMessage getLastMessage() {
        synchronized (LocalChatStore.get()) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** The message at a position of getAllMessages(); reading it marks it read. */
    public EMMessage getMessage(int position) {
        LocalChatStore store = LocalChatStore.get();
        synchronized (store) {
            EMMessage message = messages.get(loadedFrom + position);
            if (message.unread) {
                message.unread = false;
                store.save();
            }
            return message;
        }
    }

    /** Stores a message in this conversation (once per message id). */
    public void addMessage(EMMessage message) {
        LocalChatStore store = LocalChatStore.get();
        synchronized (store) {
            if (indexOf(message.msgId) < 0) {
                messages.add(message);
                store.save();
            }
        }
    }

    /**
     * Brings up to pageSize stored messages older than startMsgId into memory (the ones before the
     * first message in memory when startMsgId is null) and returns them, oldest first.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        synchronized (LocalChatStore.get()) {
            int end = startMsgId == null ? loadedFrom : indexOf(startMsgId);
            if (end < 0) {
                return Collections.emptyList();
            }
            int start = Math.max(0, end - pageSize);
            loadedFrom = Math.min(loadedFrom, start);
            return new ArrayList<>(messages.subList(start, end));
        }
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return loadMoreMsgFromDB(startMsgId, pageSize);
    }

    int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).msgId.equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
