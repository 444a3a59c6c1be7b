// Stand-in for the BQMM emoji SDK's IFetchEmojisByCodeListCallback (com.melink.bqmmsdk.sdk).
package com.melink.bqmmsdk.sdk;

import com.melink.bqmmsdk.bean.Emoji;

import java.util.List;

public interface IFetchEmojisByCodeListCallback {
    void onSuccess(List<Emoji> emojis);

    void onError(Throwable throwable);
}
