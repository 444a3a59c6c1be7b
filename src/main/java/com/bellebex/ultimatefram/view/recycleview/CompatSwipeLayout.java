/*
 * Swipe layout that runs a gesture detector ahead of the parent's touch interception. While
 * swiping is disabled, a scroll wider than it is tall makes this layout claim the touch stream;
 * otherwise the parent's interception decides.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.marshalchen.ultimaterecyclerview.swipe.SwipeLayout;

public class CompatSwipeLayout  extends SwipeLayout {
    private final GestureDetectorCompat gestureDetector;

    public CompatSwipeLayout(Context context) {
        this(context, null, 0);
    }

    public CompatSwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompatSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event reaches the detector first, so it sees the whole gesture. Because && binds
        // tighter than ||, a horizontal scroll with swipe disabled returns true without calling
        // the parent's interception.
        return gestureDetector.onTouchEvent(ev) && !isSwipeEnabled() || super.onInterceptTouchEvent(ev);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // For example distanceX -8 and distanceY 3 gives 8 > 3, so true; equal distances give
            // false.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
}
