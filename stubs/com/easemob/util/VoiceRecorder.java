// Stand-in for the Easemob chat SDK 2.x VoiceRecorder (com.easemob.util): records a voice message
// with the platform MediaRecorder (AMR) into <dir or app files dir/voice>, and while recording
// sends the input level as frame indices 0..13 to the given Handler every 100 ms.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    /** stopRecoding's answer when nothing could be recorded (no microphone permission). */
    private static final int ERROR_NO_PERMISSION = -1011;

    private final Handler handler;
    private MediaRecorder recorder;
    private volatile boolean recording;
    private long startTime;
    private File file;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    public String startRecording(String dir, String toUser, Context context) {
        discardRecording();
        File folder = dir != null ? new File(dir) : new File(context.getFilesDir(), "voice");
        folder.mkdirs();
        file = new File(folder, (toUser != null ? toUser : "") + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            throw new IllegalStateException("cannot prepare the recorder", e);
        }
        recorder.start();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        final MediaRecorder current = recorder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording && current == recorder) {
                    try {
                        int level = current.getMaxAmplitude() * 13 / 0x7FFF;
                        handler.sendEmptyMessage(Math.max(0, Math.min(13, level)));
                        Thread.sleep(100);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }).start();
        return file.getAbsolutePath();
    }

    /** Recorded seconds; -1011 when nothing was recorded. */
    public int stopRecoding() {
        if (recorder == null) {
            return 0;
        }
        recording = false;
        release();
        if (file == null || !file.exists() || file.length() == 0) {
            return ERROR_NO_PERMISSION;
        }
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public void discardRecording() {
        if (recorder != null) {
            recording = false;
            release();
            if (file != null) {
                file.delete();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file != null ? file.getAbsolutePath() : null;
    }

    private void release() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio arrived
        }
        recorder.release();
        recorder = null;
    }
}
