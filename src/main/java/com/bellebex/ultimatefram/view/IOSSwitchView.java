/*
 * Draws a rounded track and a round thumb from progress, a 0-to-1 value that setOn either sets at
 * once or animates toward the new state. The thumb centre moves from r to w - r across the content
 * box as progress goes from 0 to 1, and the on colour fades in over the track at the same rate. A
 * click flips the state through the animated setOn, then marks the change as the user's and
 * notifies the listener. The view asks for 51 by 31 dp plus padding and scales every drawn size
 * from the content height.
 */
package com.bellebex.ultimatefram.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * iOS风格的开关. 点击切换状态并回调监听器(记为用户切换); 代码里的setOn只改状态, 不回调
 */
public class IOSSwitchView extends View {
    private static final int ON_COLOR = 0xff4cd964;
    private static final int OFF_BORDER_COLOR = 0xffe5e5e5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean on;
    /** 最近一次状态变化是否由用户点击引起 */
    private boolean switchByUser;
    /** 滑块位置, 0为关, 1为开 */
    private float progress;
    private ValueAnimator animator;
    private OnSwitchStateChangeListener listener;

    public IOSSwitchView(Context context) {
        this(context, null);
    }

    public IOSSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        setOn(on, false);
    }

    /**
     * @param animate 滑块是否滑动过去, false则立即到位
     */
    public void setOn(boolean on, boolean animate) {
        // A call with the current state changes nothing: no animation, and switchByUser keeps its
        // value.
        if (this.on == on) return;
        this.on = on;
        switchByUser = false;
        // Cancels any slide still running so that two animators never write progress at the same
        // time.
        if (animator != null) animator.cancel();
        float target = on ? 1f : 0f;
        if (animate) {
            // Starts from the current progress, not from 0 or 1, so reversing the switch mid-slide
            // carries on from where the thumb is.
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
    }

    public boolean isSwitchByUser() {
        return switchByUser;
    }

    public void setSwitchByUser(boolean switchByUser) {
        this.switchByUser = switchByUser;
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // A disabled view never gets here, so a locked switch keeps its state.
        boolean handled = super.performClick();
        setOn(!on, true);
        // Set after setOn because setOn clears the flag; listeners calling isSwitchByUser
        // therefore see true.
        switchByUser = true;
        if (listener != null) listener.onSwitchStateChange(on);
        // Returns whether super.performClick ran a click listener, not whether the state changed.
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // For example, at density 2 the requested size is 102 by 62 px plus padding, which
        // resolveSize then fits to the parent's spec.
        setMeasuredDimension(resolveSize((int) (51 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (31 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight(), h = getHeight() - top - getPaddingBottom();
        // Padding larger than the view leaves nothing to draw.
        if (w <= 0 || h <= 0) return;
        float r = h / 2f;
        // The rim is a sixteenth of the height but never less than 1 px; at a height of 62 px it
        // is 3.875 px.
        float border = Math.max(1f, h / 16f);
        paint.setStyle(Paint.Style.FILL);
        // Track: grey outline when off, filling with the on colour as the thumb moves over.
        rect.set(left, top, left + w, top + h);
        paint.setColor(OFF_BORDER_COLOR);
        canvas.drawRoundRect(rect, r, r, paint);
        // The white inset, which is border smaller on every side, leaves a grey ring of that
        // width.
        rect.set(left + border, top + border, left + w - border, top + h - border);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rect, r - border, r - border, paint);
        if (progress > 0) {
            paint.setColor(ON_COLOR);
            // Alpha is set after setColor, which resets it; at a progress of 0.5 the fill is drawn
            // at alpha 127, and at 1 it hides the grey ring.
            paint.setAlpha((int) (255 * progress));
            rect.set(left, top, left + w, top + h);
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setAlpha(255);
        }
        // Thumb: a white circle with a thin grey rim.
        float cx = left + r + (w - 2 * r) * progress;
        float cy = top + r;
        // The translucent circle is border/2 larger in radius than the white one, so only a thin
        // dark rim shows around the thumb.
        paint.setColor(0x33000000);
        canvas.drawCircle(cx, cy, r - border / 2f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r - border, paint);
    }

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }
}
