package com.bellebex.ultimatefram.ui;

/**
 * 承载 BaseFragment 的 Activity
 */
public interface ActivityHost {

    /**
     * Fragment 创建视图时由此绑定到宿主，返回 null 表示不需要绑定
     */
    FragmentBinder getFragmentBinder();
}
