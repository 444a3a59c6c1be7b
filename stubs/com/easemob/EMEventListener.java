// Stand-in for the Easemob chat SDK 2.x EMEventListener (com.easemob).
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
