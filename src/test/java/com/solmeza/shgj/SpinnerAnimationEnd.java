package com.solmeza.shgj;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.view.animation.Animation;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.ForType;

import java.util.List;

/**
 * SwipeRefreshLayout learns that its spinner's animation is over (and only then calls its refresh
 * listener) from the view's onAnimationEnd, which a device's draw calls. Robolectric runs view
 * animations without drawing and just clears one that is over: here that clearing tells the view,
 * on the next turn of the looper, as the next frame would. Put on a test that pulls a
 * SwipeRefreshLayout with @Config(shadows = SpinnerAnimationEnd.class).
 */
@Implements(className = "android.support.v4.widget.CircleImageView", isInAndroidSdk = false)
public class SpinnerAnimationEnd extends ShadowView {
    @RealObject
    private View realSpinner;

    /** How many animations the view had when it was last told of one's end. */
    private int told;

    @Filter
    @Override
    protected void clearAnimation() {
        super.clearAnimation();
        List<Animation> all = getAnimations();
        if (all.size() > told && all.get(all.size() - 1).hasEnded()) {
            told = all.size();
            realSpinner.post(() -> reflector(SpinnerReflector.class, realSpinner).onAnimationEnd());
        }
    }

    @ForType(className = "android.support.v4.widget.CircleImageView")
    interface SpinnerReflector {
        void onAnimationEnd();
    }
}
