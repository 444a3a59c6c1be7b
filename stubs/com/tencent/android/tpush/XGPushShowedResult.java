// Stand-in for the Tencent XG push SDK's XGPushShowedResult (com.tencent.android.tpush): a shown
// notification. No push arrives on this device, so none is ever made by the stand-in.
package com.tencent.android.tpush;

public class XGPushShowedResult {
    private final String title;
    private final String content;

    public XGPushShowedResult(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [title=" + title + ", content=" + content + "]";
    }
}
