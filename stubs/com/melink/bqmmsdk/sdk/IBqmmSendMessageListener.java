// Stand-in for the BQMM emoji SDK's IBqmmSendMessageListener (com.melink.bqmmsdk.sdk).
package com.melink.bqmmsdk.sdk;

import com.melink.bqmmsdk.bean.Emoji;

import java.util.List;

public interface IBqmmSendMessageListener {
    void onSendFace(Emoji emoji);

    /** parts: Strings for text, Emoji for emojis; isMixedMessage: true when an Emoji is among them. */
    void onSendMixedMessage(List<Object> parts, boolean isMixedMessage);
}
