// Stand-in for the Baidu Map SDK's MapView (com.baidu.mapapi.map): a plain view with no map tiles.
// It fills its area with a flat background, draws the markers at their projected positions, and
// reports taps to BaiduMap's click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private final BaiduMap map;
    private float downX, downY;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xfff5f3ef);
        map = new BaiduMap(this, options != null ? options.mapStatus : null);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        invalidate();
    }

    /**
     * Empty in this stub, whereas the SDK's onPause pauses map rendering.
     */
    public void onPause() {
    }

    public void onDestroy() {
        map.markers.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<MarkerOptions> sorted = new ArrayList<>(map.markers);
        Collections.sort(sorted, new Comparator<MarkerOptions>() {
            @Override
            public int compare(MarkerOptions a, MarkerOptions b) {
                return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
            }
        });
        for (MarkerOptions marker : sorted) {
            if (marker.position == null || marker.icon == null) {
                continue;
            }
            Drawable icon = marker.icon.getDrawable(getContext());
            float[] p = map.toScreen(marker.position);
            int w = Math.max(icon.getIntrinsicWidth(), 1);
            int h = Math.max(icon.getIntrinsicHeight(), 1);
            // The marker's bottom centre sits on its position.
            icon.setBounds((int) p[0] - w / 2, (int) p[1] - h, (int) p[0] + w - w / 2, (int) p[1]);
            icon.draw(canvas);
        }
    }

    /**
     * Unlike the SDK's MapView, drags and pinches neither pan nor zoom here; only a press and
     * release within touch slop reaches the click listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    map.onTap(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }
        return true;
    }
}
