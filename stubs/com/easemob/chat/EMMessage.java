// Stand-in for the Easemob chat SDK 2.x EMMessage (com.easemob.chat): one chat message with its
// body, string/JSON-array attributes and delivery state. Kept in the on-device chat store.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class EMMessage {
    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public Direct direct;
    public Status status = Status.CREATE;
    /** For a sent message: the receiver has read it. */
    public boolean isAcked;
    /** For a sent message: the receiver has got it. */
    public boolean isDelivered;
    /** Send progress of a file message, 0..100. */
    public int progress;

    String msgId;
    String from;
    String to;
    long msgTime;
    Type type;
    ChatType chatType = ChatType.Chat;
    MessageBody body;
    JSONObject attributes = new JSONObject();
    boolean unread;
    int error;

    EMMessage() {
    }

    /** A new outgoing message from the logged-in account, in state CREATE. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.direct = Direct.SEND;
        message.msgId = UUID.randomUUID().toString();
        message.msgTime = System.currentTimeMillis();
        message.from = LocalChatStore.get().currentUser();
        return message;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /** Sets the receiver: a user name, or a group id for a group message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The other party of a single chat (the receiver of a sent message, the sender of a received one). */
    public String getUserName() {
        return direct == Direct.RECEIVE ? from : to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /** The error code of a failed send, 0 otherwise. */
    public int getError() {
        return error;
    }

    public void setAttribute(String key, String value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setAttribute(String key, JSONArray value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getStringAttribute(String key) throws EaseMobException {
        if (!attributes.has(key)) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return attributes.optString(key);
    }

    public String getStringAttribute(String key, String defaultValue) {
        return attributes.has(key) ? attributes.optString(key) : defaultValue;
    }

    public JSONArray getJSONArrayAttribute(String key) throws EaseMobException {
        JSONArray value = attributes.optJSONArray(key);
        if (value == null) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return value;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", msgId).put("from", from).put("to", to).put("time", msgTime)
                .put("type", type.name()).put("chatType", chatType.name()).put("direct", direct.name())
                .put("status", status.name()).put("acked", isAcked).put("delivered", isDelivered)
                .put("unread", unread).put("error", error).put("progress", progress)
                .put("attrs", attributes).put("body", body != null ? body.toJson() : null);
    }

    static EMMessage fromJson(JSONObject json) throws JSONException {
        EMMessage message = new EMMessage();
        message.msgId = json.getString("id");
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.msgTime = json.optLong("time");
        message.type = Type.valueOf(json.getString("type"));
        message.chatType = ChatType.valueOf(json.getString("chatType"));
        message.direct = Direct.valueOf(json.getString("direct"));
        message.status = Status.valueOf(json.getString("status"));
        message.isAcked = json.optBoolean("acked");
        message.isDelivered = json.optBoolean("delivered");
        message.unread = json.optBoolean("unread");
        message.error = json.optInt("error");
        message.progress = json.optInt("progress");
        JSONObject attrs = json.optJSONObject("attrs");
        message.attributes = attrs != null ? attrs : new JSONObject();
        JSONObject body = json.optJSONObject("body");
        message.body = body != null ? MessageBody.fromJson(message.type, body) : null;
        return message;
    }

    /** The copy that arrives in a receiver's conversation: same id and content, unread. */
    EMMessage receivedCopy() throws JSONException {
        EMMessage copy = fromJson(toJson());
        copy.direct = Direct.RECEIVE;
        copy.status = Status.SUCCESS;
        copy.isAcked = false;
        copy.isDelivered = false;
        copy.unread = true;
        copy.error = 0;
        copy.progress = 100;
        return copy;
    }
}
