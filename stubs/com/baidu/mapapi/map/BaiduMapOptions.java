// Stand-in for the Baidu Map SDK's BaiduMapOptions (com.baidu.mapapi.map): the initial map status.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
    MapStatus mapStatus;

    public BaiduMapOptions mapStatus(MapStatus status) {
        this.mapStatus = status;
        return this;
    }
}
