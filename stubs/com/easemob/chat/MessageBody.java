// Stand-in for the Easemob chat SDK 2.x MessageBody (com.easemob.chat): the content of a message.
// Bodies are kept in the on-device chat store as JSON.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageBody {

    abstract JSONObject toJson() throws JSONException;

    static MessageBody fromJson(EMMessage.Type type, JSONObject json) {
        switch (type) {
            case TXT:
                return new TextMessageBody(json.optString("message"));
            case LOCATION:
                return new LocationMessageBody(json.optString("address"), json.optDouble("latitude"), json.optDouble("longitude"));
            case VOICE:
                return new VoiceMessageBody(json);
            case IMAGE:
                return new ImageMessageBody(json);
            default:
                return null;
        }
    }
}
