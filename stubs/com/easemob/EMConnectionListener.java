// Stand-in for the Easemob chat SDK 2.x EMConnectionListener (com.easemob). The on-device chat
// store is always reachable, so only onConnected is ever called (on login, or when added while
// logged in).
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
