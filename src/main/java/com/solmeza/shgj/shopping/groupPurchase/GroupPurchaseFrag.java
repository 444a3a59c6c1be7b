/*
 * Hosts two group-buy lists, not yet open and open, as tabs in a ViewPagerSwitcher. setContentView
 * returns 0 because setCustomContentView builds the switcher. initEvent then needs that instance
 * to set titles, colours and pages. The pages go through the child fragment manager because they
 * are nested in this fragment.
 */
package com.solmeza.shgj.shopping.groupPurchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;

import java.util.ArrayList;
import java.util.List;

public class GroupPurchaseFrag extends BaseFragment {
    private ViewPagerSwitcher mVP;

    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public View setCustomContentView() {
        mVP = new ViewPagerSwitcher(getActivity());
        return mVP;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        List<Fragment> pagers = new ArrayList<>();
        pagers.add(new GroupPurchaseNotOpenFrag());
        pagers.add(new GroupPurchaseOpenFrag());
        // The titles must follow the order of the pagers list: not open first, then open.
        mVP.setTitles(new String[]{getString(R.string.text_not_open_group), getString(R.string.text_open_group)});
        mVP.setLineColor(getResources().getColor(R.color.c_f72828));
        mVP.setLineHeight(2);
        mVP.setTabColors(getResources().getColor(R.color.c_f72828), getResources().getColor(R.color.c_343434));
        mVP.setShowDivider(false);
        mVP.setShowSeparators(false);
        mVP.setFragments(pagers, getChildFragmentManager());

    }
}
