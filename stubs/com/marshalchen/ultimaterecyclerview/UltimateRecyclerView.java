// Stand-in for com.marshalchen.ultimaterecyclerview.UltimateRecyclerView of UltimateRecyclerView 0.7.x (served only
// by jcenter): a FrameLayout holding a RecyclerView inside a SwipeRefreshLayout, an empty view, a floating button,
// a (parallax) header row, load more at the end of the list and scroll callbacks. Only what the framework and the
// app call; the framework reads the private fields mHeader, isLoadingMore and mScrollbarsStyle by reflection.
package com.marshalchen.ultimaterecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.marshalchen.ultimaterecyclerview.ui.DividerItemDecoration;
import com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton;

/**
 * Wraps a RecyclerView in a SwipeRefreshLayout inside a FrameLayout, with an empty-view stub and a
 * floating button stacked above it. An adapter set through setAdapter gets this view's data
 * observer, whose callbacks clear any load in progress and toggle the empty view. The scroll
 * listener moves a parallax header at half speed and reports the scroll offset and direction to
 * the scroll callbacks. On a real scroll that reaches the last row, it calls the load-more
 * listener, and then not again until isLoadingMore is cleared by a data change, a new adapter or
 * listener, or reenableLoadmore. Touches set the drag state that the callbacks receive.
 */
public class UltimateRecyclerView extends FrameLayout {
    /** empty-view policies: what stays in the list when all data is removed */
    public static final int EMPTY_CLEAR_ALL = 0;
    public static final int EMPTY_SHOW_LOADMORE_ONLY = 1;
    public static final int EMPTY_KEEP_HEADER = 2;
    public static final int EMPTY_KEEP_HEADER_AND_LOARMORE = 3;

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int SCROLLBARS_NONE = 0;
    private static final int SCROLLBARS_VERTICAL = 1;
    private static final int SCROLLBARS_HORIZONTAL = 2;

    public RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View mEmptyView;
    protected ViewStub mEmpty;
    protected int mEmptyId;
    protected ViewStub mFloatingButtonViewStub;
    protected int mFloatingButtonId;
    protected View mFloatingButtonView;
    protected FloatingActionButton defaultFloatingActionButton;
    protected boolean mClipToPadding;
    protected int mPadding;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;
    protected int[] defaultSwipeToDismissColors;

    // The framework reads these three by reflection: keep their names and types.
    private CustomRelativeWrapper mHeader;
    private boolean isLoadingMore;
    private int mScrollbarsStyle;

