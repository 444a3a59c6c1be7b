/*
 * Callback run for each registered listener when a pull on CompatPtrFrame starts a refresh.
 */
package com.bellebex.ultimatefram.view.listview;

public interface OnRefreshListener {
    /**
     * 下拉刷新事件
     */
    void onRefresh();
}
