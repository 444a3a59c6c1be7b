/*
 * Hosts an ImagePickFragment that gets the caller's intent extras plus b_is_finish set to true.
 * The open and close window animations come from the PhotoAlbumActAnim style.
 */
package com.bellebex.ultimatefram.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.bellebex.ultimatefram.R;

/**
 * 相册
 */
public class PhotoAlbumActivity extends UltimateActivity {
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // The animation style is layered over the theme first, so the attributes read next come
        // from it; the TypedArray is recycled once the resource ids are taken.
        theme.applyStyle(R.style.PhotoAlbumActAnim, true);
        TypedArray a = getTheme().
                obtainStyledAttributes(new int[]{android.R.attr.activityOpenEnterAnimation, android.R.attr.activityOpenExitAnimation});
        overridePendingTransition(a.getResourceId(0, 0), a.getResourceId(1, 0));
        a.recycle();
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle b = new Bundle();
        b.putBoolean("b_is_finish", true);

        ImagePickFragment fragment = new ImagePickFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.appendArguments(b);

        addFragment(fragment);
    }

    @Override
    public void finish() {
        // The close animation is overridden after super.finish(), because the override applies to
        // the transition that finish starts.
        super.finish();
        TypedArray a = getTheme().
                obtainStyledAttributes(new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        overridePendingTransition(a.getResourceId(0, 0), a.getResourceId(1, 0));
        a.recycle();
    }
}
