/*
 * Shows second-hand goods in two swipeable tabs, selling first and buying second, with a title-bar
 * action to post a listing. The post screen gets s_type as the current tab index plus one, so 1
 * for selling and 2 for buying, and when it returns under request code 5 the visible tab's list is
 * reloaded.
 */
package com.solmeza.shgj.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;

import java.util.ArrayList;
import java.util.List;

public class SecondHandFrag extends BaseFragment {
    protected ViewPagerSwitcher vpSwitcher;

    @Override
    public View setCustomContentView() {
        vpSwitcher = new ViewPagerSwitcher(getActivity());
        return vpSwitcher;
    }

    @Override
    public int setContentView() {
        // No layout resource is given; the ViewPagerSwitcher from setCustomContentView serves as
        // the content.
        return 0;
    }

    @Override
    public void initView() {
        setFlexTitle("二手物品");
        setOnFlexibleClickListener();
        setFlexRightText("发布信息");
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        List<Fragment> fragments = new ArrayList<>();
        // Titles and fragments match by order, so the first title labels GoodsSellFrag.
        vpSwitcher.setTitles(new String[]{"物品出售", "物品求购"});
        fragments.add(new GoodsSellFrag());
        fragments.add(new GoodsBuyFrag());
        vpSwitcher.setTabColors(getResources().getColor(R.color.c_18b4ed), getResources().getColor(R.color.c_343434));
        vpSwitcher.setLineColor(getResources().getColor(R.color.c_18b4ed));
        vpSwitcher.setFragments(fragments, getChildFragmentManager());
    }

    @Override
    public void onRightClickListener() {
        startFragmentForResult(new PostMessageFrag().setArgument(
                new String[]{"s_type"},
                new Object[]{vpSwitcher.getCurrentItem() + 1}), 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the result code; the cast requires the current tab's fragment to be a
        // BaseRecyclerFragment.
        if (requestCode == 5)
            ((BaseRecyclerFragment)vpSwitcher.getCurrentFragment()).openUrl();
    }
}
