/*
 * A list page whose rows can be swiped open: it supplies a layout holding a swipeable reload list,
 * and passes menu creation and menu-item clicks straight to that list view.
 */
package com.bellebex.ultimatefram.ui;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.view.listview.ReloadSwipeListView;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.OnSwipeListener;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeListView.OnSwipeItemClickListener;

/**
 * 有侧滑的listView
 */

public abstract class SimpleReloadSwipeListPage extends ReloadBasePage {

    @Override
    public int setContentView() {
        return R.layout.lay_simple_reload_swipelistview;
    }

    @Override
    public ReloadSwipeListView getReloadAbsListView() {
        // The cast only succeeds when the base page's list view is a ReloadSwipeListView, which
        // the layout chosen in setContentView is expected to provide.
        return (ReloadSwipeListView) super.getReloadAbsListView();
    }

    public void setMenuCreator(OnSwipeListener creator) {
        this.getReloadAbsListView().setOnSwipeListener(creator);
    }

    public void setOnMenuItemClickListener(OnSwipeItemClickListener onSwipeItemClickListener) {
        this.getReloadAbsListView().setOnSwipeItemClickListener(onSwipeItemClickListener);
    }

}
