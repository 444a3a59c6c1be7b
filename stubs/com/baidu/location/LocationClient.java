// Stand-in for the Baidu Location SDK's LocationClient (com.baidu.location). There is no
// positioning hardware: the device's position is a setting, the application's manifest
// meta-data "location_lat", "location_lng" (degrees, in the coordinate type asked for) and
// "location_addr" (address text). Missing keys fall back to Tian'anmen, Beijing. The device does
// not move, so each start() delivers one fix to the registered listeners, posted to the main
// looper.
package com.baidu.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    static final double DEFAULT_LATITUDE = 39.908823;
    static final double DEFAULT_LONGITUDE = 116.39747;
    static final String DEFAULT_ADDRESS = "北京市东城区东长安街";

    private final Context context;
    private final LocationClientOption option;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean started;

    public LocationClient(Context context, LocationClientOption option) {
        this.context = context;
        this.option = option != null ? option : new LocationClientOption();
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final BDLocation location = readFix();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation readFix() {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no settings: the defaults below apply
        }
        BDLocation location = new BDLocation();
        location.setLatitude(readDouble(meta, "location_lat", DEFAULT_LATITUDE));
        location.setLongitude(readDouble(meta, "location_lng", DEFAULT_LONGITUDE));
        if (option.isNeedAddress) {
            Object address = meta != null ? meta.get("location_addr") : null;
            location.setAddrStr(address != null ? address.toString() : DEFAULT_ADDRESS);
        }
        return location;
    }

    /** aapt stores a numeric meta-data value as a Float or an Integer, other values as text. */
    private static double readDouble(Bundle meta, String key, double fallback) {
        Object value = meta != null ? meta.get(key) : null;
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
