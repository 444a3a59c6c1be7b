// Stand-in for the BQMM emoji SDK's AnimatedImageSpan (com.melink.bqmmsdk.widget): draws an emoji
// drawable in text.
package com.melink.bqmmsdk.widget;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class AnimatedImageSpan extends ImageSpan {
    public AnimatedImageSpan(Drawable drawable) {
        super(drawable);
    }
}
