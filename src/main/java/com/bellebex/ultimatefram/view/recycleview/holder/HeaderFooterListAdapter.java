package com.bellebex.ultimatefram.view.recycleview.holder;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.bellebex.ultimatefram.util.ValueUtils;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of T with an optional sticky-header layout and extra views from
 * addHeaderView. The extra views sit after the data rows.
 */
public abstract class HeaderFooterListAdapter<T> extends UltimateViewAdapter {

    private static final int HEADER_TYPE = 1;
    private static final int LOAD_MORE_TYPE = 2;
    /**
     * Extra-view types are Integer.MIN_VALUE + view index, far below HEADER_TYPE, LOAD_MORE_TYPE and
     * the default item type 0.
     */
    private static final int HEADER_AND_FOOTER_RANGE_MIN = Integer.MIN_VALUE;

    private final LayoutInflater inflater;
    private final Context context;
    private final int itemLayoutRes;
    private final int headerLayoutRes;
    private final List<T> items;
    /**
     * May be null when the three-argument constructor is used. Keys are adapter positions, looked
     * up in onBindHeaderViewHolder.
     */
    private final Map<Integer, T> headerDataMap;

    private final ArrayList<View> headerViews = new ArrayList<>();
    /**
     * Maps each generated view type to its extra view; getItemViewType keeps one key per view.
     */
    private final Map<Integer, View> headerViewMap = new HashMap<>();

    // Animations

    private final Interpolator animInterpolator = new LinearInterpolator();
    /**
     * Highest position animated so far. Rows bound at or below it are reset instead of animated.
     */
    private int lastAnimatedPosition = -1;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnHeaderClickListener onHeaderClickListener;
    private OnHeaderLongClickListener onHeaderLongClickListener;


    public interface OnItemClickListener {
        void onRecycleItemClickListener(Object data, View view, int position, long id, int type);
    }

    public interface OnItemLongClickListener {
        void onRecycleItemLongClickListener(Object data, View view, int position, long id, int type);
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(Object data, int position, long id);
    }

    public interface OnHeaderLongClickListener {
        void onHeaderLongClick(Object data, int position, long id);
    }


    @Override
    public RecyclerView.ViewHolder newFooterHolder(View view) {
        return createFooterHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder newHeaderHolder(View view) {
        return createHeaderHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return this.createHeaderViewHolder(parent);
    }

    public HeaderFooterListAdapter(Context context, List<T> items, @LayoutRes int itemLayoutRes, Map<Integer, T> headerDataMap, @LayoutRes int headerLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.headerDataMap = headerDataMap;
        this.headerLayoutRes = headerLayoutRes;
        this.inflater = LayoutInflater.from(new WeakReference<>(this.context).get());
    }

    public HeaderFooterListAdapter(Context context, List<T> items, @LayoutRes int itemLayoutRes) {
        this(context, items, itemLayoutRes, null, 0);
    }


    /**
     * Get the item count of the adapter's items (ignoring any headers/footers)
     **/
    @Override
    public int getAdapterItemCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        // Extra views are counted on top of what the base class reports.
        return super.getItemCount() + getHeaderCount();
    }

    @Override
    protected int totalAdditionalItems() {
        // One slot for the header, and one for load-more only when there is data. For example, 10
        // items with a header and load-more give 2.
        int nbAdditionalItems = 0;

        if (hasHeaderView()) {
            ++nbAdditionalItems;
        }

        if (getAdapterItemCount() > 0 && enableLoadMore()) {
            ++nbAdditionalItems;
        }

        return nbAdditionalItems;
    }

