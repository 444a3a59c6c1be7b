/*
 * Builds a full-size auto-scrolling pager with a circle indicator laid over its bottom centre, and
 * feeds it either image items or plain views. Each set or update call installs or changes the
 * adapter and then runs refresh, which rebinds the indicator and, if auto-scroll has been started,
 * restarts the timer. The inner pager drives itself: a UiHandler message fires a task that slows
 * the injected scroller, moves to the next page and reschedules itself, while touch handling
 * pauses and resumes that timer. The click listener and the indicator mode are read only when an
 * adapter or refresh is next applied, so they must be set before setEntities or setViews.
 */
package com.bellebex.ultimatefram.view.viewpager;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.UiHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

public class ViewPagerIndicator extends RelativeLayout {

    private AutoScrollViewPager autoPager;
    private CirclePageIndicator indicator;

    private OnPageItemClickListener pageClickListener;
    /**
     * Passed to every ImageLoopAdapter built here; nothing in this class changes it from true.
     */
    private boolean loopEnabled = true;
    /**
     * Handed to the indicator on each refresh, so setOnlyIndicator takes effect with the next
     * adapter change or update.
     */
    private boolean onlyShow = true;

    @TargetApi(21)
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The pager is added before the indicator so the indicator draws above it, 10 dp up from the
     * bottom edge as converted by ScreenInfo.dpToPx.
     */
    private void init() {
        autoPager = new AutoScrollViewPager(getContext());
        LayoutParams autoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        autoPager.setLayoutParams(autoParams);

        indicator = new CirclePageIndicator(getContext());
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        indicatorParams.addRule(CENTER_HORIZONTAL, TRUE);
        indicatorParams.bottomMargin = (int) ScreenInfo.dpToPx(10);
        indicator.setLayoutParams(indicatorParams);

        addView(autoPager);
        addView(indicator);

        // Installed with reverse drawing order; a later setPageTransformer call replaces it.
        setPageTransformer(true, new NonLoopingIndicator());
    }

    public void setIndicatorFillColor(int color) {
        indicator.setFillColor(color);
    }

    public void setIndicatorPageColor(int color) {
        indicator.setPageColor(color);
    }

    public void setEntities(List<ImageLoopAdapter.ImageItem> entities) {
        setEntityAdapter(entities);
    }

    protected void setEntityAdapter(List<ImageLoopAdapter.ImageItem> entities) {
        ImageLoopAdapter adapter = new ImageLoopAdapter(entities);
        adapter.setLoop(loopEnabled);
        adapter.setOnPageItemClickListener(pageClickListener);
        applyAdapter(adapter);
    }

    /**
     * Items are swapped only when the current adapter is an ImageLoopAdapter; with a view adapter
     * or none the list is ignored, but the indicator is still rebound.
     */
    public void updateEntities(List<ImageLoopAdapter.ImageItem> entities) {

        PagerAdapter adapter = getPagerAdapter();

        if (adapter instanceof ImageLoopAdapter) {
            ((ImageLoopAdapter) adapter).setItems(entities);
        }

        refresh();
    }

    public void setViews(List<View> viewList) {
        setViewAdapter(viewList);
    }

    protected void setViewAdapter(List<View> viewList) {
        ViewListAdapter adapter = new ViewListAdapter(viewList);
        adapter.setOnPageItemClickListener(pageClickListener);
        applyAdapter(adapter);
    }

    private void applyAdapter(PagerAdapter adapter) {
        autoPager.setAdapter(adapter);
        refresh();
    }

    /**
     * Rebinding after every adapter change keeps the indicator's page count in step with the
     * pager, and a running timer is rescheduled with the stored interval, so the first auto step
     * after the change waits a full interval.
     */
    private void refresh() {
        indicator.setOnlyShow(onlyShow);
        indicator.setViewPager(autoPager);

        if (autoPager.isStarted()) {
            autoPager.startWithInterval(autoPager.getInterval());
        }
    }

    public ViewPagerIndicator start() {
        autoPager.start();
        return this;
    }

