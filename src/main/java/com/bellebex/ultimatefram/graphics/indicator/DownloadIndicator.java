/*
 * Draws a spinner for IndicatorDrawable. Each frame strokes a full light gray ring, then a
 * 90-degree blue arc whose start angle follows the animation fraction, turning once every 900 ms.
 */
package com.bellebex.ultimatefram.graphics.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bellebex.ultimatefram.R;

/**
 * 浅灰圆环上转动的一段蓝色圆弧. 用在白底上(下载进度框、看大图时的加载)
 */
public class DownloadIndicator extends ProgressIndicator {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public DownloadIndicator(Context context) {
        super(context, 900);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0xffe5e5e5);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(context.getResources().getColor(R.color.c_18b4ed));
    }

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        // The stroke is a tenth of the shorter side, and the oval is inset by it so the stroke
        // stays inside bounds; for a 100px square the stroke is 10px.
        float stroke = Math.min(bounds.width(), bounds.height()) / 10f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        oval.set(bounds);
        oval.inset(stroke, stroke);
        canvas.drawOval(oval, trackPaint);
        canvas.drawArc(oval, getFraction() * 360f - 90f, 90f, false, arcPaint);
    }
}
