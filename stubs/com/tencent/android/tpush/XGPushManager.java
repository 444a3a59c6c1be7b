// Stand-in for the Tencent XG push SDK's XGPushManager (com.tencent.android.tpush). There is no
// push server: registerPush yields this device's token (made once, kept in the app's
// SharedPreferences "xg_stub") to the callback, posted to the main looper, and broadcasts the same
// result to the app's receiver (action ACTION_FEEDBACK, within the app's package). No push ever
// arrives. An activity counts as opened from a notification click when its intent carries the
// EXTRA_CLICK_* extras; onActivityStarted reports that click once.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    static final String EXTRA_FEEDBACK_TYPE = "xg_feedback_type";
    static final String FEEDBACK_REGISTER = "register";
    static final String EXTRA_ERROR_CODE = "xg_error_code";
    static final String EXTRA_TOKEN = "xg_token";

    public static final String EXTRA_CLICK_TITLE = "xg_click_title";
    public static final String EXTRA_CLICK_CONTENT = "xg_click_content";
    public static final String EXTRA_CLICK_CUSTOM_CONTENT = "xg_click_custom_content";

    public static void registerPush(Context context) {
        registerPush(context, null);
    }

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences("xg_stub", Context.MODE_PRIVATE);
        String stored = prefs.getString("token", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", stored).apply();
        }
        final String token = stored;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
                Intent result = new Intent(ACTION_FEEDBACK);
                result.setPackage(app.getPackageName());
                result.putExtra(EXTRA_FEEDBACK_TYPE, FEEDBACK_REGISTER);
                result.putExtra(EXTRA_ERROR_CODE, XGPushBaseReceiver.SUCCESS);
                result.putExtra(EXTRA_TOKEN, token);
                app.sendBroadcast(result);
            }
        });
    }

    /** The notification click that opened this activity, or null; each click is reported once. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_CLICK_CUSTOM_CONTENT)) {
            return null;
        }
        XGPushClickedResult result = new XGPushClickedResult(intent.getStringExtra(EXTRA_CLICK_TITLE),
                intent.getStringExtra(EXTRA_CLICK_CONTENT), intent.getStringExtra(EXTRA_CLICK_CUSTOM_CONTENT),
                activity.getClass().getName(), 0, 1);
        intent.removeExtra(EXTRA_CLICK_TITLE);
        intent.removeExtra(EXTRA_CLICK_CONTENT);
        intent.removeExtra(EXTRA_CLICK_CUSTOM_CONTENT);
        return result;
    }

    public static void onActivityStoped(Activity activity) {
    }
}
