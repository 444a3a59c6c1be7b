/*
 * Reads the default display's metrics once, on the first getInstance or init call, and keeps them
 * in static fields that the static getters return. Until then every getter returns 0. scale is the
 * longer screen side divided by 1920: a 1080x1920 screen gives 1.0 and a 720x1280 screen about
 * 0.667.
 */
package com.bellebex.ultimatefram.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bellebex.ultimatefram.log.Logger;

public class ScreenInfo {

    private static int screenWidth;
    private static int screenHeight;
    private static float density;
    private static int densityDpi;
    private static float scaledDensity;
    private static float scale;

    private static ScreenInfo instance = null;

    public static ScreenInfo getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their context and keep the values read the first time.
            instance = new ScreenInfo(context);
        }
        return instance;
    }

    /**
     * 初始化屏幕信息（只在首次调用时读取）
     */
    public static void init(Context context) {
        getInstance(context);
    }

    private ScreenInfo(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        density = outMetrics.density;
        densityDpi = outMetrics.densityDpi;
        scaledDensity = outMetrics.scaledDensity;
        scale = screenWidth > screenHeight ? screenWidth / 1920f : screenHeight / 1920f;
        Logger.debug("Width:" + screenWidth + "\tHeight:" + screenHeight + "\tDensity:" + density + "\tScale:" + scale + "\tScaleDensity:" + scaledDensity + "\tContext:" + context);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }


    public static float getScale() {
        return scale;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static float dpToPx(float dp) {
        // Multiplies by the display density, so 16dp at density 2.0 is 32px.
        return dp * density;
    }
}
