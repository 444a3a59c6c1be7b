package com.solmeza.shgj;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Ultra-ptr's scroll step re-posts itself until its Scroller's time is up. Under the paused
 * looper the clock stands still, so a header that closes while the looper idles would never
 * finish: each step moves the clock on one frame first, as time passes between frames on a
 * device. Applied to every test in robolectric.properties.
 */
@Implements(className = "in.srain.cube.views.ptr.PtrFrameLayout$ScrollChecker", isInAndroidSdk = false)
public class PtrFrameClock {
    @RealObject
    private Object realChecker;

    @Implementation
    protected void run() {
        SystemClock.sleep(16);
        reflector(ScrollCheckerReflector.class, realChecker).run();
    }

    @ForType(className = "in.srain.cube.views.ptr.PtrFrameLayout$ScrollChecker")
    interface ScrollCheckerReflector {
        @Direct
        void run();
    }
}