    public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        autoPager.setPageTransformer(reverseDrawingOrder, transformer);
    }

    /**
     * Only stored: adapters already installed keep their old listener until setEntities or
     * setViews builds a new one.
     */
    public ViewPagerIndicator setOnPageClickListener(OnPageItemClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
        return this;
    }

    /**
     * Both tag setters put the tag on the inner pager instead of on this layout, so it has to be
     * read back from the pager.
     */
    @Override
    public void setTag(int key, Object tag) {
        autoPager.setTag(key, tag);
    }

    @Override
    public void setTag(Object tag) {
        autoPager.setTag(tag);
    }

    public void setOnlyIndicator(boolean onlyIndicator) {
        onlyShow = onlyIndicator;
    }

    /**
     * Marks the pager started before refreshScroll, so attach and touch-release handling will
     * resume the timer; with an adapter of one page or none the timer is cancelled and dragging is
     * disabled instead.
     */
    public void refreshAutoScroll() {
        autoPager.started = true;
        autoPager.refreshScroll();
    }

    /**
     * Clearing started after the stop keeps onAttachedToWindow, refresh and touch release from
     * restarting the timer.
     */
    public void stopAutoScroll() {
        autoPager.stopScroll();
        autoPager.started = false;
    }

    public PagerAdapter getPagerAdapter() {
        return autoPager.getAdapter();
    }

    /**
     * Pending timer messages are cancelled before the adapter is removed; started is left as it
     * is, so an adapter applied later through refresh restarts the timer.
     */
    public void clearAdapter() {
        getPagerAdapter();

        autoPager.stopTimer();
        autoPager.setAdapter(null);
    }

    public void setIndicatorRadius(float radius) {
        this.indicator.setRadius(radius);
    }

    /**
     * 自动轮播ViewPager
     */
    private class AutoScrollViewPager extends ViewPager {

        /**
         * Pause in milliseconds between automatic steps, to which the scroll duration is added.
         */
        private final int defaultDelay = 3500;
        private long delayMillis = defaultDelay;

        private int mode = 1;
        private boolean stopOnTouch = true;

        //为1或2时处理首末页的滑动：2 交由父控件拦截，1 跳到对称位置的页面
        private int edgeMode = 0;
        private boolean smoothScroll = true;
        private FixedSpeedScroller scroller;
        /**
         * Duration multiplier for the scroll of each automatic step; other scrolls run with the
         * factor reset to scale afterwards, 1 by default, the same as the scroller's initial
         * factor.
         */
        private double speed = 10;
        private double scale = 1D;

        /**
         * Set once a start has been requested; touch, attach and refresh handling resume the timer
         * only while it is set.
         */
        private boolean started = false;
        /**
         * Cleared by refreshScroll when the adapter has one page or none; while false, move events
         * are swallowed so the pager cannot be dragged.
         */
        private boolean autoEnabled = true;

        private boolean pausedByTouch = false;

        private float lastX = 0;
        private float downX = 0;

        /**
         * Zero until the first start; after that, start reuses this stored value instead of
         * recomputing it from the scroller.
         */
        private long customInterval;
        private final int taskId;
        private final UiHandler.UiMessage timer;

        public AutoScrollViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Random key from 0 to 9999, sent with every schedule and removal of the timer
            // message.
            taskId = new Random().nextInt(10000);
            timer = UiHandler.UiMessage.create(null, null, null, new AutoScrollTask());
            init();
        }

        public AutoScrollViewPager(Context context) {
            this(context, null);
        }

        private void init() {
            injectScroller();
        }

        /**
         * Swaps ViewPager's private mScroller for a FixedSpeedScroller built with the pager's own
         * sInterpolator, so page scrolls keep their easing but their duration can be scaled; if a
         * field lookup or the swap fails, the stack trace is printed and the stock scroller stays
         * in place.
         */
        private void injectScroller() {
            Field scrollerField;
            Field interpolatorField;
            try {
                scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);

                scroller = new FixedSpeedScroller(getContext(), (Interpolator) interpolatorField.get(null));
                scrollerField.set(this, scroller);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void refreshScroll() {
            PagerAdapter adapter = getAdapter();

            if (adapter != null) {
                if (adapter.getCount() > 1) {
                    start();
                    setAutoEnabled(true);
                } else {
                    stopTimer();
                    setAutoEnabled(false);
                }
            }
        }

        public void stopScroll() {
            if (getAdapter() == null) {
                return;
            }

            stopTimer();
        }

        public void start() {
            startWithInterval(getInterval());
        }

        /**
         * Scheduling removes the pending message for taskId before posting, so repeated starts
         * never queue more than one step.
         */
        public void startWithInterval(long interval) {
            customInterval = interval;
            started = true;
            scheduleTimer(interval);
        }

        public long getInterval() {
            // With the defaults 3500, speed 10 and scale 1, a last scroll duration of 3000 ms
            // gives 3500 + 3000 / 10 * 1 = 3800 ms.
            return customInterval == 0 ? (long) (delayMillis + scroller.getDuration() / speed * scale) : customInterval;
        }

        public void stopTimer() {
            UiHandler.removeMessages(timer, taskId);
        }

        public void setAutoEnabled(boolean autoEnabled) {
            this.autoEnabled = autoEnabled;
        }

        /**
         * With no adapter or no pages nothing is posted and any pending message is left untouched;
         * otherwise the pending step is dropped before the new one is posted.
         */
        private void scheduleTimer(long delayMillis) {
            if (getAdapter() == null || getAdapter().getCount() <= 0) {
                return;
            }

            UiHandler.removeMessages(timer, taskId);
            UiHandler.sendMessageDelayed(timer, taskId, delayMillis);
        }

        /**
         * Other adapters simply advance and wrap. With an ImageLoopAdapter, if the next position is the last one, it jumps to position
         * % realCount instead, animated only with exactly two real pages. E.g. 5 positions, 3
         * real, on 3: next is 4, so it jumps to 1.
         */
        public void scrollToNext() {
            PagerAdapter pagerAdapter = getAdapter();
            if (!(pagerAdapter instanceof ImageLoopAdapter)) {
                if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                    setCurrentItem((getCurrentItem() + 1) % pagerAdapter.getCount(), smoothScroll);
                }
                return;
            }
            ImageLoopAdapter adapter = (ImageLoopAdapter) pagerAdapter;
            int counts = adapter.getCount();

            if (counts > 0) {
                int realCounts = adapter.getRealCount();
                int position = (getCurrentItem() + 1) % counts;
                if (position == counts - 1) {
                    setCurrentItem(position % realCounts, realCounts == 2);
                } else {
                    setCurrentItem(position, smoothScroll);
                }
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean ok = true;

            // With auto-scroll disabled, move events are consumed here without reaching ViewPager,
            // which blocks dragging.
            if (ev.getAction() == MotionEvent.ACTION_MOVE && !autoEnabled)
                return ok;

            // Any event other than down or move, such as up or cancel, restarts the timer so
            // auto-scroll resumes after the gesture.
            if (autoEnabled && ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_MOVE && started) {
                start();
            }

            int action = MotionEventCompat.getActionMasked(ev);

            // A down pauses the timer for the length of the gesture, and the matching up starts it
            // again with the stored interval.
            if (stopOnTouch) {
                if (action == MotionEvent.ACTION_DOWN && started) {
                    pausedByTouch = true;
                    stopTimer();
                } else if (ev.getAction() == MotionEvent.ACTION_UP && pausedByTouch && started) {
                    start();
                }
            }

            // A drag that starts on the first page and moves right, or starts on the last page and
            // moves left, would leave the pager's range; downX is kept from the down event and
            // compared with each later x.
            if (edgeMode == 2 || edgeMode == 1) {
                lastX = ev.getX();

                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = lastX;
                }

                int currentPageNo = getCurrentItem();
                PagerAdapter adapter = getAdapter();

                int total = adapter == null ? 0 : adapter.getCount();

                if (currentPageNo == 0 && downX <= lastX || currentPageNo == total - 1 && downX >= lastX) {
                    if (edgeMode == 2) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        if (total > 1) {
                            // Mirrored page: with 5 pages, position 0 maps to 4 and 4 maps to 0.
                            setCurrentItem(total - currentPageNo - 1, smoothScroll);
                        }
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    ok = super.dispatchTouchEvent(ev);

                    return ok;
                }
            }

            // Outside those edge cases the parent is always asked not to intercept, so horizontal
            // drags stay with the pager even inside a scrolling parent.
            getParent().requestDisallowInterceptTouchEvent(true);
            ok = super.dispatchTouchEvent(ev);

            return ok;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            stopScroll();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (isStarted()) refreshScroll();
        }

        public boolean isStarted() {
            return started;
        }

        private class AutoScrollTask implements UiHandler.UiMessage.Callback {

            /**
             * The factor is raised to speed only around scrollToNext, so just the automatic scroll
             * is stretched (a 400 ms scroll becomes 4000 ms), then reset to scale; the next step
             * waits delayMillis plus the duration the scroller reports for its latest scroll.
             */
            @Override
            public void onResult(UiHandler.UiMessage message, int what, int action) {
                scroller.setSpeedFactor(speed);
                scrollToNext();
                scroller.setSpeedFactor(scale);
                long nextTime = (delayMillis + scroller.getDuration());
                scheduleTimer(nextTime);
            }
        }

        private class FixedSpeedScroller extends Scroller {
            private double speedFactor = 1;

            public FixedSpeedScroller(Context context, Interpolator interpolator) {
                super(context, interpolator);
            }

            public void setSpeedFactor(double speedFactor) {
                this.speedFactor = speedFactor;
            }

            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                // The duration is multiplied by the factor and truncated to int: 250 ms becomes
                // 375 at factor 1.5 and 2500 at factor 10.
                duration *= speedFactor;
                super.startScroll(startX, startY, dx, dy, duration);
            }
        }
    }

    /**
     * Reuses the library's DefaultTransformer but overrides isPagingEnabled to return false; init
     * installs it on the inner pager.
     */
    public static class NonLoopingIndicator extends com.ToxicBakery.viewpager.transforms.DefaultTransformer {

        @Override
        public boolean isPagingEnabled() {
            return false;
        }
    }
}
