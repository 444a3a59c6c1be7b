// Stand-in for com.marshalchen.ultimaterecyclerview.ObservableScrollState of UltimateRecyclerView 0.7.x
// (served only by jcenter): the scroll direction reported when a touch ends.
package com.marshalchen.ultimaterecyclerview;

public enum ObservableScrollState {
    /** no movement since the touch went down */
    STOP,
    /** the content moved up (the scroll offset grew) */
    UP,
    /** the content moved down (the scroll offset shrank) */
    DOWN
}
