/*
 * Hosts one AbsListView, built by the subclass through createAbsListView, inside the
 * pull-to-refresh frame it extends, and adds scroll-driven load-more and a parallax header to it.
 * The constructor runs the frame setup first, then creates and attaches the list, then calls
 * initAttributes, so subclasses can work on the list while reading attributes. The list's scroll
 * events come back to this class: onScroll records how far down the list is shown, and
 * onScrollStateChanged uses that to decide when to show the footer and call the load-more
 * listener. The loading and noMoreData flags, the frame's refresh state and a ten-second delayed
 * footer removal decide together whether load-more may fire again.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.view.gridview.HeaderGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListView extends CompatPtrFrame implements OnScrollListener {

    /**
     * Starts false and is set when load-more fires. setNoMoreData and the scheduled footer
     * removal clear it, and load-more fires only while it is false.
     */
    private boolean loading = false;
    /**
     * Must be true, with a header accepted by a ListView or HeaderGridView, for onScroll to move
     * the header.
     */
    private boolean parallaxHeader;

    /**
     * Both are refreshed on every onScroll call. lastVisibleItem is one past the last visible
     * position, so it equals totalItemCount exactly when the final row, footers included, is on
     * screen.
     */
    private int totalItemCount;
    private int lastVisibleItem;

    /**
     * Gates both load-more and setNoMoreData, and is false until setLoadMoreEnable(true) is
     * called.
     */
    private boolean loadMoreEnabled;
    /**
     * Set by setNoMoreData and cleared when load-more fires. While it is true, the scheduled
     * removal leaves the footer in place.
     */
    private boolean noMoreData;
    /**
     * Each label is read from string resources the first time it is shown and then cached.
     */
    private String noMoreLabel, loadMoreLabel;

    /**
     * headerView holds the last header accepted by a ListView or HeaderGridView and is the view
     * moved for parallax. footerView holds the last footer given to a ListView.
     */
    private View headerView, footerView;
    /**
     * Inflated once by setOnLoadMoreListener together with its progress bar and label. Until then
     * all three footer fields are null.
     */
    private View loadMoreView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;

    private AbsListView absListView;
    private OnLoadMoreListener loadMoreListener;

    /**
     * Each listener here receives every scroll event after this class has handled it.
     */
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    /**
     * These record every non-null header and footer passed in, including ones the list type
     * rejects.
     */
    private final ArrayList<View> footerViews = new ArrayList<>();
    private final ArrayList<View> headerViews = new ArrayList<>();

    public BaseListView(Context context) {
        this(context, null);
    }

    public BaseListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: the list must exist before initAttributes, because subclasses apply
     * padding, dividers and scrollbars to it there. createAbsListView runs before the subclass
     * constructor body.
     */
    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAbsListView();
        initAttributes(attrs, defStyle);

    }

    private void initAbsListView() {
        absListView = createAbsListView();
        absListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setAbsListViewBackgroundColor(Color.WHITE);
        // An AbsListView holds a single scroll listener, so this class takes that slot and relays
        // events to scrollListeners itself.
        absListView.setOnScrollListener(this);

        addView(absListView);
    }

    /**
     * Called once from the constructor. The returned list is kept for the view's lifetime, and
     * every other method works on it.
     */
    protected abstract AbsListView createAbsListView();

    /**
     * Called after the list is attached, with the constructor's attrs and defStyle. attrs is null
     * when the view is built through the one-argument constructor.
     */
    protected abstract void initAttributes(AttributeSet attrs, int defStyle);

    public void setAdapter(ListAdapter adapter) {
        absListView.setAdapter(adapter);
    }

    /**
     * 填充空界面
     */
    public void setEmptyView(int emptyViewId) {
        // Inflated with this view as the layout-params parent but not attached to it;
        // attachEmptyView places it.
        attachEmptyView(LayoutInflater.from(getContext()).inflate(emptyViewId, this, false));
    }

    /**
     * @param emptyView 空图层界面
     */
    public void attachEmptyView(View emptyView) {
        // Requires this view to be attached to a parent ViewGroup already. The empty view is added
        // to that parent as a sibling and sized with this view's own layout params.
        ViewGroup parent = (ViewGroup) getParent();
        emptyView.setLayoutParams(getLayoutParams());
        parent.addView(emptyView);

        absListView.setEmptyView(emptyView);
    }

    public View getEmptyView() {
        return absListView.getEmptyView();
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        absListView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void setScrollBarStyle(int style) {
        absListView.setScrollBarStyle(style);
    }

    public void setAbsListViewBackgroundColor(int color) {
        absListView.setBackgroundColor(color);
    }

    /**
     * This is an unchecked cast to whatever type the caller expects. A wrong type fails with
     * ClassCastException at the call site.
     */
    public <ALV extends AbsListView> ALV getAbsListView() {
        return (ALV) absListView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        absListView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        absListView.setOnItemLongClickListener(listener);
    }

    /**
     * Null is ignored. Only a ListView or HeaderGridView takes the header; for any other list type
     * the view is still recorded in headerViews but only logged.
     */
    public void addHeaderView(View headerView) {
        if (headerView != null) {
            headerViews.add(headerView);

            if (absListView instanceof ListView) {
                ListView listView = (ListView) absListView;
                this.headerView = headerView;
                listView.addHeaderView(headerView);

            } else if (absListView instanceof HeaderGridView) {
                HeaderGridView headerGridView = (HeaderGridView) absListView;
                this.headerView = headerView;
                headerGridView.addHeaderView(headerView);

            } else {
                Logger.debug(absListView.getClass().getSimpleName() + " not support to add header.");
            }
        }
    }

    /**
     * Null is ignored. Only a ListView takes footers; for other types the view is still recorded
     * in footerViews and a debug line is logged.
     */
    public void addFooterView(View footerView) {
        if (footerView != null) {
            footerViews.add(footerView);

            if (absListView instanceof ListView) {
                ListView listView = (ListView) absListView;
                this.footerView = footerView;
                listView.addFooterView(footerView);

            } else {
                Logger.debug(absListView.getClass().getSimpleName() + " not support to add footer.");
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up here.
     */
    public ArrayList<View> getHeaderViews() {
        return this.headerViews;
    }

    /**
     * Broadcasted when scroll state changed.
     *
     * @param state new scroll state,
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // Load-more fires only when all of these hold: it is enabled, the last row is in view,
        // scrolling has just stopped, no load is in flight and no pull-to-refresh is running. For
        // example, with 20 rows, first visible 15 and 5 visible, lastVisibleItem is 20 and the
        // check passes once the list comes to rest.
        if (loadMoreEnabled) {
            //滑动到列表底部,加载更多
            if (totalItemCount == lastVisibleItem && state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading && !isRefreshing()) {
                // A non-null listener also guarantees that loadMoreView and its widgets exist,
                // since setOnLoadMoreListener inflates them on its first call.
                if (loadMoreListener != null) {
                    addLoadMoreFooter();

                    footerProgressBar.setVisibility(View.VISIBLE);
                    footerTextView.setText(loadMoreLabel == null ? (loadMoreLabel = getContext().getString(R.string.text_load_more)) : loadMoreLabel);

                    // loading blocks further triggers until the footer is removed or setNoMoreData
                    // runs. noMoreData is cleared so that the scheduled removal can take the
                    // footer away.
                    loading = true;
                    noMoreData = false;

                    loadMoreListener.onLoadMore();

                    // Posted after the listener returns. Ten seconds later the footer is removed
                    // unless setNoMoreData ran in between.
                    scheduleLoadMoreReset();
                }
            }
        }
        // Listeners are told after the load-more check, on every state change, whether or not
        // load-more fired.
        for (OnScrollListener l : scrollListeners) {
            l.onScrollStateChanged(view, state);
        }

    }

    /**
     * Broadcasted when the user scrolls the list.
     *
     * @param firstVisibleItem the index of the first visible item
     * @param visibleItemCount the number of visible items
     * @param totalItemCount   the total number of items in the list adapter
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 15 and visibleItemCount 5 give 20, one past the last visible
        // position, 19.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;

        //视差滚动(header)
        if (headerView != null && parallaxHeader) {
            // The header only moves while position 0 is the first visible row. The first child's
            // top then goes negative by however far that row has scrolled up.
            if (firstVisibleItem == 0) {
                translateHeader(getFirstChildTop(view));
            }
        }
        for (OnScrollListener l : scrollListeners) {
            l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private int getFirstChildTop(AbsListView view) {
        View firstChild = view.getChildAt(0);
        // Returns 0 while the list has no children yet.
        return firstChild != null ? firstChild.getTop() : 0;
    }

    private void translateHeader(int top) {
        // ty is clamped to at most the header's full height above its slot, and the second
        // setTranslationY replaces the first, so the final offset is -ty / 3. With a 300px header,
        // top -90 gives 30, and top -600 clamps to -300 and gives 100.
        float ty = Math.max(top, -headerView.getHeight());
        headerView.setTranslationY(ty);
        headerView.setTranslationY(-ty / 3f);
    }

    /**
     * Does nothing unless load-more is enabled. It clears loading, so load-more can still fire on
     * the next rest at the bottom, which resets noMoreData, and it shows the no-more label if the
     * footer has been inflated.
     */
    public void setNoMoreData() {
        if (loadMoreEnabled) {
            noMoreData = true;
            loading = false;

            setNoMoreXML();
        }
    }

    private void addLoadMoreFooter() {
        if (absListView instanceof ListView) {
            // Removed first, so a second load-more after setNoMoreData does not add it twice.
            ((ListView) absListView).removeFooterView(this.loadMoreView);
            ((ListView) absListView).addFooterView(this.loadMoreView);

        } else {
            Logger.debug(absListView.getClass().getSimpleName() + " not support to add loadMore view.");
        }
    }

    private void scheduleLoadMoreReset() {
        // Posted on this view's handler, so it runs on the UI thread. None of these posts are
        // cancelled, so each load-more leaves its own pending removal.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                removeLoadMoreFooter();
            }
        }, 10 * 1000);
    }

    private void removeLoadMoreFooter() {
        // Once setNoMoreData has run, the footer stays so the no-more label remains visible.
        // Otherwise more data may remain, so load-more can fire again.
        if (!noMoreData) {
            loading = false;
            if (absListView instanceof ListView) {
                ((ListView) absListView).removeFooterView(this.loadMoreView);
            }
        }
    }

    private void setNoMoreXML() {
        // Returns early when setOnLoadMoreListener has not inflated the footer yet.
        if (footerProgressBar == null || footerTextView == null) {
            return;
        }
        footerProgressBar.setVisibility(View.GONE);
        footerTextView.setText(noMoreLabel == null ? (noMoreLabel = getContext().getString(R.string.text_no_more)) : noMoreLabel);
    }

    public void setLoadMoreEnable(boolean enable) {
        // Does not add or remove the footer. It only gates the next trigger and setNoMoreData.
        loadMoreEnabled = enable;
    }

    /**
     * Load-more also needs setLoadMoreEnable(true). The footer is lay_load_more.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        // Passing null stops load-more from firing. The footer is inflated on the first call
        // whatever the listener is, and reused afterwards.
        loadMoreListener = listener;
        if (loadMoreView == null) {
            // Inflated against the list for its layout params but not attached; addLoadMoreFooter
            // attaches it when load-more fires.
            loadMoreView = LayoutInflater.from(getContext()).inflate(R.layout.lay_load_more, absListView, false);
            footerProgressBar = (ProgressBar) loadMoreView.findViewById(R.id.pro_bar);
            footerTextView = (TextView) loadMoreView.findViewById(R.id.tv_footer);
        }
    }

    /**
     * Called from onScrollStateChanged. Calling setNoMoreData when nothing is left keeps the
     * footer with the no-more label; otherwise the footer goes ten seconds after the trigger.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
