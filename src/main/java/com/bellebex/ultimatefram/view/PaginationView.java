/*
 * Lays its children out one below another, each as tall as the view, and lets the user drag the
 * current page vertically. A gesture detector (vertical-dominant scroll) and a ViewDragHelper both
 * look at each touch, and interception needs both to agree. While a page moves, the neighbouring
 * page is offset to stay flush above or below it. On release the page either snaps back or slides
 * one page height, after which the listener gets the new index. The shared swipeUp flag is reset
 * on every position change and decides which neighbour follows and which direction a release may
 * change page.
 */
package com.bellebex.ultimatefram.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stacks its children as full-height pages and pages between them by vertical dragging.
 */
public class PaginationView extends ViewGroup {

    private final ViewDragHelper dragHelper;

    private final GestureDetectorCompat gestureDetector;

    private int minFlingVelocity;
    private int dragThreshold;

    /**
     * True if we are swiping up, otherwise down.
     */
    private boolean swipeUp;

    /**
     * Index of current page.
     */
    private int currentPage;

    private OnPaginationListener listener;

    public PaginationView(Context context) {
        this(context, null);
    }

    public PaginationView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PaginationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A sensitivity above 1 shrinks the helper's touch slop, so drags are captured sooner.
        dragHelper = ViewDragHelper.create(this, 10.0F, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);

