/*
 * Builds a full-screen ViewPager in code and fills it with four image pages shown with a zoom-out
 * transition. setContentView returns 0 because setCustomContentView supplies the view instead. The
 * guidance type read there decides, in initEvent, whether the last page gets an overlay button.
 * Tapping that button opens LoginActivity.
 */
package com.solmeza.shgj.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.view.viewpager.ViewListAdapter;
import com.ToxicBakery.viewpager.transforms.ZoomOutTranformer;
import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.LoginActivity;

import java.util.ArrayList;

public class GuidanceFrag extends BaseFragment implements View.OnClickListener {
    private ViewPager vp;
    /**
     * Stays 0 unless the arguments carry a different i_guidance_type; only type 0 adds the button
     * to the last page.
     */
    private int mGuidanceType = 0;

    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public View setCustomContentView() {
        // initEvent reads mGuidanceType, so it must be set here first; without arguments it is
        // forced back to 0.
        if (getArguments() == null) {
            mGuidanceType = 0;
        } else {
            mGuidanceType = getArguments().getInt("i_guidance_type");
        }
        vp = new ViewPager(getActivity());
        vp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        vp.setFadingEdgeLength(0);
        vp.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return vp;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        int[] resIds = new int[]{R.drawable.icon_page_shopping, R.drawable
                .icon_page_service, R.drawable.icon_page_social, R.drawable
                .icon_page_personal_center};
        ArrayList<View> list = new ArrayList<View>(resIds.length);
        for (int i = 0; i < resIds.length; i++) {
            ImageView img = new ImageView(getActivity());
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.display(resIds[i], img, ImageLoader.ImageSource.DRAWABLE);
            // Only the final page, index 3 of 4, is wrapped in a RelativeLayout so the button can
            // sit above the image; every other page is the bare ImageView.
            if (mGuidanceType == 0 && i == resIds.length - 1) {
                RelativeLayout group = new RelativeLayout(getActivity());
                group.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                group.addView(img);
                TextView tv = new TextView(getActivity());
                tv.setText(R.string.text_experience_immediately);
                tv.setTextColor(getResources().getColor(R.color.c_343434));
                tv.setBackgroundResource(R.drawable.bg_corner_6_solid_white);
                tv.setPadding(30, 7, 30, 7);
                tv.setTextSize(17f);
                tv.setOnClickListener(this);
                tv.setClickable(true);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                // The button sits at 70% of the screen height, so with mScreenHeight 1920 the top
                // margin is 1344 pixels.
                params.topMargin = (int) (mScreenHeight * 0.7);
                tv.setLayoutParams(params);
                group.addView(tv);
                list.add(group);
            } else {
                list.add(img);
            }
        }
        // The transformer is set before the adapter, and the pages are drawn in reverse order as
        // the first argument is true.
        vp.setPageTransformer(true, new ZoomOutTranformer());
        vp.setAdapter(new ViewListAdapter(list));
    }

    @Override
    protected boolean canSetSystemBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        startActivity(LoginActivity.class, null, null, true);
    }

}
