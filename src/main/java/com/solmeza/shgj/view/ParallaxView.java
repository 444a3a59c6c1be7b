/*
 * Stacks two children and lets the user drag the second (bottom) one vertically. The first (top)
 * one follows so that its bottom edge stays on the bottom view's top, and it fades with the drag.
 * onFinishInflate picks the children. onMeasure gives the bottom view this view's full height.
 * ViewDragHelper moves the bottom view, and the callback clamps the position, moves the top view
 * and notifies listeners. onLayout restores the dragged positions that a relayout would reset.
 */
package com.solmeza.shgj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ParallaxView extends LinearLayout {

  private View topView;
  private View bottomView;
  private ViewDragHelper dragHelper;
  private GestureDetector gestureDetector;
  private ArrayList<OnParallaxChangeListener> parallaxListeners;

  public ParallaxView(Context context) {
    this(context, null);
  }

  public ParallaxView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ParallaxView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initDragHelper(context);
  }

  @TargetApi(21)
  public ParallaxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initDragHelper(context);
  }

  private void initDragHelper(Context context) {
    // The helper is created with sensitivity 10 and tracks drags from the top edge.
    dragHelper = ViewDragHelper.create(this, 10, new DragCallback());
    dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_TOP);
    gestureDetector = new GestureDetector(context, new ScrollGestureListener());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Exceptions from the helper are swallowed. Returning true keeps this view receiving the whole
    // gesture.
    try {
      dragHelper.processTouchEvent(event);
    } catch (Exception ignored) {
    }
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Both are computed before the && so the gesture detector sees every event. Short-circuiting
    // would starve it of events. Interception needs the helper's consent and a mostly vertical
    // scroll.
    boolean interceptTouchEvent = dragHelper.shouldInterceptTouchEvent(event);
    boolean scroll = gestureDetector.onTouchEvent(event);
    return (interceptTouchEvent && scroll);
  }

  @Override
  public void computeScroll() {
    // Redraws on each frame while the helper is still settling a view.
    if (dragHelper.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Forces the bottom view to match the width and to take this view's measured height, e.g.
    // 1000px. It re-measures only when that changed.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
    if (params.height != getMeasuredHeight() || params.width != LinearLayout.LayoutParams.MATCH_PARENT) {
      params.width = LinearLayout.LayoutParams.MATCH_PARENT;
      params.height = getMeasuredHeight();
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Offsets are read before super.onLayout restacks the children. If the top view had been
    // dragged above 0, both offsets are put back.
    int topTop = topView.getTop();
    int topBottom = bottomView.getTop();
    super.onLayout(changed, l, t, r, b);
    if (topTop < 0) {
      topView.layout(topView.getLeft(), topTop, topView.getRight(), topTop + topView.getHeight());
      bottomView.setTop(topBottom);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // At least two inflated children are required, since onMeasure and onLayout dereference both.
    topView = getChildAt(0);
    bottomView = getChildAt(1);
  }

  public void addParallaxListener(OnParallaxChangeListener parallaxListener) {
    // The list is created lazily and duplicates are allowed. Null entries are skipped at dispatch.
    if (parallaxListeners == null) {
      parallaxListeners = new ArrayList<>();
    }
    parallaxListeners.add(parallaxListener);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (parallaxListeners != null) {
      // Listeners are dropped on detach and must be added again after reattaching.
      parallaxListeners.clear();
    }
    super.onDetachedFromWindow();
  }

  private class DragCallback extends ViewDragHelper.Callback {

    @Override
    public boolean tryCaptureView(View view, int i) {
      // Only the bottom view can be dragged.
      return view == bottomView;
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      // E.g. with a 400px top view, -20 becomes 0, and 450 moving down (dy 30) becomes 400. Moving
      // up above 400 passes through unclamped.
      if (top <= 0) {
        top = 0;
      } else {
        if (top >= topView.getHeight() && dy > 0) {
          top = topView.getHeight();
        }
      }
      return top;
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) { }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      // Moves the top view so its top is the bottom view's top minus its height. E.g. height 400,
      // bottom top 300 and top view top 0 give dTop -100. Alpha is then 300/400 + 0.2 = 0.95.
      int dTop = changedView.getTop() - topView.getHeight() - topView.getTop();
      topView.offsetTopAndBottom(dTop);
      topView.setAlpha((float) changedView.getTop() / topView.getHeight() + 0.2F);

      ViewCompat.postInvalidateOnAnimation(ParallaxView.this);
      if(parallaxListeners != null) {
        for(OnParallaxChangeListener listener : parallaxListeners) {
          if(listener != null) {
            listener.onParallaxChange(topView.getTop(), dx, dy);
          }
        }
      }
    }

    @Override
    public int getViewVerticalDragRange(View child) {
      // Any positive range lets ViewDragHelper accept vertical drags of the captured view.
      return 1;
    }
  }

  private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // The gesture counts only when it is more vertical than horizontal, e.g. dx 3 and dy 8 give
      // true.
      return Math.abs(distanceY) > Math.abs(distanceX);
    }
  }

  public interface OnParallaxChangeListener {
    void onParallaxChange(int topPos, float distX, float distY);
  }

}
