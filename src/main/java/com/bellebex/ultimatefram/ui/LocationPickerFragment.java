/*
 * Shows a Baidu map that works in one of three modes, chosen by the "s_baidu_map_type" argument:
 * pick a point, return the device's position, or start navigation to a given point.
 * setCustomContentView reads the arguments and builds the MapView. initEvent then sets up click
 * handling and title-bar text for the mode, sets the zoom, and starts LocationHelper with this
 * fragment as its callback. Each fix arrives in onReceiveLocation, which converts it and stores it
 * as the current position. The right title-bar button then returns a result or opens navigation,
 * and the lifecycle methods pause, resume and release the map view and location client.
 */
package com.bellebex.ultimatefram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.LocationHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;

import java.util.Map;

/*
* 关于位置选择
* */
public class LocationPickerFragment extends BaseNetFragment implements LocationHelper.LocationCallback {

    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * Target point from the arguments, overwritten by each tap in select mode; 0.0 is read as
     * unset.
     */
    private double latitude;
    /**
     * Latest device fix after coordinate conversion; startNavigation uses it as the start point.
     */
    private double currentLatitude;
    private double longitude;
    private double currentLongitude;
    private ErrorReceiver receiver;
    private LocationHelper locationHelper;
    private String address;
    private String mapType;
    private String currentAddress;


    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public View setCustomContentView() {
        // The helper is given the application context, not the fragment's context.
        locationHelper = new LocationHelper(getContext().getApplicationContext());
        // The coordinates are unboxed by cast, so a missing d_latitude or d_longitude entry throws
        // instead of reading as zero.
        Map<String, Object> argument = getArgument(new String[]{"d_latitude", "d_longitude", "s_address",
                "s_baidu_map_type"});
        latitude = (double) argument.get("d_latitude");
        longitude = (double) argument.get("d_longitude");
        address = (String) argument.get("s_address");
        mapType = (String) argument.get("s_baidu_map_type");
        BaiduMapOptions options = new BaiduMapOptions();
        // The map opens centred on the target only when both coordinates are nonzero; otherwise a
        // progress dialog waits for the first fix, and onReceiveLocation dismisses it.
        if (latitude != 0.0 && longitude != 0.0) {
            LatLng position = new LatLng(latitude, longitude);
            MapStatus mapStatus = new MapStatus.Builder().target(position).build();
            options.mapStatus(mapStatus);
        } else {
            showProgress(0);
        }
        mapView = new MapView(getContext(), options);
        baiduMap = mapView.getMap();
        // NORMAL mode with direction on; the null marker keeps the SDK's default icon.
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        // Uses a looser test than the centring check above: for example (0.0, 120.5) gets a
        // marker, but the map is not centred on it.
        if (latitude != 0.0 || longitude != 0.0) {
            showLocation(latitude, longitude);
        }
        mapView.setClickable(true);
        mapView.setLongClickable(true);
        return mapView;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle saveInstance) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_location_message);
        setFlexRightTextEnable(false);
        // Select mode registers the tap listener and then falls through to default, so it also
        // gets the send label; navi mode gets the navigation label; any other mode gets send.
        switch (mapType) {
            case "s_map_type_select":
                baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        selectLocation(latLng, "");

                    }

                    @Override
                    public boolean onMapPoiClick(MapPoi mapPoi) {
                        selectLocation(mapPoi.getPosition(), mapPoi.getName());
                        return false;
                    }

                    // Each pick clears all overlays first, so only one marker shows. A plain map
                    // tap stores an empty address, while a POI tap stores the POI name.
                    private void selectLocation(LatLng latLng, String address) {
                        LocationPickerFragment.this.latitude = latLng.latitude;
                        LocationPickerFragment.this.longitude = latLng.longitude;
                        LocationPickerFragment.this.address = address;
                        LocationPickerFragment.this.clearMap();
                        LocationPickerFragment.this.addMarker(latLng);
                    }
                });
            default:
                setFlexRightText(getString(R.string.text_send));
                break;
            case "s_map_type_navi":
                setFlexRightText(getString(R.string.text_navigation));
                break;
        }

        // Sets zoom 17 before any fix arrives; onReceiveLocation later animates to the fix at the
        // same zoom.
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.zoomTo(17);
        baiduMap.setMapStatus(statusUpdate);
        locationHelper.startLocating(this);
        // The receiver is kept in a field so onDestroy can unregister it.
        locationHelper.registerReceiver(getContext(), receiver = new ErrorReceiver());

    }

    private void showLocation(double latitude, double longitude) {
        markLocation(latitude, longitude);
    }

    @Override
    public void onShowProgress(IosProgressDialog progressDialog, int dialogId) {
        // Pressing back while locating leaves the fragment. The ACTION_DOWN check pops only once
        // per press, and returning false leaves the key to the dialog as well.
        progressDialog.setMessage(getString(R.string.text_making_sure_your_location)).addOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    popBackStack();
                }
                return false;
            }
        });

    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // The right button stays disabled until the first fix, so navigation always has a start
        // point.
        setFlexRightTextEnable(true);
        dismissProgress();
        // Clearing also removes a picked or argument marker, so after a fix only the
        // current-position marker remains.
        clearMap();
        currentAddress = bdLocation.getAddrStr();
        // The raw fix is kept in currentLatitude and currentLongitude before conversion, and
        // is replaced by the converted point once conversion is done.
        LatLng centerLatLng = new LatLng(currentLatitude = bdLocation.getLatitude(), currentLongitude = bdLocation.getLongitude());
        CoordinateConverter converter = new CoordinateConverter();
        converter.coord(centerLatLng);
        // Converts the fix from the COMMON coordinate type into the map's coordinate system before
        // it is stored and drawn.
        converter.from(CoordinateConverter.CoordType.COMMON);
        LatLng desLatLng = converter.convert();
        currentLatitude = desLatLng.latitude;
        currentLongitude = desLatLng.longitude;
        addMarker(desLatLng);
        animateToLocation(desLatLng);
    }


    @Override
    public void onRightClickListener() {
        // Navi mode opens navigation. Select mode returns the picked point. Any other mode returns
        // the helper's own fix and address.
        switch (mapType) {
            case "s_map_type_navi":
                startNavigation();
                break;
            case "s_map_type_select":
                Intent intent = new Intent();
                // A zero coordinate counts as not picked and falls back to the helper's fix. The
                // address is still the picked one, the argument's, or empty after a plain tap.
                intent.putExtra("d_latitude", latitude == 0.0 ? locationHelper.getLatitude() : latitude);
                intent.putExtra("d_longitude", longitude == 0.0 ? locationHelper.getLongitude() : longitude);
                intent.putExtra("s_address", address);
                setResult(110, Activity.RESULT_OK, intent);
                break;
            default:
                Intent result = new Intent();
                result.putExtra("d_latitude", locationHelper.getLatitude());
                result.putExtra("d_longitude", locationHelper.getLongitude());
                result.putExtra("s_address", locationHelper.getAddress());
                setResult(110, Activity.RESULT_OK, result);
                break;
        }
    }

    // 简单导航
    private void startNavigation() {
        // Navigation runs from the converted current fix and its address to the target from the
        // arguments or the latest pick.
        LatLng startPoint = new LatLng(currentLatitude, currentLongitude);
        LatLng endPoint = new LatLng(latitude, longitude);
        NaviParaOption para = new NaviParaOption();
        para.startPoint(startPoint).startName(currentAddress);
        para.endPoint(endPoint).endName(address);
        try {
            BaiduMapNavigation.openBaiduMapNavi(para, getContext());
        } catch (BaiduMapAppNotSupportNaviException e) {
            // Dialog id 1 goes to onCreateDialog, which builds the same install-or-update alert
            // whatever the id.
            showDialog(1, null, null);
        }
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object obj) {
        return new IosAlertDialog(getContext()).setSingleButton(true).setTitle("您尚未安装百度地图app或app版本过低,请先安装或更新!");
    }


    /**
     * Markers are draggable at z-index 4, but a drag does not change the stored latitude and
     * longitude.
     */
    private MarkerOptions createMarker(LatLng latLng) {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)).
                zIndex(4).draggable(true).animateType(MarkerOptions.MarkerAnimateType.grow);
        return options;
    }


    /**
     * Removes every overlay, markers included.
     */
    private void clearMap() {
        baiduMap.clear();
    }


    private void markLocation(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        addMarker(latLng);
    }

    private void addMarker(LatLng latLng) {
        MarkerOptions options = createMarker(latLng);
        baiduMap.addOverlay(options);
    }

    private void animateToLocation(LatLng center) {
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLngZoom(center, 17);
        baiduMap.animateMapStatus(statusUpdate);
    }


    @Override
    public void onPause() {
        // The progress dialog is dismissed so it is not left showing while paused, and the
        // location client stops until onResume starts it again.
        dismissProgress();
        mapView.onPause();
        locationHelper.stopClient();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        locationHelper.startClient();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the client and drops the callback before the map view is destroyed, then
        // unregisters the receiver that initEvent registered.
        locationHelper.stopClient();
        locationHelper.unregisterListener();
        mapView.onDestroy();
        getContext().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onConnComplete(String key, int resId, Object[] result) {

    }


    /**
     * Handles broadcasts from the location layer: a key-check failure is only logged, and a
     * network error is shown to the user through sendMessage.
     */
    public class ErrorReceiver extends BroadcastReceiver {

        public ErrorReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these two action strings are acted on; any other action is ignored.
            String action = intent.getAction();
            if (action.equals("permission check error")) {
                // API Key 校验失败
                Logger.debug(getClass().getSimpleName() + ": " + getString(R.string.text_key_error_please_check));
            } else if (action.equals("network error")) {
                // 当前网络不稳定，请检查网络设置
                sendMessage(null, getString(R.string.text_network_error), null, 94208);
            }
        }
    }
}
