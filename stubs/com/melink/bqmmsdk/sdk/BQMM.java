// Stand-in for the BQMM emoji SDK's BQMM entry point (com.melink.bqmmsdk.sdk). There is no emoji
// store: the keyboard panel is empty, the send button sends the edit view's text as one plain text
// part, and emoji look-ups answer with unresolved emojis (code only, no image), posted to the
// main looper.
package com.melink.bqmmsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.melink.bqmmsdk.bean.Emoji;
import com.melink.bqmmsdk.ui.keyboard.BQMMKeyboard;
import com.melink.bqmmsdk.widget.BQMMEditView;
import com.melink.bqmmsdk.widget.BQMMSendButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BQMM {
    private static BQMM instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BQMMEditView editView;
    private BQMMKeyboard keyboard;
    private BQMMSendButton sendButton;
    private boolean editType;
    private IBqmmSendMessageListener sendListener;

    public static synchronized BQMM getInstance() {
        if (instance == null) {
            instance = new BQMM();
        }
        return instance;
    }

    public void setEditView(BQMMEditView editView) {
        this.editView = editView;
    }

    public void setKeyboard(BQMMKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    public void setSendButton(BQMMSendButton sendButton) {
        this.sendButton = sendButton;
    }

    /** true: emojis picked on the keyboard go into the edit view rather than being sent at once. */
    public void setBQMMEditType(boolean editType) {
        this.editType = editType;
    }

    public void setBqmmSendMsgListener(IBqmmSendMessageListener listener) {
        this.sendListener = listener;
    }

    /** Wires the send button to the edit view. */
    public void load() {
        if (sendButton == null) {
            return;
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editView == null || sendListener == null) {
                    return;
                }
                String text = editView.getText().toString();
                if (text.length() == 0) {
                    return;
                }
                List<Object> parts = new ArrayList<>();
                parts.add(text);
                sendListener.onSendMixedMessage(parts, false);
            }
        });
    }

    public void fetchBigEmojiByCodeList(Context context, List<String> codes, IFetchEmojisByCodeListCallback callback) {
        answerUnresolved(codes, callback);
    }

    public void fetchSmallEmojiByCodeList(Context context, List<String> codes, IFetchEmojisByCodeListCallback callback) {
        answerUnresolved(codes, callback);
    }

    private void answerUnresolved(List<String> codes, final IFetchEmojisByCodeListCallback callback) {
        final List<Emoji> emojis = new ArrayList<>();
        for (String code : codes != null ? codes : Collections.<String>emptyList()) {
            emojis.add(new Emoji(code));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(emojis);
            }
        });
    }

    public void destory() {
        if (sendButton != null) {
            sendButton.setOnClickListener(null);
        }
        editView = null;
        keyboard = null;
        sendButton = null;
        sendListener = null;
    }
}
