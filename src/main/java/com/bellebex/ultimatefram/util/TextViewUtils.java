/*
 * Small static helpers for views and TextViews. The main one, applySpans, builds a
 * SpannableStringBuilder from the text, applies the styled ranges described by SpanConfig objects,
 * and sets the result on the view.
 */
package com.bellebex.ultimatefram.util;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * textView 操作工具
 */
public class TextViewUtils {

    /**
     * 扩展 textView 操作
     */
    public static void setVisibility(View v, int flag) {
        v.setVisibility(flag);
    }

    public static int getVisibility(View v) {
        return v.getVisibility();
    }

    public static void setTextColor(TextView v, int color) {
        v.setTextColor(color);
    }

    /**
     * Returns null for views that are not TextViews.
     */
    public static CharSequence getText(View v) {
        return v instanceof TextView ? ((TextView) v).getText() : null;
    }

    public static void setBackgroundColor(View v, int color) {
        v.setBackgroundColor(color);
    }

    /**
     * 为文本设置Span样式
     */
    public static void applySpans(View view, Object text, SpanConfig... configs) {
        // Text that ValueUtils.isAnyEmpty counts as empty leaves the view untouched; otherwise
        // view must be a TextView, since it is cast when the text is set.
        if (!ValueUtils.isAnyEmpty(text)) {
            String plainText = text.toString();
            // 创建可变的字符
            SpannableStringBuilder builder = new SpannableStringBuilder(plainText);
            // Each config holds parallel arrays, and the loop runs over values, so starts, ends
            // and flags need at least that many entries. E.g. starts {0}, ends {3}, values
            // {Color.RED} and flags {Spanned.SPAN_EXCLUSIVE_EXCLUSIVE} colour the first three
            // characters.
            for (SpanConfig config : configs) {

                SpanType t = config.getType();
                int[] starts = config.getStarts();
                int[] ends = config.getEnds();
                int[] values = config.getValues();
                int[] flags = config.getFlags();

                switch (t) {
                    case ForegroundColorSpan:
                        for (int i = 0; i < values.length; i++)
                            builder.setSpan(new ForegroundColorSpan(values[i]), starts[i], ends[i], flags[i]);
                        break;
                    // Sizes are given in dip and converted to pixels with ViewHelper.dipToPx.
                    case AbsoluteSizeSpan:
                        for (int i = 0; i < values.length; i++)
                            builder.setSpan(new AbsoluteSizeSpan(ViewHelper.dipToPx((float) values[i])), starts[i], ends[i], flags[i]);
                        break;
                    // Clickable ranges all use the config's one ClickableSpan, with values only
                    // setting how many ranges there are. LinkMovementMethod is needed for taps to
                    // reach the span.
                    case ClickableSpan:
                        for (int i = 0; i < values.length; i++)
                            builder.setSpan(config.getClickSpan(), starts[i], ends[i], flags[i]);
                        ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    default:
                        break;
                }
            }

            ((TextView) view).setText(builder);
        }
    }

    /**
     * 文本类型
     */
    public enum SpanType {
        ForegroundColorSpan,
        AbsoluteSizeSpan,
        ClickableSpan
    }

    /**
     * One span type with its ranges; its getters are private but readable by TextViewUtils as the
     * enclosing class.
     */
    public static class SpanConfig {

        private SpanType type;

        private int[] starts;

        private int[] ends;

        private int[] values;

        private int[] flags;

        private ClickableSpan clickSpan;

        public SpanConfig(SpanType type, int[] starts, int[] ends, int[] values, int[] flags) {
            this.type = type;
            this.starts = starts;
            this.ends = ends;
            this.values = values;
            this.flags = flags;
        }

        private SpanType getType() {
            return type;
        }

        private int[] getStarts() {
            return starts;
        }

        public int[] getEnds() {
            return ends;
        }

        private int[] getValues() {
            return values;
        }

        private int[] getFlags() {
            return flags;
        }

        private ClickableSpan getClickSpan() {
            return clickSpan;
        }

        /**
         * Returns this so it can be chained onto the constructor; only ClickableSpan configs use
         * it.
         */
        public SpanConfig setClickSpan(ClickableSpan clickSpan) {
            this.clickSpan = clickSpan;
            return this;
        }
    }
}
