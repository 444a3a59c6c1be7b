/*
 * A ScrollView that shares vertical drags with a scrolling parent. While its content can still
 * scroll it keeps the parent from intercepting. When a drag starts at the top edge pulling down,
 * or at the bottom edge pushing up, it gives the rest of that gesture to the parent. A gesture
 * detector confirms the drag is mostly vertical before that hand-off, and scroll offsets are also
 * reported to an optional listener.
 */
package com.bellebex.ultimatefram.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public class CompatScrollView extends ScrollView {

    /**
     * Set on each ACTION_DOWN: true when the gesture began at the top or bottom of the content,
     * the only state in which a hand-off is considered.
     */
    private boolean atEdge = true;
    /**
     * While true the parent is asked not to intercept; it is cleared for the rest of a gesture
     * after a hand-off and reset on the next ACTION_DOWN.
     */
    private boolean parentInterceptAllowed = true;

    private final GestureDetectorCompat gestureDetector;
    private OnScrollChangeListener scrollChangeListener;

    public CompatScrollView(Context context) {
        this(context, null);
    }

    public CompatScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompatScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetectorCompat(context, new ScrollGestureListener());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompatScrollView(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        gestureDetector = new GestureDetectorCompat(context, new ScrollGestureListener());
    }

    private float lastTouchY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                parentInterceptAllowed = true;
                gestureDetector.onTouchEvent(ev);
                atEdge = getScrollY() == 0 || (getScrollY() + getHeight() >= getChildAt(0).getMeasuredHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!parentInterceptAllowed) {
                    setParentDisallowIntercept(false);
                    // Returning without calling super stops this view from scrolling for the
                    // remainder of the handed-off gesture.
                    return false;
                }
                // lastTouchY is only set on ACTION_DOWN, so the 2px threshold is measured from the
                // touch-down point; e.g. down at y=300 with scrollY 0, then a move to y=305 gives
                // 5 > 2 and releases the drag to the parent.
                if (atEdge && gestureDetector.onTouchEvent(ev)) {
                    if (y - lastTouchY > 2 && getScrollY() == 0) {
                        parentInterceptAllowed = false;
                        setParentDisallowIntercept(false);
                        return false;
                    }
                    if (lastTouchY - y > 2 && getScrollY() + getHeight() >= getChildAt(0).getMeasuredHeight()) {
                        parentInterceptAllowed = false;
                        setParentDisallowIntercept(false);
                        return false;
                    }
                }
                break;
        }
        setParentDisallowIntercept(parentInterceptAllowed);
        return super.dispatchTouchEvent(ev);
    }

    private void setParentDisallowIntercept(boolean disable) {
        ViewParent parent = this.getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disable);
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Reports a scroll only when vertical movement dominates, so sideways drags never
            // trigger the edge hand-off.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
