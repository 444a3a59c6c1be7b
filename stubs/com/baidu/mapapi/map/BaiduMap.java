// Stand-in for the Baidu Map SDK's BaiduMap (com.baidu.mapapi.map): the controller of a MapView.
// It keeps the map status and the markers, and maps screen points to coordinates with a plain
// Web-Mercator projection (256 px tiles, 2^zoom tiles across the world), so a tap on the view
// yields the coordinates under the finger.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    private final MapView view;
    private MapStatus status;
    private OnMapClickListener clickListener;
    private MyLocationConfiguration locationConfiguration;
    final List<MarkerOptions> markers = new ArrayList<>();

    BaiduMap(MapView view, MapStatus initial) {
        this.view = view;
        this.status = initial != null ? initial : new MapStatus.Builder().build();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        view.invalidate();
    }

    /** No animation: the new status applies at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        this.locationConfiguration = configuration;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.clickListener = listener;
    }

    public void addOverlay(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    void onTap(float x, float y) {
        if (clickListener != null) {
            clickListener.onMapClick(fromScreen(x, y));
        }
    }

    private double worldSize() {
        return 256 * Math.pow(2, status.zoom);
    }

    private static double mercatorX(double lng, double size) {
        return (lng + 180) / 360 * size;
    }

    private static double mercatorY(double lat, double size) {
        double phi = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * size;
    }

    /** Screen position of a point, relative to the view's top-left corner. */
    float[] toScreen(LatLng p) {
        double size = worldSize();
        double x = mercatorX(p.longitude, size) - mercatorX(status.target.longitude, size) + view.getWidth() / 2.0;
        double y = mercatorY(p.latitude, size) - mercatorY(status.target.latitude, size) + view.getHeight() / 2.0;
        return new float[]{(float) x, (float) y};
    }

    /** Coordinates under a screen position. */
    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double mx = mercatorX(status.target.longitude, size) + x - view.getWidth() / 2.0;
        double my = mercatorY(status.target.latitude, size) + y - view.getHeight() / 2.0;
        double lng = mx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my / size))));
        return new LatLng(lat, lng);
    }
}
