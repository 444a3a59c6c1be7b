/*
 * Hosts three HouseDataFrag tabs, for type codes "1", "2" and "3", in a ViewPagerSwitcher created
 * in code. The title bar follows the selected tab. The "发布" button opens HouseApplyReleaseFrag for
 * the current tab's type, and any result from it makes the current tab fetch its list again.
 */
package com.solmeza.shgj.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;

import java.util.LinkedList;
import java.util.List;

public class HouseRentFrag extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * Built in setCustomContentView and used later in initEvent, in the page callbacks and in
     * onActivityResult.
     */
    private ViewPagerSwitcher mVps;

    @Override
    public View setCustomContentView() {
        mVps = new ViewPagerSwitcher(getActivity());
        return mVps;
    }

    /**
     * Layout id 0, because the view comes from setCustomContentView.
     */
    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexRightText("发布");
        mVps.setTitles(new String[]{
                        getString(R.string.text_rental_housing),
                        getString(R.string.text_looking_for_a_roommate),
                        getString(R.string.text_looking_for_housing)}
        );
        mVps.setShowSeparators(false);
        mVps.setNavigationBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
        mVps.setLineHeight(2);
        List<Fragment> fragments = new LinkedList<>();
        // Each tab loads lazily, and its only argument is its type code.
        fragments.add(new HouseDataFrag()
                .setLazyLoad(true)
                .setLazyLoadCount(1)
                .setArgument(new String[]{"s_type"}, new Object[]{"1"})
        );

        fragments.add(new HouseDataFrag()
                .setLazyLoad(true)
                .setLazyLoadCount(1)
                .setArgument(new String[]{"s_type"}, new Object[]{"2"})
        );
        fragments.add(new HouseDataFrag()
                .setLazyLoad(true)
                .setLazyLoadCount(1)
                .setArgument(new String[]{"s_type"}, new Object[]{"3"})
        );
        // Sets the first tab's title by hand, since the listener is added only afterwards. This
        // call must follow setTitles because it reads the titles back.
        onPageSelected(0);
        mVps.setFragments(fragments, getChildFragmentManager());
        mVps.addOnPageChangeListener(this);
    }

    @Override
    public void onRightClickListener() {
        startFragmentForResult(new HouseApplyReleaseFrag()
                        .setArgument(
                                new String[]{"s_rent_type", "s"},
                                new Object[]{mVps.getCurrentItem() + 1, "2"}),
                1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the request and result codes and reloads whichever tab is current.
        BaseRecyclerFragment frag = (BaseRecyclerFragment) mVps.getCurrentFragment();
        frag.openUrl();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setFlexTitle((CharSequence) mVps.getTitles().get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
