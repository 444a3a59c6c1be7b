// Stand-in for the Tencent XG push SDK's XGPushClickedResult (com.tencent.android.tpush): the
// notification click that opened an activity.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String title;
    private final String content;
    private final String customContent;
    private final String activityName;
    private final long actionType;
    private final int notificationActionType;

    public XGPushClickedResult(String title, String content, String customContent, String activityName, long actionType,
                               int notificationActionType) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
        this.activityName = activityName;
        this.actionType = actionType;
        this.notificationActionType = notificationActionType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public String getActivityName() {
        return activityName;
    }

    public long getActionType() {
        return actionType;
    }

    public int getNotificationActionType() {
        return notificationActionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
