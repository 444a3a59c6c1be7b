// Stand-in for com.marshalchen.ultimaterecyclerview.swipe.SwipeLayout of UltimateRecyclerView 0.7.x
// (served only by jcenter): a row whose last child (the surface) is dragged to the left to reveal the first
// child (the menu behind it) at the right edge.
package com.marshalchen.ultimaterecyclerview.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A ViewDragHelper moves the surface horizontally between the left padding and a point one menu
 * width further left. surfaceOffset records that shift so that onLayout can apply it again after
 * the frame lays out its children. Touches are intercepted only while swiping is enabled and there
 * are at least two children. On release, a leftward fling, or a release with no speed past half
 * the menu width, settles the row open; anything else closes it. open and close go through
 * moveSurface, which either animates through computeScroll or jumps at once.
 */
public class SwipeLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    private boolean swipeEnabled = true;
    /** horizontal offset of the surface: 0 closed, -menu width open */
    private int surfaceOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            close(false);
        }
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    public boolean isOpen() {
        return surfaceOffset != 0;
    }

    public void open() {
        View bottom = getBottomView();
        if (bottom != null) moveSurface(-bottom.getWidth(), true);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        moveSurface(0, smooth);
    }

    /** @param offset 0 to close, minus the menu width to open */
    private void moveSurface(int offset, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) return;
        int left = getPaddingLeft() + offset;
        if (smooth && dragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            surface.offsetLeftAndRight(left - surface.getLeft());
            surfaceOffset = offset;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View menu = getBottomView();
        if (menu != null) {
            // the menu sits at the right edge, behind the surface
            int width = right - left;
            menu.layout(width - getPaddingRight() - menu.getMeasuredWidth(), menu.getTop(),
                    width - getPaddingRight(), menu.getBottom());
        }
        View surface = getSurfaceView();
        if (surface != null && surfaceOffset != 0) {
            surface.offsetLeftAndRight(surfaceOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return swipeEnabled && child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            View menu = getBottomView();
            return menu == null ? 0 : menu.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            View menu = getBottomView();
            int min = getPaddingLeft() - (menu == null ? 0 : menu.getWidth());
            return Math.max(min, Math.min(left, getPaddingLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            surfaceOffset = left - getPaddingLeft();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            View menu = getBottomView();
            int menuWidth = menu == null ? 0 : menu.getWidth();
            boolean open = xvel < 0 || (xvel == 0 && -surfaceOffset > menuWidth / 2);
            dragHelper.settleCapturedViewAt(getPaddingLeft() - (open ? menuWidth : 0), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }
}