        gestureDetector = new GestureDetectorCompat(context, new GestureListener());

        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        // Minimum distance a page must be dragged from top 0 before a release can change page.
        dragThreshold = 3 * ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void resetToFirstPage() {
        if (currentPage != 0) {
            final int height = getMeasuredHeight();
            // Pages from index 2 jump straight to their laid-out slots, for example with height
            // 1000, i=2 and top 400 the offset is 1600, giving top 2000. Page 1 is not moved here;
            // it follows page 0 through onViewPositionChanged while page 0's top is negative.
            for (int i = 2; i < getChildCount(); i++) {
                final View page = getChildAt(i);
                page.offsetTopAndBottom(height * i - page.getTop());
            }
            dragHelper.smoothSlideViewTo(getChildAt(0), 0, 0);
            ViewCompat.postInvalidateOnAnimation(PaginationView.this);
            // Also updates currentPage.
            notifyPageSelected(0);
        }
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation one frame and keeps requesting frames until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Set the top offset of the page to on top of dragging page.
     *
     * @param draggingPage the dragging page.
     */
    private void offsetAdjacentPage(View draggingPage) {
        // With height 1000 and the dragged page at top -200 moving up, the next page is placed at
        // top 800.
        final int pageIndex = indexOfChild(draggingPage);
        final int height = getMeasuredHeight();

        if (swipeUp) {
            if (pageIndex < getChildCount() - 1) {
                // Swipe up and there is next page.
                final View nextPage = getChildAt(pageIndex + 1);
                nextPage.offsetTopAndBottom(draggingPage.getTop() + height - nextPage.getTop());
            }
        } else {
            if (pageIndex != 0) {
                // Swipe down and there is previous page.
                final View previousPage = getChildAt(pageIndex - 1);
                previousPage.offsetTopAndBottom(draggingPage.getTop() - height - previousPage.getTop());
            }
        }
        ViewCompat.postInvalidateOnAnimation(PaginationView.this);
    }

    /**
     * Settle the captured page into new position.
     *
     * @param capturedPage the page captured by drag or fling.
     */
    private void settleCapturedPage(View capturedPage, float yVel) {
        // A page change needs all three: a neighbour in that direction, velocity beyond the fling
        // minimum in that direction (upward is negative), and a drag past dragThreshold. Otherwise
        // targetTop stays 0 and the page snaps back.
        final int pageIndex = indexOfChild(capturedPage);
        final int height = getMeasuredHeight();
        int targetTop = 0;
        boolean pageChange = false;

        if (swipeUp) {
            if (pageIndex < getChildCount() - 1
                    && -yVel > minFlingVelocity
                    && Math.abs(capturedPage.getTop()) > dragThreshold) {
                // Fast fling up and drag up beyond thresh, page index increase by one.
                targetTop = -height;
                pageChange = true;
            }
        } else {
            if (pageIndex != 0
                    && yVel > minFlingVelocity
                    && Math.abs(capturedPage.getTop()) > dragThreshold) {
                // Fast fling down and drag down beyond thresh, page index decrease by one.
                targetTop = height;
                pageChange = true;
            }
        }

        // ViewDragHelper allows this only during onViewReleased, which is this method's sole
        // caller.
        dragHelper.settleCapturedViewAt(0, targetTop);
        ViewCompat.postInvalidateOnAnimation(PaginationView.this);

        if (pageChange) {
            final int newPageIndex = swipeUp ? pageIndex + 1 : pageIndex - 1;
            currentPage = newPageIndex;
            notifyPageSelected(newPageIndex);
        }
    }

    private void notifyPageSelected(int index) {
        currentPage = index;
        if (listener != null) {
            listener.onPaginationSelected(index);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handle = false;

        // While a settle animation is still running, touches are not intercepted.
        if (!dragHelper.continueSettling(false)) {
            // The detector is fed every event, not just moves, so it sees the initial down.
            final boolean scrollDetected = gestureDetector.onTouchEvent(ev);

            boolean helperIntercept = false;
            try {
                helperIntercept = dragHelper.shouldInterceptTouchEvent(ev);
            } catch (Exception e) {
                // Exceptions from the drag helper are suppressed.
            }

            // Both must agree: the helper wants the gesture and the scroll is more vertical than
            // horizontal.
            if (helperIntercept && scrollDetected) {
                handle = true;
            }
        }
        return handle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            dragHelper.processTouchEvent(event);
        } catch (Exception e) {
            // Exceptions from the drag helper are suppressed.
        }
        // Claiming every event keeps the rest of the gesture coming to the drag helper.
        return true;
    }

    @Override
    protected void onLayout(boolean sizeChanged, int left, int top, int right, int bottom) {
        final int ccount = getChildCount();
        final int height = getMeasuredHeight();

        // Child i spans height*i to height*(i+1), so with height 1000 child 2 sits at 2000–3000.
        // Without a size change, children keep their current, possibly dragged, positions.
        if (sizeChanged) {
            for (int i = 0; i < ccount; i++) {
                final View child = getChildAt(i);
                child.layout(0, height * i, right - left, height * (i + 1));
            }
        } else {
            for (int i = 0; i < ccount; i++) {
                final View child = getChildAt(i);
                child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int ccount = getChildCount();

        for (int i = 0; i < ccount; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Each page's layout params are overwritten so every child fills the view's height.
            if (lp.height != LayoutParams.MATCH_PARENT) {
                lp.height = LayoutParams.MATCH_PARENT;
            }
        }

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The size comes from the specs alone; children do not affect it.
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    public void setPaginationListener(OnPaginationListener listener) {
        this.listener = listener;
    }

    public interface OnPaginationListener {
        void onPaginationSelected(int pageIndex);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // Any child can be captured.
            return true;
        }

        /**
         * A finger move of 50 px moves the page 10 px; integer division drops moves under 5 px.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Dividing the drag distance by 5 makes the drag harder, allowing over-drag
            // with elastic effect.
            return child.getTop() + (top - child.getTop()) / 5;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero range lets the helper treat vertical motion as a drag it may capture.
            return 1;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Recomputed on every move, including during settling, so a page above its rest
            // position counts as swiping up.
            swipeUp = top < 0;
            offsetAdjacentPage(changedView);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Only vertical velocity matters.
            settleCapturedPage(releasedChild, yvel);
        }
    }

    /**
     * Detects scrolling that is more vertical than horizontal.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Returning true marks the scroll as vertical-dominant, which onInterceptTouchEvent
            // reads as scrollDetected.
            return Math.abs(dy) > Math.abs(dx);
        }
    }
}
