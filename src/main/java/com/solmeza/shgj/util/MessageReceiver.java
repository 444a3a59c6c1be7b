/*
 * Receives the push SDK's callbacks for registration, tags, notifications and messages, and only
 * writes them to the debug log. No state is kept between calls, and nothing is passed on to the
 * rest of the app. The result callbacks treat an error code of 0 as success. Text messages also
 * try to read a "key" field from their custom content.
 */
package com.solmeza.shgj.util;

import android.content.Context;

import com.bellebex.ultimatefram.log.Logger;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {
		if (result == null) {
			Logger.debug("onNotifactionShowedResult is null");
		} else {
			Logger.debug("ShowResult:" + result.toString());
		}
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		String text = "反注册";
		// The ternary binds after +=, so code 0 appends the success text, and any other code
		// appends the failure text followed by the code, e.g. 3 ends the line with "3".
		text += errorCode == 0 ? "反注册成功" : "反注册失败" + errorCode;
		Logger.debug(text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		String text = "设置";
		// The tag name is quoted in both branches. On failure the error code is appended last.
		text += errorCode == 0 ? ("\"" + tagName + "\"设置成功") : ("\"" + tagName + "\"设置失败,错误码：" + errorCode);
		Logger.debug(text);
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		String text = "删除标记";
		text += errorCode == 0 ? ("\"" + tagName + "\"删除成功") : ("\"" + tagName + "\"删除失败,错误码：" + errorCode);
		Logger.debug(text);
	}

	// 通知被打开,收到消息
	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		// A null result logs a marker and returns early, so only a non-null message has its fields
		// read.
		if (message == null) {
			Logger.debug("onNotifactionClickedResult 为空");
			return;
		} else {
			Logger.debug("Content:" + message.getContent() + "\n" + "ActivityName:" + message.getActivityName() + "\n" + "CustomContent:"
					+ message.getCustomContent() + "\n" + "Title:" + message.getTitle() + "\n" + "ActionType:" + message.getActionType() + "\n"
					+ "NotificationActionType:" + message.getNotificationActionType());
		}
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
		if (result == null) {
			Logger.debug("onRegisterResult is null");
		} else {
			// On success only the token is logged. On failure the result's own text is logged with
			// the code, so the token is not read.
			Logger.debug("注册结果" + (errorCode == 0 ? result.getToken() : result + "注册失败，错误码：" + errorCode));
		}
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// The message text is built first but logged last, after any custom-content value.
		String text = "收到消息:" + message.toString();
		String customContent = message.getCustomContent();
		// Null or empty custom content skips JSON parsing entirely.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// isNull is true both for a missing key and for a JSON null, so getString only
				// runs on a present, non-null value.
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Logger.debug("获得的value" + value);
				}
			} catch (JSONException e) {
				// Malformed JSON is only printed here, and the final log line below still runs.
				e.printStackTrace();
			}
		}
		Logger.debug("消息偷穿" + text);
	}
}
