// Stand-in for the BQMM emoji SDK's AnimatedGifDrawable (com.melink.bqmmsdk.widget): shows the
// first frame of a GIF (no animation, so the update listener is never called).
package com.melink.bqmmsdk.widget;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

public class AnimatedGifDrawable extends BitmapDrawable {
    public AnimatedGifDrawable(InputStream source, String path, UpdateListener listener) {
        super(Resources.getSystem(), source);
        setBounds(0, 0, Math.max(getIntrinsicWidth(), 0), Math.max(getIntrinsicHeight(), 0));
    }
}
