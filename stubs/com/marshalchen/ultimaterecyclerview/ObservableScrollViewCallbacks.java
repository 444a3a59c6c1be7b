// Stand-in for com.marshalchen.ultimaterecyclerview.ObservableScrollViewCallbacks of UltimateRecyclerView 0.7.x
// (served only by jcenter): scroll and touch callbacks of an UltimateRecyclerView.
package com.marshalchen.ultimaterecyclerview;

public interface ObservableScrollViewCallbacks {
    /**
     * @param scrollY     vertical scroll offset of the list, in pixels
     * @param firstScroll true for the first scroll after a touch went down
     * @param dragging    true while a finger is on the list
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ObservableScrollState scrollState);
}
