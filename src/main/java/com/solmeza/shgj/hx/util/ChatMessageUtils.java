/*
 * Maps a chat message to a short display string. Text messages yield their own body text, while
 * location, image, voice, video and file messages yield a localized label read from string
 * resources. It also reports whether external storage is currently mounted.
 */
package com.solmeza.shgj.hx.util;

import android.content.Context;
import android.os.Environment;

import com.bellebex.ultimatefram.log.Logger;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.solmeza.shgj.R;

/**
 * 消息相关的工具类
 */
public class ChatMessageUtils {
    
    /**
     * check the sdcard exist
     */
    public static boolean isSdCardMounted(){
        // True only when the external storage state equals the mounted state; any other state,
        // including a read-only mount, returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 获取消息的文字
     */
    public static String getMessageText(EMMessage message,Context context) {
        // An unrecognized type falls through to default, which only logs, so the caller gets this
        // empty string rather than null.
        String result = "";
        switch (message.getType()) {
        case LOCATION:
            result = getResourceString(context, R.string.text_locations);
            break;
        case IMAGE:
            result = getResourceString(context, R.string.text_picture1);
            break;
        case VOICE:
            result = getResourceString(context, R.string.text_voice);
            break;
        case VIDEO:
            result = getResourceString(context, R.string.text_voice);
            break;
        case TXT:
            // The cast assumes every TXT message carries a TextMessageBody.
            result = ((TextMessageBody) message.getBody()).getMessage();
            break;
        case FILE:
            result = getResourceString(context, R.string.text_file1);
            break;
        default:
            Logger.debug("error, unknow type");
            break;
        }
        return result;
    }

    static String getResourceString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

}
