// Stand-in for the BQMM emoji SDK's BQMMEditView (com.melink.bqmmsdk.widget): a plain EditText
// that keeps the emoji size it is given (no emoji store, so no emoji is ever drawn in it).
package com.melink.bqmmsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BQMMEditView extends EditText {
    private int emojiSizeUnit;
    private int emojiSize;

    public BQMMEditView(Context context) {
        super(context);
    }

    public BQMMEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BQMMEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** unit is a TypedValue unit (0 = px). */
    public void setBQMMEditViewEmojiSize(int unit, int size) {
        this.emojiSizeUnit = unit;
        this.emojiSize = size;
    }
}
