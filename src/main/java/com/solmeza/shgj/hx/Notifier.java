/*
 * Raises alerts for incoming chat messages: handleInChat only rings or vibrates, while
 * handleBackground also posts or updates one status-bar notification and then alerts. Since the
 * last reset, the notification counts messages and distinct conversations, so the first message
 * shows its own text and later ones show a summary built from both counts. alert allows one ring
 * or vibration per quiet period, tracked in lastAlertTime, and follows the device ringer mode. The
 * public methods synchronize on the instance, and the private helpers run only from them, so the
 * counters and the timestamp are read and written under that lock.
 */
package com.solmeza.shgj.hx;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.bellebex.ultimatefram.log.Logger;
import com.easemob.chat.EMMessage;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.util.ChatMessageUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 新消息提醒：聊天页内只响铃/振动，其它情况再加一条通知栏通知
 * <p>
 * 通知累计自上次 reset 以来的消息数和联系人数，页面恢复时（BaseActivity.onResume）reset
 */
public class Notifier {
    /**
     * One id for everything: each background message replaces the same notification, reset cancels
     * it, and it doubles as the PendingIntent request code.
     */
    private static final int NOTIFY_ID = 0x155;
    /**
     * Registered before every notify on API 26+; re-creating an existing channel keeps the
     * settings the user already chose.
     */
    private static final String CHANNEL_ID = "chat_message";
    /**
     * 两次响铃/振动的最小间隔（毫秒）
     */
    private static final long QUIET_PERIOD = 1000;

    private final Context appContext;
    private final HxBaseHelper model;
    /**
     * Conversation keys seen since the last reset; being a set, repeated messages from one
     * conversation count once.
     */
    private final Set<String> senders = new HashSet<String>();
    /**
     * Messages notified since the last reset; 1 selects the full ticker as content text, anything
     * larger selects the summary.
     */
    private int notifyCount;
    /**
     * Starts at 0, so the first alert after construction always passes the quiet-period check.
     */
    private long lastAlertTime;

    Notifier(Context appContext, HxBaseHelper model) {
        this.appContext = appContext;
        this.model = model;
    }

    /**
     * 正在和发送方聊天：只响铃/振动
     */
    public synchronized void handleInChat(EMMessage message) {
        alert();
    }

    /**
     * 消息不属于当前页面：显示通知并响铃/振动
     */
    public synchronized void handleBackground(EMMessage message) {
        showNotification(message);
        alert();
    }

    /**
     * 清除通知和计数
     */
    public synchronized void reset() {
        // Counters are cleared together with the cancel, so the next background message starts
        // again at count 1 and shows its own text.
        notifyCount = 0;
        senders.clear();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFY_ID);
        }
    }

    private void showNotification(EMMessage message) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns before counting, so the counts only cover notifications that were actually
        // posted.
        if (manager == null) {
            return;
        }
        notifyCount++;
        // Single chats are keyed by sender and group chats by getTo, so messages from several
        // members of one group count as one conversation.
        senders.add(message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.text_chat_notify_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        CharSequence appName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
        // 单聊显示发送人的昵称，群聊显示群名
        String name = message.getChatType() == EMMessage.ChatType.Chat
                ? message.getStringAttribute("nickname", message.getFrom())
                : message.getStringAttribute("to_nickname", message.getTo());
        String ticker = name + ": " + ChatMessageUtils.getMessageText(message, appContext);
        // An application icon of 0 means none is set; the system chat icon is used instead.
        int icon = appContext.getApplicationInfo().icon;
        // Example: three messages from two conversations give notifyCount 3 and senders.size() 2,
        // so the content text is text_f_chat_notify_count formatted with (2, 3).
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentTitle(appName)
                .setContentText(notifyCount == 1 ? ticker
                        : appContext.getString(R.string.text_f_chat_notify_count, senders.size(), notifyCount));
        // If the package has no launch intent, no content intent is set, and a tap only dismisses
        // the notification through auto-cancel.
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(model.getAppPackageName());
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Newer platform versions require PendingIntents to declare mutability;
                // FLAG_IMMUTABLE exists from API 23.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, launch, flags));
        }
        manager.notify(NOTIFY_ID, builder.build());
    }

    /**
     * 响铃并振动，静音模式下不提醒，振动模式下只振动
     */
    private void alert() {
        long now = System.currentTimeMillis();
        // Example: messages at t=0 and t=600 ms alert once; a third at t=1000 ms alerts again,
        // because the difference is no longer below QUIET_PERIOD.
        if (now - lastAlertTime < QUIET_PERIOD) {
            return;
        }
        // The timestamp is stored before the ringer check, so even in silent mode a message starts
        // a new quiet period.
        lastAlertTime = now;
        AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager is treated as normal mode, so the phone both vibrates and rings.
        int mode = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // No initial delay, vibrate 180 ms, pause 80 ms, vibrate 120 ms; -1 means the
                // pattern does not repeat.
                vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
            }
            // In vibrate mode only the vibration above happens; the notification sound plays only
            // in normal mode.
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                Ringtone ringtone = RingtoneManager.getRingtone(appContext,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        } catch (Exception e) {
            // Failures from the vibrator or ringtone are logged and swallowed, so handling of the
            // message goes on.
            Logger.debug("alert failed: " + e);
        }
    }
}
