/*
 * Base for looping spinners. The constructor builds an endless linear ValueAnimator from 0 to 1
 * over the given period, and its update listener stores each value in fraction and invalidates the
 * attached IndicatorDrawable. Subclasses read getFraction inside draw. attach must have been
 * called, which IndicatorDrawable's constructor does, before frames are repainted; until then the
 * animator runs without redrawing anything.
 */
package com.bellebex.ultimatefram.graphics.indicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.LinearInterpolator;

/**
 * 循环动画的进度指示器. 由IndicatorDrawable承载显示, start后每帧通知它重绘
 */
public abstract class ProgressIndicator {
    private final Context context;
    private final ValueAnimator animator;
    private IndicatorDrawable drawable;
    /** 当前一个周期内的进度, 0到1 */
    private float fraction;

    protected ProgressIndicator(Context context, long period) {
        this.context = context;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(period);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                if (drawable != null) drawable.invalidateSelf();
            }
        });
    }

    public void start() {
        // Calling start while already running does nothing, so the cycle is not restarted from 0.
        if (!animator.isStarted()) animator.start();
    }

    public void stop() {
        // cancel leaves fraction at its last value, so a later draw shows the frame where the
        // animation stopped.
        animator.cancel();
    }

    public boolean isRunning() {
        return animator.isStarted();
    }

    protected Context getContext() {
        return context;
    }

    protected float getFraction() {
        return fraction;
    }

    protected float dpToPx(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** 指示器的边长(px) */
    public int getSize() {
        return (int) dpToPx(36);
    }

    void attach(IndicatorDrawable drawable) {
        this.drawable = drawable;
    }

    /** 在bounds内画出当前帧 */
    public abstract void draw(Canvas canvas, Rect bounds);
}
