// Stand-in for the Baidu Map SDK's BitmapDescriptor (com.baidu.mapapi.map): a marker image, kept
// as a drawable resource id and loaded when the map view draws it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int resId;
    private Drawable drawable;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    Drawable getDrawable(Context context) {
        if (drawable == null) {
            drawable = context.getResources().getDrawable(resId);
        }
        return drawable;
    }
}
