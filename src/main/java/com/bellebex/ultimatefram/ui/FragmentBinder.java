package com.bellebex.ultimatefram.ui;

/**
 * 将 BaseFragment 绑定到宿主 Activity
 */
public interface FragmentBinder {

    /**
     * 在 Fragment 内容视图就绪之后、initView 之前调用
     */
    void bind(ActivityHost host, BaseFragment fragment);
}
