// Stand-in for com.marshalchen.ultimaterecyclerview.UltimateViewAdapter of UltimateRecyclerView 0.7.x (served only
// by jcenter): a RecyclerView adapter with an optional custom header row (position 0) and load-more row (last),
// the list helpers, the empty-view policy and the sticky-header hooks that the framework's adapter builds on.
package com.marshalchen.ultimaterecyclerview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.Collections;
import java.util.List;

public abstract class UltimateViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    public static class VIEW_TYPES {
        public static final int NORMAL = 0;
        public static final int HEADER = 1;
        public static final int FOOTER = 2;
    }

    public enum AdapterAnimationType {
        AlphaIn, SlideInBottom, ScaleIn, SlideInLeft, SlideInRight
    }

    /** guards the data list against concurrent reads and writes */
    protected final Object mLock = new Object();
    /** the load-more row's view; the row exists while it is set, enabled and there is data */
    protected View customLoadMoreView = null;
    public boolean enabled_custom_load_more_view = false;
    /** the header row's view (position 0) */
    protected UltimateRecyclerView.CustomRelativeWrapper customHeaderView = null;
    /** one of UltimateRecyclerView.EMPTY_*: what stays on screen when all data is removed */
    protected int mEmptyViewPolicy = UltimateRecyclerView.EMPTY_KEEP_HEADER;

    /** a load-more row hidden when the data was cleared comes back with new data (UltimateRecyclerView calls this) */
    void onDataArrived() {
        if (getAdapterItemCount() > 0 && customLoadMoreView != null
                && customLoadMoreView.getVisibility() != View.VISIBLE) {
            revealDispatchLoadMoreView();
        }
    }

    // ========== what a subclass supplies ==========

    public abstract VH newFooterHolder(View view);

    public abstract VH newHeaderHolder(View view);

    /** holder of an ordinary data row */
    public abstract VH onCreateViewHolder(ViewGroup parent);

    /** number of data rows, without header and load-more rows */
    public abstract int getAdapterItemCount();

    /** sticky header id of the data row at data position; a negative id means no header */
    public abstract long generateHeaderId(int position);

    @Override
    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    @Override
    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    // ========== rows ==========

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPES.FOOTER && customLoadMoreView != null) {
            detach(customLoadMoreView);
            return newFooterHolder(customLoadMoreView);
        } else if (viewType == VIEW_TYPES.HEADER && customHeaderView != null) {
            detach(customHeaderView);
            return newHeaderHolder(customHeaderView);
        }
        return onCreateViewHolder(parent);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeaderView()) {
            return VIEW_TYPES.HEADER;
        }
        if (position == getItemCount() - 1 && getAdapterItemCount() > 0 && enableLoadMore()) {
            return VIEW_TYPES.FOOTER;
        }
        return VIEW_TYPES.NORMAL;
    }

    @Override
    public int getItemCount() {
        return getAdapterItemCount() + totalAdditionalItems();
    }

    /** header and load-more rows counted on top of the data rows */
    protected int totalAdditionalItems() {
        int count = 0;
        if (hasHeaderView()) count++;
        if (getAdapterItemCount() > 0 && enableLoadMore()) count++;
        return count;
    }

    public boolean hasHeaderView() {
        return customHeaderView != null;
    }

    public boolean enableLoadMore() {
        return customLoadMoreView != null && enabled_custom_load_more_view;
    }

    public View getCustomLoadMoreView() {
        return customLoadMoreView;
    }

    public void setCustomLoadMoreView(View loadMoreView) {
        if (loadMoreView != null && loadMoreView.getLayoutParams() == null) {
            // a row spans the list's width
            loadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        customLoadMoreView = loadMoreView;
    }

    public UltimateRecyclerView.CustomRelativeWrapper getCustomHeaderView() {
        return customHeaderView;
    }

    public void setCustomHeaderView(UltimateRecyclerView.CustomRelativeWrapper headerView) {
        customHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void setEmptyViewPolicy(int policy) {
        mEmptyViewPolicy = policy;
    }

    // ========== sticky headers ==========

    @Override
    public long getHeaderId(int position) {
        int dataPosition = hasHeaderView() ? position - 1 : position;
        if (dataPosition < 0 || dataPosition >= getAdapterItemCount()) {
            return -1;
        }
        return generateHeaderId(dataPosition);
    }

    // ========== list helpers ==========

    public <T> void insertInternal(List<T> list, T item, int position) {
        boolean wasEmpty;
        synchronized (mLock) {
            wasEmpty = list.isEmpty();
            list.add(position, item);
        }
        if (wasEmpty && enableLoadMore()) {
            // the load-more row appears together with the first item
            notifyDataSetChanged();
        } else {
            notifyItemInserted(position + (hasHeaderView() ? 1 : 0));
        }
    }

    public <T> void removeInternal(List<T> list, int position) {
        boolean nowEmpty;
        synchronized (mLock) {
            if (position < 0 || position >= list.size()) return;
            list.remove(position);
            nowEmpty = list.isEmpty();
        }
        if (nowEmpty && enableLoadMore()) {
            // the load-more row goes together with the last item
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position + (hasHeaderView() ? 1 : 0));
        }
    }

    public <T> void clearInternal(List<T> list) {
        int size;
        synchronized (mLock) {
            size = list.size();
            list.clear();
        }
        notifyAfterRemoveAllData(size, 0);
    }

    public <T> void swapPositions(List<T> list, int from, int to) {
        int offset = hasHeaderView() ? 1 : 0;
        int a = from - offset;
        int b = to - offset;
        synchronized (mLock) {
            if (a >= 0 && b >= 0 && a < list.size() && b < list.size()) {
                Collections.swap(list, a, b);
            }
        }
    }

    public void onItemMove(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Notifies the removal of removedCount data rows starting at data position firstRemovePosition.
     */
    protected void notifyAfterRemoveAllData(int removedCount, int firstRemovePosition) {
        if (!detectDispatchLoadMoreDisplay(removedCount, firstRemovePosition)) {
            notifyDataSetChanged();
        }
    }

    /**
     * When data rows are left after a removal, notifies the removed range itself and returns true; when
     * none are left, returns false so the caller notifies according to the empty-view policy.
     */
    protected boolean detectDispatchLoadMoreDisplay(int removedCount, int firstRemovePosition) {
        if (getAdapterItemCount() > 0 && removedCount > 0) {
            notifyItemRangeRemoved(firstRemovePosition + (hasHeaderView() ? 1 : 0), removedCount);
            return true;
        }
        return false;
    }

    /** hides the load-more row's content */
    protected void removeDispatchLoadMoreView() {
        if (customLoadMoreView != null) {
            customLoadMoreView.setVisibility(View.GONE);
        }
    }

    /** shows the load-more row's content again */
    protected void revealDispatchLoadMoreView() {
        if (customLoadMoreView != null) {
            customLoadMoreView.setVisibility(View.VISIBLE);
        }
    }

    // ========== animations ==========

    public Animator[] getAdapterAnimations(View view, AdapterAnimationType type) {
        switch (type) {
            case AlphaIn:
                return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)};
            case SlideInBottom:
                return new Animator[]{ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0f)};
            case SlideInLeft:
                return new Animator[]{ObjectAnimator.ofFloat(view, "translationX", -view.getRootView().getWidth(), 0f)};
            case SlideInRight:
                return new Animator[]{ObjectAnimator.ofFloat(view, "translationX", view.getRootView().getWidth(), 0f)};
            case ScaleIn:
            default:
                return new Animator[]{ObjectAnimator.ofFloat(view, "scaleX", .5f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", .5f, 1f)};
        }
    }
}
