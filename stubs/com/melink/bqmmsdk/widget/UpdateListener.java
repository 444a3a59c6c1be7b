// Stand-in for the BQMM emoji SDK's UpdateListener (com.melink.bqmmsdk.widget): asked to redraw
// when an animated emoji changes frame.
package com.melink.bqmmsdk.widget;

public interface UpdateListener {
    void update();
}
