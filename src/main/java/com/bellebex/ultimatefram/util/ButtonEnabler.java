/*
 * Keeps a target view's enabled state in step with the text typed into one or more TextViews, by
 * attaching TextWatchers that recompute the state after every edit. The single-view binding gives
 * each call its own watcher, which compares the trimmed length of the edited text with a minimum
 * and can OR that with whether every given adapter holds data. The multi-view binding shares one
 * watcher across all views and, on any edit, requires each view to meet its own minimum. The state
 * is only recomputed on a text change, so the target keeps whatever state it had until the first
 * edit.
 */
package com.bellebex.ultimatefram.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 按钮可用条件管理，用于设置EditText自动控制按钮可用性
 *
 */
public class ButtonEnabler {
    /**
     * @param target     要控制可用的按钮
     * @param adapters   当其数据不为0的时候（EditText不少于minLenght长也可以改变按钮可用性）
     */
    public static void bindEnabled(TextView v, View target, BaseAdapter... adapters) {
        // A minimum of 1 means any non-blank text is enough.
        bindEnabled(v, target, 1, adapters);
    }

    /**
     * 当两者满足一个条件即可可用
     *
     * @param target            要控制可用的按钮
     * @param minLength         EditText的至少长度
     * @param adapters          当其数据不为0的时候（EditText不少于minLenght长也可以改变按钮可用性）
     */
    public static void bindEnabled(TextView v, final View target, final int minLength, BaseAdapter... adapters) {
        // Each call adds a further watcher, so binding the same view twice makes two watchers that
        // both set the target.
        v.addTextChangedListener(new EnableWatcher(target, minLength, adapters));
    }

    /**
     * 绑定所有控件到触发器使得在这些控件上的文本发生变化时均能控制按钮可用性
     *
     * @param target 要控制可用的按钮
     */
    public static void bindEnabledAll(TextView[] views, View target) {
        // Every view gets a minimum length of 1, so each one must hold at least one non-blank
        // character.
        int[] lengths = new int[views.length];
        for (int i = 0; i < views.length; i++) {
            lengths[i] = 1;
        }
        bindEnabledAll(views, lengths, target);
    }

    /**
     * 绑定所有控件到触发器使得在这些控件上的文本发生变化且大于指定长度时均能控制按钮可用性。
     *
     * @param minLengths 所有控件的最小长度数组
     * @param target     要控制可用的按钮
     */
    public static void bindEnabledAll(TextView[] views, int[] minLengths, View target) {
        // One watcher serves all views; minLengths is read by the same index as views, so it must
        // be at least as long as views.
        final EnableWatcher watcher = new EnableWatcher(views, minLengths, target);
        for (TextView view : views) {
            view.addTextChangedListener(watcher);
        }
    }

    /**
     * TextWatcher that works in one of two modes, fixed by its constructor: one edited view with
     * optional adapters, or a list of views each with its own minimum.
     */
    private static class EnableWatcher implements TextWatcher {

        private final boolean multiMode;
        private TextView[] views;
        private int[] minLengths;
        private final View target;
        private BaseAdapter[] adapters;
        private int minLength, maxLength;

        /**
         * 单参数模式
         */
        public EnableWatcher(View target, int minLength, BaseAdapter[] adapters) {
            this.multiMode = false;
            this.target = target;
            this.minLength = minLength;
            this.adapters = adapters;
        }

        /**
         * 多参数模式
         */
        public EnableWatcher(TextView[] views, int[] minLengths, View target) {
            this.multiMode = true;
            this.views = views;
            this.minLengths = minLengths;
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (multiMode) {
                boolean enabled = true;
                for (int i = 0; i < views.length; i++) {
                    // The text is trimmed first, so whitespace-only input counts as length 0; for
                    // example, "  ab " has length 2.
                    if (views[i].getText().toString().trim().length() < minLengths[i]) {
                        enabled = false;
                    }
                }
                updateEnabled(enabled);
            } else {
                // In single mode, s is the text of the one bound view, so no view array is needed.
                int length = s.toString().trim().length();
                if (adapters != null && adapters.length > 0) {
                    boolean state = true;
                    for (BaseAdapter adapter : adapters) {
                        if (adapter.getCount() <= 0) {
                            state = false;
                        }
                    }
                    // The length rule and the adapter rule are ORed: with minLength 1, empty text
                    // and adapter counts 3 and 0 the target is disabled; if both adapters have
                    // items it is enabled even with empty text.
                    state = length >= minLength || state;
                    updateEnabled(state);
                } else {
                    if (maxLength > 0) {
                        updateEnabled(length >= minLength && length <= maxLength);
                    } else {
                        updateEnabled(length >= minLength);
                    }
                }
            }
        }

        private void updateEnabled(boolean setEnabled) {
            if (setEnabled) {
                target.setEnabled(true);
            } else {
                target.setEnabled(false);
            }
        }
    }
}
