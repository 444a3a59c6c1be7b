/*
 * Pages through a caller-supplied list of views, adding each view to the pager when it is shown
 * and removing it when it is destroyed. An optional click callback reports the page position.
 */
package com.bellebex.ultimatefram.view.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 专为View设置的Adapter，可进行回调操作
 * 不负责有限、无限轮播，与{@link ImageLoopAdapter}形成对比
 */
public class ViewListAdapter extends PagerAdapter {
    private final List<View> views;
    private OnPageItemClickListener listener;

    public ViewListAdapter(List<View> items) {
        this.views = items;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone, so notifyDataSetChanged rebuilds them all from the current
        // list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        List<View> items = getViews();
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The list's own view is added, so it must not already have a parent; a click handler is
        // attached only if a listener is set when the page is built.
        final View v = getView(position);
        container.addView(v);
        if (listener != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPageItemClick(position, v, container);
                }
            });
        }
        return v;
    }

    private View getView(int position) {
        return getViews().get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public List<View> getViews() {
        return views;
    }

    public void setOnPageItemClickListener(OnPageItemClickListener listener) {
        this.listener = listener;
    }
}
