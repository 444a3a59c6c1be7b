/*
 * Supplies a FragmentPagerAdapter with fragments from a list kept by reference, one per page in
 * list order.
 */
package com.bellebex.ultimatefram.view.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bellebex.ultimatefram.util.ValueUtils;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public FragmentListAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A null or empty list reports zero pages and yields null for any position.
        return ValueUtils.isListEmpty(fragments) ? null : fragments.get(position);
    }

    @Override
    public int getCount() {
        return ValueUtils.isListEmpty(fragments) ? 0 : fragments.size();
    }
}
