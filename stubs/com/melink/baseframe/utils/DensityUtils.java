// Stand-in for the BQMM emoji SDK's DensityUtils (com.melink.baseframe.utils).
package com.melink.baseframe.utils;

import android.content.Context;

public class DensityUtils {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
