// Stand-in for the Easemob chat SDK 2.x FileMessageBody (com.easemob.chat): a body with a file.
// Sending "uploads" the file into the app's files dir (emchat_files/); remoteUrl is that copy's
// file:// address. A receiver's copy already holds that file locally, so it needs no download and
// the download callback is only kept.
package com.easemob.chat;

import com.easemob.EMCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
    String localUrl;
    String remoteUrl;
    EMCallBack downloadCallback;

    FileMessageBody(File file) {
        this.localUrl = file.getAbsolutePath();
    }

    FileMessageBody(JSONObject json) {
        this.localUrl = json.optString("localUrl", null);
        this.remoteUrl = json.optString("remoteUrl", null);
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setDownloadCallback(EMCallBack callback) {
        this.downloadCallback = callback;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("localUrl", localUrl).put("remoteUrl", remoteUrl);
    }
}
