/*
 * A load-more list backed by SwipeListView, with setters that pass swipe listeners and
 * non-swipeable positions straight through to it. The base constructor calls createAbsListView
 * before this class's constructor body runs, and that is where the swipe list is stored.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.OnSwipeListener;
import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeListView;

public class ReloadSwipeListView extends ReloadListView {

    /**
     * Having no initializer, it keeps the instance set in createAbsListView after super returns.
     */
    private SwipeListView swipeListView;

    public ReloadSwipeListView(Context context) {
        this(context, null);
    }

    public ReloadSwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReloadSwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected AbsListView createAbsListView() {
        swipeListView = new SwipeListView(getContext());
        return swipeListView;
    }

    @Override
    public AbsListView getAbsListView() {
        return getSwipeListView();
    }

    @Override
    public ListView getListView() {
        return getSwipeListView();
    }

    public SwipeListView getSwipeListView() {
        // Goes through ReloadListView.getListView to the base class's list, so neither override
        // here calls back into itself.
        return (SwipeListView) super.getListView();
    }

    public void setOnSwipeItemClickListener(SwipeListView.OnSwipeItemClickListener onSwipeItemClickListener) {
        swipeListView.setOnSwipeItemClickListener(onSwipeItemClickListener);
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        swipeListView.setOnSwipeListener(onSwipeListener);
    }

    public void setItemUnableSwipe(int... positions) {
        // Positions are forwarded unchanged, as an empty array when none are given.
        swipeListView.setItemUnableSwipe(positions);
    }
}