    @Override
    public final int getItemViewType(int position) {
        int viewType;

        if (isHeaderFooterPosition(position)) {
            // Extra positions are tested first, so they take precedence over header and load-more.
            // The view's old type entry is dropped before the new one is stored, keeping one type
            // per view.
            //移除该View已有的类型映射
            View v = getHeaderView(position);
            viewType = HEADER_AND_FOOTER_RANGE_MIN + headerViews.indexOf(v);
            if (headerViewMap.containsValue(v)) {
                for (Map.Entry<Integer, View> entry : headerViewMap.entrySet()) {
                    if (entry.getValue().equals(v)) {
                        headerViewMap.remove(entry.getKey());
                        break;
                    }
                }
            }
            headerViewMap.put(viewType, v);
        } else if (getAdapterItemCount() == 0) {
            // With no data, position 0 is the header if present, else load-more if enabled, else
            // an ordinary item.
            if (position == 0) {
                if (hasHeaderView()) {
                    viewType = HEADER_TYPE;
                } else if (enableLoadMore()) {
                    viewType = LOAD_MORE_TYPE;
                } else {
                    viewType = getItemType(position);
                }
            } else if (isLastPosition(position) && enableLoadMore()) {
                viewType = LOAD_MORE_TYPE;
            } else {
                viewType = getItemType(position);
            }
        } else if (getAdapterItemCount() > 0) {
            // Load-more is tested before the header, so the last slot goes to load-more even when
            // it is also position 0.
            if (position == getItemCount() - 1 && enableLoadMore()) {
                viewType = LOAD_MORE_TYPE;
            } else if (position == 0 && hasHeaderView()) {
                viewType = HEADER_TYPE;
            } else {
                viewType = getItemType(position);
            }
        } else {
            viewType = getItemType(position);
        }

        return viewType;
    }

    /**
     * Override for ordinary row types. 1 and 2 are routed to the base class in onCreateViewHolder,
     * so they must not be returned here.
     */
    protected int getItemType(int position) {
        return 0;
    }


    public boolean isLoadMorePosition(int position) {
        // && binds tighter than ||. The result is true for the last position when
        // customLoadMoreView is set, and also for position 0 whenever a header exists.
        return (position == getItemCount() - 1) && customLoadMoreView != null ||
                (position == 0 && hasHeaderView());
    }

    /**
     * Append the item to the end of the items list
     *
     * @param item Item
     */
    public void addItem(T item) {
        addItem(item, items.size());
    }

    /**
     * Insert the item into the items list
     *
     * @param item     Item
     * @param position Position
     */
    public void addItem(T item, int position) {
        super.insertInternal(this.items, item, position);
    }

