/*
 * Adapts a ProgressIndicator to the Drawable API. The constructor attaches itself to the indicator
 * so that each animation frame invalidates this drawable, and draw hands the current bounds to the
 * indicator. The square intrinsic size comes from getSize, and the Animatable methods start and
 * stop the indicator's animator.
 */
package com.bellebex.ultimatefram.graphics.indicator;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * 显示一个ProgressIndicator的Drawable; start/stop即指示器的动画开关
 */
public class IndicatorDrawable extends Drawable implements Animatable {
    private final ProgressIndicator indicator;

    public IndicatorDrawable(ProgressIndicator indicator) {
        this.indicator = indicator;
        indicator.attach(this);
    }

    @Override
    public void draw(Canvas canvas) {
        indicator.draw(canvas, getBounds());
    }

    @Override
    public int getIntrinsicWidth() {
        return indicator.getSize();
    }

    @Override
    public int getIntrinsicHeight() {
        return indicator.getSize();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        indicator.start();
    }

    @Override
    public void stop() {
        indicator.stop();
    }

    @Override
    public boolean isRunning() {
        return indicator.isRunning();
    }
}
