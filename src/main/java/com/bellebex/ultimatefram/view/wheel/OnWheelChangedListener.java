package com.bellebex.ultimatefram.view.wheel;

/**
 * 滑轮当前项变化的监听
 */
public interface OnWheelChangedListener {
    /**
     * @param oldValue 变化前的当前项下标
     * @param newValue 变化后的当前项下标
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