    /**
     * Set the items list into this adapter
     *
     * @param items List of items
     */
    public void setItems(List<T> items, boolean reset) {
        // Without reset the new items are appended. A null list still triggers a full refresh,
        // after the optional clear.
        if (reset) {
            this.items.clear();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Set the items list into this adapter
     *
     * @param items List of items
     */
    public void setItems(List<T> items) {
        setItems(items, false);
    }

    /**
     * Set the items of the adapter's items list
     *
     * @param items List of items
     */
    public void setItemsWithHeaders(List<T> items, Map<Integer, T> headerDataMap, boolean reset) {
        if (reset) {
            this.items.clear();
            if (this.headerDataMap != null) this.headerDataMap.clear();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        // Header data is merged by position; equal keys overwrite older entries.
        if (this.headerDataMap != null && headerDataMap != null) {
            this.headerDataMap.putAll(headerDataMap);
        }
        notifyDataSetChanged();
    }


    /**
     * Clear all the data from the adapter
     */
    public void clearAll() {
        // The header map is null when the three-argument constructor is used.
        if (null != headerDataMap) {
            this.headerDataMap.clear();
        }
        clearInternal(items);
    }

    /**
     * Remove an item from the items list
     *
     * @param position Position of an item in the list
     */
    public void removeItem(int position) {
        super.removeInternal(items, position);
    }


    /**
     * Get the item at position (adjusted for header)
     *
     * @param position Position of an item
     * @return Item
     */
    public T getItemForPosition(int position) {
        // Converts an adapter position to a data index. For example, with a header, position 3
        // maps to items[2]. Indexes at or beyond the list size give null.
        if (hasHeaderView()) position--;
        T item;
        if (items != null && position >= 0 && position < items.size()) {
            synchronized (mLock) {
                item = items.get(position);
            }
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Direct get data at position
     */
    public T getDataItem(int position) {
        T item;
        // No header adjustment here; the position is a raw data index, and out of range gives
        // null.
        if (items != null && position >= 0 && position < items.size()) {
            synchronized (mLock) {
                item = items.get(position);
            }
        } else {
            item = null;
        }
        return item;
    }

    private boolean isLastPosition(int position) {
        return position == getItemCount() - 1;
    }

    public List<T> getItems() {
        return items;
    }

    protected Animator[] getItemAnimators(RecyclerView.ViewHolder holder) {
        return getAdapterAnimations(holder.itemView, AdapterAnimationType.ScaleIn);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Fixed types go to the base class. Mapped extra views are wrapped as they are, not
        // inflated. Everything else is a data row.
        if (viewType == LOAD_MORE_TYPE || viewType == HEADER_TYPE) {
            return super.onCreateViewHolder(parent, viewType);
        } else if (headerViewMap.containsKey(viewType)) {
            return createFooterHolder(headerViewMap.get(viewType));
        } else {
            return createItemViewHolder(parent, viewType);
        }
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Never used for creation; the final two-argument overload above handles every type.
        return null;
    }

    /**
     * You should create a new Holder instance
     *
     * @param parent   ViewGroup
     * @param viewType Layout type
     * @return A new instance of ItemViewHolder
     */
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, so the parent's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        return new ItemViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {

        final ItemViewHolder holder = (ItemViewHolder) h;
        final int itemViewType = holder.getItemViewType();
        // Only data rows are bound and get click listeners. Listeners are set again on every bind.
        if (itemViewType != LOAD_MORE_TYPE && itemViewType != HEADER_TYPE && !isHeaderViewType(itemViewType)) {
            // The data is header-adjusted, but the position passed on is the holder's layout
            // position.
            bindItem(getItemForPosition(pos), holder, holder.getLayoutPosition());
            if (onItemClickListener != null) {
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position is read at click time, so it reflects the current layout, not
                        // the bind-time position.
                        final int position = holder.getLayoutPosition();
                        onItemClickListener.onRecycleItemClickListener(getItemForPosition(position), view, position, holder.getItemId(), itemViewType);
                    }
                });
            }
            if (onItemLongClickListener != null) {
                holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final int position = holder.getLayoutPosition();
                        onItemLongClickListener.onRecycleItemLongClickListener(getItemForPosition(position), v, position, holder.getItemId(), itemViewType);
                        // Returning false leaves the long press unconsumed, so a click listener
                        // also fires on release.
                        return false;
                    }
                });
            }
        }

        // Add an animation once
        if (pos > lastAnimatedPosition) {
            for (Animator anim : getItemAnimators(holder)) {
                anim.setDuration(300).start();
                anim.setInterpolator(animInterpolator);
            }
            lastAnimatedPosition = pos;
        } else {
            ValueUtils.resetViewState(holder.itemView);
        }
    }


    @Override
    public long generateHeaderId(int position) {
        // Uses the raw data index. An empty or missing item gives -1, and the default getHeaderId
        // always gives -1.
        T item = getDataItem(position);
        return !ValueUtils.isAnyEmpty(item) ? getHeaderId(position, item) : -1;
    }

    /**
     * Override getHeaderId here whenever you want to return your own header ID schema.
     * You can return the same ID for any group of items that belong to that category.
     *
     * @param position
     * @param item
     * @return headerId of type long
     */
    protected long getHeaderId(int position, Object item) {
        return -1;
    }

    /**
     * You should create a new Holder instance
     *
     * @return A new instance of ItemViewHolder
     */
    public ItemViewHolder createHeaderViewHolder(ViewGroup parent) {
        // Needs the headerLayoutRes from the five-argument constructor; the three-argument one
        // leaves it 0.
        return new ItemViewHolder(inflater.inflate(headerLayoutRes, parent, false), this);
    }

    @Override
    public void onBindHeaderViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder headerHolder = (ItemViewHolder) holder;

        // An empty map yields "", and a position without an entry yields null.
        final Object data = ValueUtils.isEmpty(headerDataMap) ? "" : headerDataMap.get(position);

        bindHeaderView(data, headerHolder, position);
        if (onHeaderClickListener != null) {
            headerHolder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHeaderClickListener.onHeaderClick(data, headerHolder.getLayoutPosition(), headerHolder.getItemId());
                }
            });
        }
        if (onHeaderLongClickListener != null) {
            headerHolder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onHeaderLongClickListener.onHeaderLongClick(data, headerHolder.getLayoutPosition(), headerHolder.getItemId());
                    return false;
                }
            });
        }
    }


    @Override
    protected void notifyAfterRemoveAllData(int removedCount, int firstRemovePosition) {
        try {
            // The header occupies position 0, so removal starts at 1. When the whole range is
            // removed, the header is counted too. For example, with a header, 5 removed items and
            // EMPTY_CLEAR_ALL, (0, 6) is removed.
            int oldStartPosition = hasHeaderView() ? 1 : 0;
            int removeCount = hasHeaderView() ? removedCount + 1 : removedCount;
            if (!detectDispatchLoadMoreDisplay(removedCount, firstRemovePosition)) {
                if (removedCount != 0) {
                    if (mEmptyViewPolicy
                            == UltimateRecyclerView.EMPTY_KEEP_HEADER_AND_LOARMORE) {
                        if (hasHeaderView())
                            notifyItemRangeChanged(oldStartPosition, removedCount);
                        else notifyDataSetChanged();
                    } else if (mEmptyViewPolicy
                            == UltimateRecyclerView.EMPTY_KEEP_HEADER) {
                        notifyItemRangeRemoved(oldStartPosition,
                                enableLoadMore() ? removedCount + 1 : removedCount);
                        removeDispatchLoadMoreView();
                    } else if (mEmptyViewPolicy
                            == UltimateRecyclerView.EMPTY_CLEAR_ALL) {
                        notifyItemRangeRemoved(0, removeCount);
                        removeDispatchLoadMoreView();
                    } else if (mEmptyViewPolicy
                            == UltimateRecyclerView.EMPTY_SHOW_LOADMORE_ONLY) {
                        notifyItemRangeRemoved(0, removeCount);
                        revealDispatchLoadMoreView();
                    } else notifyItemRangeRemoved(0, removeCount);

                }
            }
        } catch (Exception e) {
            // Notification failures are printed and swallowed so they do not escape the removal.
            e.printStackTrace();
        }
    }


    // ========== Move/Swipe ==========

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The data list is swapped before the base class reports the move.
        swapPositions(items, fromPosition, toPosition);
        super.onItemMove(fromPosition, toPosition);
    }


    // ========== Generate Views ==========

    public final ItemViewHolder createFooterHolder(View view) {
        return new ItemViewHolder(view, this);
    }

    public final ItemViewHolder createHeaderHolder(View view) {
        return new ItemViewHolder(view, this);
    }


    // ========== Helpers ==========

    private boolean isHeaderFooterPosition(int position) {
        if (getHeaderCount() >= 0) {
            int previousItemsCount = getAdapterItemCount();
            if (previousItemsCount > 0) {
                // For example, 5 items with a header put the last data row at 5. With 3 extra
                // views, positions 6 to 8 are extra.
                int lastItemPosition = previousItemsCount + (hasHeaderView() ? 1 : 0) - 1;
                return lastItemPosition >= 0 && position > lastItemPosition &&
                        position <= lastItemPosition + getHeaderCount();
            } else {
                // With no data, positions from start through start + count inclusive count as
                // extra.
                int startPosition = hasHeaderView() ? 1 : 0;

                return position >= startPosition && position <= startPosition + getHeaderCount();
            }
        }
        return false;
    }

    private boolean isHeaderViewType(int itemViewType) {
        return (headerViewMap != null && headerViewMap.containsKey(itemViewType));
    }

    private int getHeaderCount() {
        return headerViews.size();
    }


    // ========== Headers/Footers ==========

    public ArrayList<View> getHeaderViews() {
        // Returns the live list. Changes made through it are not followed by a refresh.
        return headerViews;
    }

    private View getHeaderView(int position) {
        // Offset from the first extra position. For example, positions 6, 7 and 8 with 3 views pick
        // views 0, 1 and 2.
        return headerViews.get(position - getAdapterItemCount() - (hasHeaderView() ? 1 : 0));
    }

    /**
     * Add a header view to the recycler view
     *
     * @param view View
     */
    public void addHeaderView(View view) {
        headerViews.add(view);
        // View types depend on position, so everything is rebound.
        notifyDataSetChanged();
    }


    // ========== Listeners setter ========

    /**
     * Override bindHeaderView here to bind the view holder with its header data/position
     *
     * @param item
     * @param holder
     * @param position
     */
    protected void bindHeaderView(Object item, ItemViewHolder holder, int position) {

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /**
     * Override bindItem here to bind the view holder with its data/position
     *
     * @param item
     * @param holder
     * @param position
     */
    protected abstract void bindItem(T item, ItemViewHolder holder, int position);

}
