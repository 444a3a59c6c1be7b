/*
 * Draws a 12-spoke spinner for IndicatorDrawable. The brightest spoke is chosen from the animation
 * fraction, so it goes once around the circle every 1000 ms.
 */
package com.bellebex.ultimatefram.graphics.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * iOS风格的菊花: 12根白色辐条, 最亮的一根顺时针转动, 其后逐渐变淡. 用在半透明黑底上
 */
public class LoadingIndicator extends ProgressIndicator {
    private static final int SPOKES = 12;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingIndicator(Context context) {
        super(context, 1000);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setStrokeWidth(radius / 6f);
        // Maps the fraction to a head index from 0 to 11; at fraction 0.5 the head is spoke 6, and
        // the modulo keeps a fraction of exactly 1 on spoke 0.
        int head = (int) (getFraction() * SPOKES) % SPOKES;
        for (int i = 0; i < SPOKES; i++) {
            // Spokes behind the head fade out: the head is opaque, the one after it faintest.
            int age = (head - i + SPOKES) % SPOKES;
            // Alpha drops by 200/12 per step of age: the head draws at 255, and the spoke after it
            // (age 11) at 255 - 183 = 72.
            paint.setAlpha(255 - age * 200 / SPOKES);
            canvas.save();
            canvas.rotate(i * 360f / SPOKES, cx, cy);
            canvas.drawLine(cx, cy - radius * 0.45f, cx, cy - radius * 0.9f, paint);
            canvas.restore();
        }
    }
}
