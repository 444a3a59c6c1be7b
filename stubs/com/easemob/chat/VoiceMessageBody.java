// Stand-in for the Easemob chat SDK 2.x VoiceMessageBody (com.easemob.chat): a voice file and its
// length in seconds.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    private final int length;

    public VoiceMessageBody(File voiceFile, int length) {
        super(voiceFile);
        this.length = length;
    }

    VoiceMessageBody(JSONObject json) {
        super(json);
        this.length = json.optInt("length");
    }

    public int getLength() {
        return length;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put("length", length);
    }
}
