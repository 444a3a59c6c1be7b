// Stand-in for the BQMM emoji SDK's BQMMKeyboard (com.melink.bqmmsdk.ui.keyboard): the emoji
// panel. There is no emoji store, so it is a plain empty panel.
package com.melink.bqmmsdk.ui.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BQMMKeyboard extends FrameLayout {
    public BQMMKeyboard(Context context) {
        super(context);
    }

    public BQMMKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BQMMKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void destory() {
        removeAllViews();
    }
}
