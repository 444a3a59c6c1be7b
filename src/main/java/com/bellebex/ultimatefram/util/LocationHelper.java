/*
 * Wraps the Baidu location client. startLocating configures and starts it, this helper receives
 * each fix as the registered listener, and only fixes whose coordinates changed are forwarded to
 * one LocationCallback. The last forwarded fix backs the latitude, longitude and address getters,
 * which have nothing to read until a first fix arrives.
 */
package com.bellebex.ultimatefram.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.bellebex.ultimatefram.app.CameraUtils;

public class LocationHelper implements BDLocationListener {
    private final Context context;
    private LocationClient client;
    private LocationClientOption option;
    private LocationCallback listener;
    private BDLocation lastLocation;


    public interface LocationCallback {
        void onReceiveLocation(BDLocation location);
    }

    public LocationHelper(Context context) {
        this.context = context;
        // The SDK is initialized here. A missing coarse-location permission only posts a message,
        // and construction still completes.
        SDKInitializer.initialize(context);
        if (!CameraUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            UiHandler.sendMessage(UiHandler.UiMessage.create(null, "请开启定位权限!", null), 94208);
    }

    /**
     * Every call builds a new option and client and replaces the old ones; the previous client is
     * stopped and unregistered first.
     */
    public LocationHelper startLocating(LocationCallback callback) {
        option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
        option.setCoorType("gcj02");//设置返回的定位结果坐标系
        int span = 30000;
        option.setScanSpan(span);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setNeedDeviceDirect(true);
        if (client != null) {
            client.unRegisterLocationListener(this);
            client.stop();
        }
        client = new LocationClient(context, option);
        this.listener = callback;
        client.registerLocationListener(this);
        startClient();
        return this;
    }

    public void unregisterListener() {
        // Assumes startLocating has already run, since client stays null until then.
        client.unRegisterLocationListener(this);
    }

    public void startClient() {
        // Does nothing while the client is running, so repeated calls start it only once.
        if (client != null && !client.isStarted()) {
            client.start();
        }
    }

    public void stopClient() {
        if (client != null) {
            client.stop();
        }
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        // The receiver is registered on the given context for these two action strings and has to
        // be unregistered on that same context.
        context.registerReceiver(receiver, iFilter);
    }

    public double getLatitude() {
        // Throws a NullPointerException if no fix has been forwarded yet; the same holds for
        // getLongitude and getAddress.
        return lastLocation.getLatitude();
    }

    public double getLongitude() {
        return lastLocation.getLongitude();
    }

    public String getAddress() {
        return lastLocation.getAddrStr();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if (listener != null && location != null) {
            // Only a change in exact coordinates passes. For example, a fix with the same latitude
            // and longitude but a new address is dropped, and lastLocation keeps the old fix.
            // Fixes that arrive while no callback is set are neither stored nor forwarded.
            if (lastLocation == null || lastLocation.getLatitude() != location.getLatitude() || lastLocation.getLongitude() != location.getLongitude()) {
                lastLocation = location;
                listener.onReceiveLocation(location);
            }
        }
    }

}
