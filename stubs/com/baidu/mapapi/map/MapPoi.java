// Stand-in for the Baidu Map SDK's MapPoi (com.baidu.mapapi.map): a named point on the map. The
// plain map view has no POI data, so none is ever reported; the class exists for the listener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final String name;
    private final LatLng position;

    public MapPoi(String name, LatLng position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }
}
