package com.bellebex.ultimatefram.view.viewpager;

import android.view.View;
import android.view.ViewGroup;

/**
 * ImageLoopAdapter passes the real index here, already reduced by getRealPosition.
 */
public interface OnPageItemClickListener {
    /**
     * 当页面被点击的时候，点击事件的回调
     * @param position
     *      点击地点的pos
     * @param itemView
     *      被点击的View
     * @param parentView
     *      View的父View; 注意，这里是ViewPager
     */
    void onPageItemClick(int position, View itemView, ViewGroup parentView);
}
