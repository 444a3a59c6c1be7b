// Stand-in for the Baidu Map SDK's SDKInitializer (com.baidu.mapapi). There is no API key check
// and no native library to load, so initialising has nothing to do.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
