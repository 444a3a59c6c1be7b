// Stand-in for the BQMM emoji SDK's EmojiDetail screen (com.melink.bqmmsdk.ui.store). There is no
// emoji store, so it shows just the emoji's text and code from the "Emoji_Detail" extra.
package com.melink.bqmmsdk.ui.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.melink.bqmmsdk.bean.Emoji;

public class EmojiDetail extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Emoji emoji = (Emoji) getIntent().getSerializableExtra("Emoji_Detail");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(emoji == null ? "" : "[" + emoji.getEmoText() + "]\n" + emoji.getEmoCode());
        setContentView(text);
    }
}
