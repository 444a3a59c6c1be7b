// Stand-in for the Easemob chat SDK 2.x ImageMessageBody (com.easemob.chat).
package com.easemob.chat;

import org.json.JSONObject;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File imageFile) {
        super(imageFile);
    }

    ImageMessageBody(JSONObject json) {
        super(json);
    }
}
