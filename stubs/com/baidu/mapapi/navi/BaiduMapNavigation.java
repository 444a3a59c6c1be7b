// Stand-in for the Baidu Map SDK's BaiduMapNavigation (com.baidu.mapapi.navi). There is no Baidu
// Map app to hand the route to, so navigation is never supported.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {
    public static void openBaiduMapNavi(NaviParaOption option, Context context) throws BaiduMapAppNotSupportNaviException {
        throw new BaiduMapAppNotSupportNaviException("navigation is not supported on this device");
    }
}
