/*
 * Provides independent static helpers for bitmaps and text measurement: the memory size of a
 * bitmap, rendering any Drawable into a bitmap, building a grayscale copy pixel by pixel, and
 * measuring a string's width and a line's height with a given Paint. None of them keeps state.
 */
package com.bellebex.ultimatefram.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图像与文字尺寸的工具方法
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * 图像占用的内存字节数, null为0
     */
    public static int getSize(Bitmap bitmap) {
        if (bitmap == null) return 0;
        // Row bytes times height includes any row padding; for example, a 100x50 ARGB_8888 bitmap
        // gives 400 * 50 = 20000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 将Drawable绘制为同尺寸的Bitmap; 没有固有尺寸时取1px
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // A BitmapDrawable hands back its own bitmap rather than a new one, so drawing on the
        // result also changes the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables such as solid colors report -1 as their intrinsic size. Clamping to 1 keeps
        // createBitmap from receiving a zero or negative size.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 生成灰度图(按亮度 0.299R + 0.587G + 0.114B), 透明度保持不变; 原图不改动
     */
    public static Bitmap toGrayBitmap(Bitmap source) {
        if (source == null) return null;
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer weights scaled by 1000 avoid floating point; pure red (255,0,0) gives
            // 255*299/1000 = 76.
            int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(c), gray, gray, gray);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * 文字按画笔当前字号绘制的宽度
     */
    public static float getTextWidth(Paint paint, String text) {
        return text == null ? 0 : paint.measureText(text);
    }

    /**
     * 画笔当前字号一行文字的高度(descent - ascent)
     */
    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }
}
