// Stand-in for the Tencent XG push SDK's XGPushBaseReceiver (com.tencent.android.tpush), the base
// of the app's push receiver. The only broadcast the stand-in sends is the registration result
// (see XGPushManager.registerPush); no push message or notification ever arrives.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final int SUCCESS = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (XGPushManager.ACTION_FEEDBACK.equals(intent.getAction())
                && XGPushManager.FEEDBACK_REGISTER.equals(intent.getStringExtra(XGPushManager.EXTRA_FEEDBACK_TYPE))) {
            onRegisterResult(context, intent.getIntExtra(XGPushManager.EXTRA_ERROR_CODE, SUCCESS),
                    new XGPushRegisterResult(intent.getStringExtra(XGPushManager.EXTRA_TOKEN)));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
