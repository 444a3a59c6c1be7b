/*
 * Plays a chat voice message when its view is clicked. The current playback is tracked in two
 * static fields so that any click first stops it. If the stopped message was the clicked one, the
 * click ends there. Otherwise the local file is prepared and started, the fragment's playMsgId is
 * set and the icon animates. Completion or stop releases the MediaPlayer, restores the icon and
 * refreshes the adapter so rows can redraw.
 */
package com.solmeza.shgj.hx;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.log.Logger;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.solmeza.shgj.R;
import com.solmeza.shgj.neighbor.friends.ChatFrag;

import java.io.File;
import java.io.IOException;

/**
 * 语音消息的点击播放：同一时间只播放一条，再点正在播放的那条则停止
 * <p>
 * 播放时 ChatFrag.playMsgId 为该消息的id，列表据此显示播放动画；停止时清空并刷新列表
 */
public class AudioPlayer implements View.OnClickListener {
    /**
     * 是否正在播放
     */
    public static boolean isPlaying = false;
    /**
     * 正在播放的那一个
     */
    public static AudioPlayer player = null;

    private final EMMessage message;
    private final VoiceMessageBody voiceBody;
    private final ImageView voiceIcon;
    private final RecyclerView.Adapter adapter;
    private final ChatFrag frag;
    private MediaPlayer mediaPlayer;

    public AudioPlayer(EMMessage message, ImageView voiceIcon, RecyclerView.Adapter adapter, ChatFrag frag) {
        this.message = message;
        this.voiceBody = (VoiceMessageBody) message.getBody();
        this.voiceIcon = voiceIcon;
        this.adapter = adapter;
        this.frag = frag;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && player != null) {
            // This is computed before stop because stop clears frag.playMsgId. player may be a
            // different instance playing another message.
            boolean same = message.getMsgId().equals(frag.playMsgId);
            player.stop();
            if (same) {
                return;
            }
        }
        String path = voiceBody.getLocalUrl();
        if (path == null || !new File(path).isFile()) {
            // 本地没有语音文件（接收方的文件随消息到达，无需另外下载）
            Logger.warn("voice file missing: " + path);
            return;
        }
        play(path);
    }

    private void play(String path) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path);
            // prepare is synchronous. On an IOException the player is released and no shared state
            // or playMsgId is changed.
            mp.prepare();
        } catch (IOException e) {
            Logger.warn("cannot play " + path + ": " + e);
            mp.release();
            return;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion runs stop on this instance, which resets the icon and the shared
                // state.
                stop();
            }
        });
        // Shared state is set only after prepare succeeded.
        mediaPlayer = mp;
        isPlaying = true;
        player = this;
        frag.playMsgId = message.getMsgId();
        mp.start();
        showAnimation();
    }

    private void showAnimation() {
        voiceIcon.setImageResource(message.direct == EMMessage.Direct.RECEIVE
                ? R.anim.anim_voice_from_icon : R.anim.anim_voice_to_icon);
        Drawable drawable = voiceIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * 停止播放，图标恢复，列表刷新
     */
    public void stop() {
        Drawable drawable = voiceIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        voiceIcon.setImageResource(message.direct == EMMessage.Direct.RECEIVE
                ? R.drawable.chatfrom_voice_playing : R.drawable.chatto_voice_playing);
        // A repeated stop finds mediaPlayer null and skips the release.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        // The static is cleared only if it still points here, so an older instance cannot drop a
        // newer one's registration.
        if (player == this) {
            player = null;
        }
        frag.playMsgId = null;
        // A full refresh lets every row re-bind and show or hide the animation according to
        // playMsgId.
        adapter.notifyDataSetChanged();
    }
}