    private boolean parallaxHeader;
    private int mEmptyViewPolicy = EMPTY_KEEP_HEADER;
    private OnLoadMoreListener onLoadMoreListener;
    private View mLoadMoreView;
    private ObservableScrollViewCallbacks mCallbacks;
    private boolean firstScroll;
    private boolean dragging;
    private int lastScrollY;
    private ObservableScrollState scrollState = ObservableScrollState.STOP;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            translateParallaxHeader();
            dispatchScrollChanged();
            // only a real scroll asks for more, not the layout pass after a data change
            if (dx != 0 || dy != 0) {
                checkLoadMore();
            }
        }
    };

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onDataChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onDataChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onDataChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onDataChanged();
        }
    };

    public UltimateRecyclerView(Context context) {
        this(context, null);
    }

    public UltimateRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UltimateRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
        initViews();
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs == null) return;
        // This stub reads only the android scrollbars and clipToPadding attributes. The library's
        // view also reads its own styleable attributes (empty view, floating button, padding), so
        // here mEmptyId, mFloatingButtonId and the padding fields stay 0 unless a subclass sets
        // them.
        int scrollbars = attrs.getAttributeIntValue(ANDROID_NS, "scrollbars", 0);
        if ((scrollbars & 0x00000200) != 0) {
            mScrollbarsStyle = SCROLLBARS_VERTICAL;
        } else if ((scrollbars & 0x00000100) != 0) {
            mScrollbarsStyle = SCROLLBARS_HORIZONTAL;
        } else {
            mScrollbarsStyle = SCROLLBARS_NONE;
        }
        mClipToPadding = attrs.getAttributeBooleanValue(ANDROID_NS, "clipToPadding", false);
    }

    /**
     * Builds the child views. A subclass may inflate its own layout instead; it must then set mRecyclerView,
     * mEmpty and mFloatingButtonViewStub and call setDefaultScrollListener.
     */
    protected void initViews() {
        // This stub builds its children in code, whereas the library's view inflates its own
        // layout resource for them.
        Context context = getContext();
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        // enabled once a refresh listener is set
        mSwipeRefreshLayout.setEnabled(false);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        switch (mScrollbarsStyle) {
            case SCROLLBARS_VERTICAL:
                mRecyclerView.setVerticalScrollBarEnabled(true);
                break;
            case SCROLLBARS_HORIZONTAL:
                mRecyclerView.setHorizontalScrollBarEnabled(true);
                break;
            default:
                break;
        }
        mRecyclerView.setClipToPadding(mClipToPadding);
        // mPadding is never set in this stub, so it stays 0, this branch is always taken, and the
        // list gets zero padding on every side.
        if (mPadding != -1.1f) {
            mRecyclerView.setPadding(mPadding, mPadding, mPadding, mPadding);
        } else {
            mRecyclerView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }

        mEmpty = new ViewStub(context);
        addView(mEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (mEmptyId != 0) {
            mEmpty.setLayoutResource(mEmptyId);
            mEmptyView = mEmpty.inflate();
            mEmptyView.setVisibility(GONE);
        }

        int margin = Math.round(16 * getResources().getDisplayMetrics().density);
        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        fabParams.setMargins(margin, margin, margin, margin);
        mFloatingButtonViewStub = new ViewStub(context);
        addView(mFloatingButtonViewStub, fabParams);
        defaultFloatingActionButton = new FloatingActionButton(context);
        defaultFloatingActionButton.setVisibility(GONE);
        addView(defaultFloatingActionButton, new LayoutParams(fabParams));

        setDefaultScrollListener();
    }

    public void setDefaultScrollListener() {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(scrollListener);
            mRecyclerView.addOnScrollListener(scrollListener);
        }
    }

    // ========== RecyclerView ==========

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = mRecyclerView.getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(dataObserver);
        }
        if (adapter instanceof UltimateViewAdapter) {
            UltimateViewAdapter ultimateAdapter = (UltimateViewAdapter) adapter;
            ultimateAdapter.setEmptyViewPolicy(mEmptyViewPolicy);
            if (mLoadMoreView != null) {
                ultimateAdapter.setCustomLoadMoreView(mLoadMoreView);
            }
            if (mHeader != null) {
                ultimateAdapter.setCustomHeaderView(mHeader);
            }
        }
        mRecyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        isLoadingMore = false;
        updateEmptyView();
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        mRecyclerView.setHasFixedSize(hasFixedSize);
    }

    public RecyclerView.ItemAnimator getItemAnimator() {
        return mRecyclerView.getItemAnimator();
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    public void addItemDividerDecoration(Context context) {
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST));
    }

    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        mRecyclerView.addItemDecoration(itemDecoration);
    }

    /** a negative index appends */
    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration, int index) {
        mRecyclerView.addItemDecoration(itemDecoration, index);
    }

    public void removeItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        if (itemDecoration != null) {
            mRecyclerView.removeItemDecoration(itemDecoration);
        }
    }

    public void setRecylerViewBackgroundColor(int color) {
        mRecyclerView.setBackgroundColor(color);
    }

    // ========== empty view ==========

    /**
     * Sets the layout shown over the list while the adapter has no data rows.
     *
     * @param emptyViewPolicy one of the EMPTY_* constants, handed to the adapter
     */
    public void setEmptyView(int emptyResourceId, int emptyViewPolicy) {
        mEmptyId = emptyResourceId;
        mEmptyViewPolicy = emptyViewPolicy;
        if (getAdapter() instanceof UltimateViewAdapter) {
            ((UltimateViewAdapter) getAdapter()).setEmptyViewPolicy(emptyViewPolicy);
        }
        if (mEmptyView != null && mEmptyView.getParent() instanceof ViewGroup) {
            // replace the earlier empty view in place
            ViewGroup parent = (ViewGroup) mEmptyView.getParent();
            int index = parent.indexOfChild(mEmptyView);
            parent.removeView(mEmptyView);
            mEmptyView = LayoutInflater.from(getContext()).inflate(emptyResourceId, parent, false);
            parent.addView(mEmptyView, index);
        } else if (mEmpty != null && mEmpty.getParent() != null) {
            mEmpty.setLayoutResource(emptyResourceId);
            mEmptyView = mEmpty.inflate();
        } else {
            mEmptyView = LayoutInflater.from(getContext()).inflate(emptyResourceId, this, false);
            addView(mEmptyView);
        }
        updateEmptyView();
    }

    public void showEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(VISIBLE);
        }
    }

    public void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(GONE);
        }
    }

    private void updateEmptyView() {
        if (mEmptyView == null) return;
        RecyclerView.Adapter adapter = getAdapter();
        boolean empty;
        if (adapter == null) {
            empty = true;
        } else if (adapter instanceof UltimateViewAdapter) {
            empty = ((UltimateViewAdapter) adapter).getAdapterItemCount() == 0;
        } else {
            empty = adapter.getItemCount() == 0;
        }
        if (empty) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    private void onDataChanged() {
        // new or removed data ends a load in progress, so the next scroll to the end asks again
        isLoadingMore = false;
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof UltimateViewAdapter) {
            ((UltimateViewAdapter) adapter).onDataArrived();
        }
        updateEmptyView();
    }

    // ========== header ==========

    /** a header row at the top of the list that scrolls at half speed */
    public void setParallaxHeader(View header) {
        mHeader = wrapHeader(header);
        parallaxHeader = true;
        attachHeader();
    }

    /** a plain header row at the top of the list */
    public void setNormalHeader(View header) {
        mHeader = wrapHeader(header);
        parallaxHeader = false;
        attachHeader();
    }

    private CustomRelativeWrapper wrapHeader(View header) {
        CustomRelativeWrapper wrapper = new CustomRelativeWrapper(getContext());
        wrapper.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (header.getParent() instanceof ViewGroup) {
            ((ViewGroup) header.getParent()).removeView(header);
        }
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        wrapper.addView(header, lp == null
                ? new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new RelativeLayout.LayoutParams(lp.width, lp.height));
        return wrapper;
    }

    private void attachHeader() {
        if (getAdapter() instanceof UltimateViewAdapter) {
            ((UltimateViewAdapter) getAdapter()).setCustomHeaderView(mHeader);
        }
    }

    private void translateParallaxHeader() {
        if (!parallaxHeader || mHeader == null || mHeader.getChildCount() == 0
                || mHeader.getParent() != mRecyclerView) {
            return;
        }
        // the header's content moves up at half the list's speed
        float offset = Math.max(0, -mHeader.getTop()) * 0.5f;
        mHeader.getChildAt(0).setTranslationY(offset);
    }

    // ========== load more ==========

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
        isLoadingMore = false;
    }

    /** the view of the load-more row at the end of the list */
    public void setLoadMoreView(View loadMoreView) {
        mLoadMoreView = loadMoreView;
        if (getAdapter() instanceof UltimateViewAdapter) {
            ((UltimateViewAdapter) getAdapter()).setCustomLoadMoreView(loadMoreView);
        }
    }

    public void reenableLoadmore() {
        isLoadingMore = false;
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof UltimateViewAdapter) {
            UltimateViewAdapter ultimateAdapter = (UltimateViewAdapter) adapter;
            if (ultimateAdapter.getCustomLoadMoreView() != null) {
                ultimateAdapter.enabled_custom_load_more_view = true;
                ultimateAdapter.getCustomLoadMoreView().setVisibility(VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void checkLoadMore() {
        if (onLoadMoreListener == null || isLoadingMore) return;
        RecyclerView.Adapter adapter = getAdapter();
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (adapter == null || layoutManager == null) return;
        int itemCount = adapter.getItemCount();
        int lastVisible = findLastVisibleItemPosition(layoutManager);
        if (itemCount > 0 && lastVisible >= itemCount - 1) {
            isLoadingMore = true;
            onLoadMoreListener.loadMore(itemCount, lastVisible);
        }
    }

    private static int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int last = RecyclerView.NO_POSITION;
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        int childCount = layoutManager.getChildCount();
        return childCount == 0 ? RecyclerView.NO_POSITION
                : layoutManager.getPosition(layoutManager.getChildAt(childCount - 1));
    }

    // ========== refresh ==========

    public void setDefaultOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(true);
            if (defaultSwipeToDismissColors != null && defaultSwipeToDismissColors.length > 0) {
                mSwipeRefreshLayout.setColorSchemeColors(defaultSwipeToDismissColors);
            }
            mSwipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    public void setDefaultSwipeToRefreshColorScheme(int... colors) {
        defaultSwipeToDismissColors = colors;
        if (mSwipeRefreshLayout != null && colors != null && colors.length > 0) {
            mSwipeRefreshLayout.setColorSchemeColors(colors);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    // ========== floating button ==========

    /** shows the floating button: the layout set in mFloatingButtonId, else the default button */
    public void showFloatingButtonView() {
        if (mFloatingButtonView == null && mFloatingButtonId != 0
                && mFloatingButtonViewStub != null && mFloatingButtonViewStub.getParent() != null) {
            mFloatingButtonViewStub.setLayoutResource(mFloatingButtonId);
            mFloatingButtonView = mFloatingButtonViewStub.inflate();
        }
        if (mFloatingButtonView != null) {
            mFloatingButtonView.setVisibility(VISIBLE);
        } else if (defaultFloatingActionButton != null) {
            defaultFloatingActionButton.setVisibility(VISIBLE);
        }
    }

    public View getCustomFloatingActionView() {
        return mFloatingButtonView;
    }

    // ========== scroll callbacks ==========

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    private void dispatchScrollChanged() {
        int scrollY = mRecyclerView.computeVerticalScrollOffset();
        if (scrollY > lastScrollY) {
            scrollState = ObservableScrollState.UP;
        } else if (scrollY < lastScrollY) {
            scrollState = ObservableScrollState.DOWN;
        }
        lastScrollY = scrollY;
        if (mCallbacks != null) {
            mCallbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstScroll = true;
                dragging = true;
                scrollState = ObservableScrollState.STOP;
                if (mCallbacks != null) {
                    mCallbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstScroll = false;
                dragging = false;
                if (mCallbacks != null) {
                    mCallbacks.onUpOrCancelMotionEvent(scrollState);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ========== nested types ==========

    public interface OnLoadMoreListener {
        /**
         * @param itemsCount             the adapter's row count, header and load-more rows included
         * @param maxLastVisiblePosition the last visible adapter position
         */
        void loadMore(int itemsCount, int maxLastVisiblePosition);
    }

    /** holds the header view as the list's first row */
    public static class CustomRelativeWrapper extends RelativeLayout {

        public CustomRelativeWrapper(Context context) {
            super(context);
        }
    }
}
