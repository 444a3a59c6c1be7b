/*
 * Forwards each finished text change to a single listener along with whether the field is now
 * empty; the two earlier TextWatcher callbacks do nothing.
 */
package com.bellebex.ultimatefram.view.textview;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入框文字变化后回调一次, 并告知内容是否为空(如切换清除图标、搜索按钮)
 */
public class SearchTextWatcher implements TextWatcher {
    private final TextChangeListener listener;

    public SearchTextWatcher(TextChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this after-change callback reports, so the listener sees the final content of each
        // edit. A null listener turns the watcher into a no-op.
        if (listener != null) listener.onTextChanged(s, s.length() == 0);
    }

    public interface TextChangeListener {
        /**
         * @param isEmpty 变化后内容是否为空
         */
        void onTextChanged(Editable s, boolean isEmpty);
    }
}
