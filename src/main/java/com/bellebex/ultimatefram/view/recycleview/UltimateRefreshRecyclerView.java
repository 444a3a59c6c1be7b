/*
 * Extends the library recycler view with its own refreshing and refreshEnabled flags, a record of
 * added item decorations and a custom load-more footer. Some parent fields are private, so mHeader
 * and isLoadingMore are reached by reflection. setOnLoadMoreListener installs the footer into the
 * current UltimateViewAdapter, so it must run after the adapter is set; showLoadMore and
 * hideLoadMore then use the footer views it found. When given an OnRefreshListener,
 * setOnRefreshListeners wraps it in DefaultRefreshListener, which marks refreshing, schedules a
 * 10-second stop and calls the listener.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.marshalchen.ultimaterecyclerview.ui.DividerItemDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * UltimateRecyclerView with refresh state handling and a custom load-more footer.
 */
public class UltimateRefreshRecyclerView extends UltimateRecyclerView {
    private RecyclerView.ItemDecoration lastItemDecoration;//最后一个分界线
    private TextView loadMoreText;
    private ProgressBar loadMoreProgress;
    private OnRefreshListener refreshListener;
    /**
     * Own flag, written by the refresh callbacks and setRefreshingState and read by isRefreshing
     * and the timed stop.
     */
    protected boolean refreshing;
    /**
     * Read when setOnRefreshListeners runs; changing it afterwards does not touch a swipe layout
     * that is already set up.
     */
    protected boolean refreshEnabled = true;

    /**
     * Created on the first add; it holds decorations in call order, or at the index given.
     */
    private List<RecyclerView.ItemDecoration> itemDecorations;

