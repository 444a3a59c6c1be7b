/*
 * Supplies the consecutive integers minValue through maxValue as wheel text, with index 0 being
 * minValue.
 */
package com.bellebex.ultimatefram.view.wheel.adapters;

import android.content.Context;

/**
 * 连续整数min..max(含两端)的滑轮数据, 第0项是min
 */
public class NumericWheelAdapter {
    private final Context context;
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        // A max below the min yields 0 items instead of a negative count. Example: 5..3 gives
        // max(-1,0) = 0.
        return Math.max(maxValue - minValue + 1, 0);
    }

    /**
     * 第index项的文字, 越界为null
     */
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) return null;
        // Example: with min 10, index 3 gives "13".
        return String.valueOf(minValue + index);
    }

    public Context getContext() {
        return context;
    }
}