    public UltimateRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public UltimateRefreshRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UltimateRefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        super.initViews();
        addItemDividerDecoration(getContext());
    }

    @Override
    public void addItemDividerDecoration(Context context) {
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST));
    }

    /**
     * Routed through the indexed overload so every decoration is recorded; -1 appends.
     */
    @Override
    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        addItemDecoration(decor, -1);
    }

    @Override
    public void addItemDecoration(RecyclerView.ItemDecoration decor, int index) {
        super.addItemDecoration(decor, index);
        if (itemDecorations == null)
            itemDecorations = new ArrayList<>();
        if (index < 0) {
            itemDecorations.add(decor);
        } else {
            itemDecorations.add(index, decor);
        }
        // Tracks the most recent call, not the decoration at the highest index.
        lastItemDecoration = decor;
    }

    public RecyclerView.ItemDecoration getItemDecoration() {
        return lastItemDecoration;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /**
     * Jumps without animation; a layout manager must be set.
     */
    public void setSelection(int position) {
        getLayoutManager().scrollToPosition(position);
    }

    /**
     * Does nothing unless the current adapter is an UltimateViewAdapter, so set the adapter first.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof UltimateViewAdapter) {
            // The parent receives the wrapper, which adjusts the item count before the caller's
            // listener sees it.
            super.setOnLoadMoreListener(new LoadMoreWrapper(loadMoreListener));
            View loadMore = LayoutInflater.from(getContext()).inflate(R.layout.lay_load_more, null);
            setLoadMoreView(loadMore);
            loadMoreProgress = (ProgressBar) loadMore.findViewById(R.id.pro_bar);
            loadMoreText = (TextView) loadMore.findViewById(R.id.tv_footer);
            UltimateViewAdapter viewAdapter = ((UltimateViewAdapter) adapter);
            viewAdapter.setCustomLoadMoreView(loadMore);
            UltimateRefreshRecyclerView.this.reenableLoadmore();
            // Set directly after the custom view is given to the adapter; the notify that follows
            // rebinds the list with the footer.
            viewAdapter.enabled_custom_load_more_view = true;
            viewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * After the parent builds its header, the private header wrapper is handed to the adapter as
     * its custom header; this is skipped when the wrapper or a matching adapter is missing.
     */
    @Override
    public void setParallaxHeader(View parallaxHeader) {
        super.setParallaxHeader(parallaxHeader);
        RecyclerView.Adapter adapter = getAdapter();
        CustomRelativeWrapper wrapper = getHeaderWrapper();
        if (wrapper != null && adapter != null && adapter instanceof UltimateViewAdapter) {
            ((UltimateViewAdapter) adapter).setCustomHeaderView(wrapper);
        }
    }

    /**
     * Returns null if the reflective read fails or the field is unset.
     */
    public CustomRelativeWrapper getHeaderWrapper() {
        CustomRelativeWrapper relativeLayout = null;
        try {
            Field mHeaderField = UltimateRecyclerView.class.getDeclaredField("mHeader");
            mHeaderField.setAccessible(true);
            relativeLayout = (CustomRelativeWrapper) mHeaderField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return relativeLayout;
    }

    public void addCustomHeader(View headView) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof HeaderFooterListAdapter) {
            ((HeaderFooterListAdapter) adapter).addHeaderView(headView);
        }
    }

    /**
     * Returns null, not an empty list, when the adapter has no header support.
     */
    public ArrayList<View> getHeaderViews() {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof HeaderFooterListAdapter) {
            return ((HeaderFooterListAdapter) adapter).getHeaderViews();
        }
        return null;
    }

    /**
     * The parallax content is the wrapper's first child.
     */
    public View getParallaxHeaderView() {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof UltimateViewAdapter) {
            CustomRelativeWrapper header = ((UltimateViewAdapter) adapter).getCustomHeaderView();
            return header != null ? header.getChildAt(0) : null;
        }
        return null;
    }

    /**
     * Requires setOnLoadMoreListener to have created the footer views.
     */
    public void showLoadMore() {
        loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreText.setText(R.string.text_load_more);
    }

    /**
     * Acts only while the parent's private isLoadingMore flag is set: it clears the flag, hides
     * the progress bar and shows the message. An empty message is replaced by the no-more text.
     */
    public void hideLoadMore(String message) {
        try {
            Field field = UltimateRecyclerView.class.getDeclaredField("isLoadingMore");
            field.setAccessible(true);
            boolean isLoadingMore = field.getBoolean(this);
            if (isLoadingMore) {
                field.setBoolean(this, false);
                loadMoreProgress.setVisibility(View.GONE);
                if (ValueUtils.isAnyEmpty(message)) {
                    message = getResources().getString(R.string.text_no_more);
                }
                loadMoreText.setText(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LoadMoreWrapper implements UltimateRecyclerView.OnLoadMoreListener {
        private final UltimateRecyclerView.OnLoadMoreListener listener;

        public LoadMoreWrapper(UltimateRecyclerView.OnLoadMoreListener loadMoreListener) {
            this.listener = loadMoreListener;
        }

        @Override
        public void loadMore(int itemsCount, int maxLastVisiblePosition) {
            // Drops one from the count, and one more when the adapter has a custom header. For
            // example 22 with a header gives 20; a result of 0 or less means the listener is not
            // called.
            itemsCount -=1;
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter instanceof UltimateViewAdapter) {
                if (((UltimateViewAdapter) adapter).getCustomHeaderView() != null) {
                    itemsCount -= 1;
                }
            }
            if (itemsCount > 0) {
                listener.loadMore(itemsCount, maxLastVisiblePosition);
            }
        }
    }

    @Override
    public void setDefaultOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        // Passes null so the given swipe listener is installed as is.
        setOnRefreshListeners(null, onRefreshListener);
    }

    /**
     * Register a callback to be invoked when this layout is swiped and refreshed.
     *
     * @param onRefreshListeners the first one is notified when no {@link OnRefreshListener} is given
     */
    public void setOnRefreshListeners(OnRefreshListener listener, SwipeRefreshLayout.OnRefreshListener... onRefreshListeners) {
        // Skipped entirely when refresh is disabled or no swipe layout exists, so the listener is
        // not stored either.
        SwipeRefreshLayout.OnRefreshListener swipeListener = null;
        if (refreshEnabled && mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(true);
            // Colors already set are kept; otherwise the light color array is applied.
            if (defaultSwipeToDismissColors != null && defaultSwipeToDismissColors.length > 0) {
                mSwipeRefreshLayout.setColorSchemeColors(defaultSwipeToDismissColors);
            } else {
                setDefaultSwipeToRefreshColorScheme(getResources().getIntArray(R.array.c_array_light));
            }
            this.refreshListener = listener;
            // Without an OnRefreshListener, the first swipe listener is used directly, or null if
            // none is given. With one, DefaultRefreshListener wraps it and the swipe listeners are
            // ignored.
            if (this.refreshListener == null) {
                if (onRefreshListeners.length > 0) {
                    swipeListener = onRefreshListeners[0];
                }
            } else {
                swipeListener = new DefaultRefreshListener();
            }
            mSwipeRefreshLayout.setOnRefreshListener(swipeListener);
        }
    }

    /**
     * Sets the layout of the floating button and shows it.
     */
    public void setFloatingButtonRes(int itemRes) {
        // Stored first so later inflation of the stub uses the same layout.
        mFloatingButtonId = itemRes;
        mFloatingButtonViewStub.setLayoutResource(mFloatingButtonId);
        showFloatingButtonView();
    }

    /**
     * Final, so subclasses override setRefreshingState instead; calling this directly leaves the
     * refreshing flag unchanged.
     */
    @Deprecated
    @Override
    public final void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
    }

    /**
     * Sets the flag, then drives the parent's indicator.
     */
    public void setRefreshingState(boolean refreshing) {
        this.refreshing = refreshing;
        setRefreshing(refreshing);
    }

    public boolean isRefreshEnable() {
        return refreshEnabled;
    }

    public void setRefreshEnable(boolean enable) {
        refreshEnabled = enable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }


    /**
     * Calls the listener directly: the swipe indicator is not started and no timed stop is
     * scheduled.
     */
    public void triggerRefresh() {
        refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Its Handler is bound to the looper of the thread that runs setOnRefreshListeners.
     */
    private class DefaultRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final Handler handler = new Handler();
        private final Runnable stopRefresh = new Runnable() {
            @Override
            public void run() {
                // Stops only if the refresh is still running, so a refresh that already finished
                // is left alone.
                if (refreshing) {
                    setRefreshingState(false);
                }
            }
        };

        @Override
        public void onRefresh() {
            refreshing = true;
            // stop the refresh indicator if it is still running after 10 seconds
            handler.removeCallbacks(stopRefresh);
            handler.postDelayed(stopRefresh, 10000);
            refreshListener.onRefresh();
        }
    }
}
