/*
 * Sets up the cube pull-to-refresh frame with a material header and fixed pull settings, and turns
 * its refresh callback into calls on a list of OnRefreshListener plus a refreshing flag. Refresh
 * stays off until setRefreshEnable(true) is called or the first listener is added. When a pull
 * starts a refresh, the handler arms a ten-second timeout, marks the frame refreshing and notifies
 * each listener. finishRefresh, called by the app or by the timeout, clears the flag and lets the
 * header close, and subclasses read isRefreshing to keep other loading from overlapping a refresh.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bellebex.ultimatefram.R;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CompatPtrFrame extends PtrFrameLayout {

    /**
     * Checked on every pull by checkCanDoRefresh, and false by default.
     */
    private boolean refreshEnabled;
    /**
     * True from notifyRefresh until finishRefresh.
     */
    private boolean refreshing;

    /**
     * Created by the first non-null addOnRefreshListener call, so it stays null while no listener
     * has been added.
     */
    private List<OnRefreshListener> refreshListeners;

    /**
     * A single shared instance, so onRefreshBegin can remove a pending timeout before posting it
     * again.
     */
    private final Runnable refreshTimeout = new Runnable() {
        @Override
        public void run() {
            finishRefresh();
        }
    };

    public CompatPtrFrame(Context context) {
        this(context, null);
    }

    public CompatPtrFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompatPtrFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {

        setPtrFrameBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
        initConfig();
        initHeader();
        initHandler();
        // Horizontal drags are not taken as pulls, so children that scroll sideways keep their
        // gestures.
        disableWhenHorizontalMove(true);

        //通过反射将mPagingTouchSlop设为系统的scaledTouchSlop
        Field field;
        try {
            // The field is private to PtrFrameLayout, so reflection is needed. If it is missing or
            // inaccessible, the exception is printed and the library's own value stays.
            field = PtrFrameLayout.class.getDeclaredField("mPagingTouchSlop");
            field.setAccessible(true);
            field.setInt(this, ViewConfiguration.get(getContext()).getScaledTouchSlop());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * config
     */
    private void initConfig() {
        // With pull-to-refresh off, the refresh starts on release rather than as soon as the
        // threshold is passed, and the threshold is 1.2 times the header height.
        setPullToRefresh(false);
        setKeepHeaderWhenRefresh(true);
        setResistance(3.1f);
        setRatioOfHeaderHeightToRefresh(1.2f);
        setDurationToClose(200);
        setDurationToCloseHeader(1000);
        setLoadingMinTime(100);

    }

    /**
     * header
     */
    private void initHeader() {
        MaterialHeader materialHeader = new MaterialHeader(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        materialHeader.setLayoutParams(layoutParams);
        materialHeader.setPtrFrameLayout(this);

        materialHeader.setColorSchemeColors(getResources().getIntArray(R.array.c_array_light));
        addPtrUIHandler(materialHeader);
        setHeaderView(materialHeader);
    }

    /**
     * handler
     */
    private void initHandler() {
        setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Both must hold: refresh is enabled and the content is already at its top, so a
                // pull in the middle of the list scrolls it instead.
                return refreshEnabled && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                //这里设置一个最长刷新时间,10s后强制刷新完成
                ptrFrameLayout.removeCallbacks(refreshTimeout);
                // Removing first keeps at most one timeout pending, so a new refresh restarts the
                // ten seconds.
                ptrFrameLayout.postDelayed(refreshTimeout, 10 * 1000);
                // Runs after the timeout is armed, so a listener that never finishes is still cut
                // off.
                notifyRefresh();
            }

        });
    }

    /**
     * @param refreshListener #addOnRefreshListener(OnRefreshListener)
     */
    @Deprecated
    public void addRefreshListener(OnRefreshListener refreshListener) {
        addOnRefreshListener(refreshListener);
    }

    /**
     * 设置下拉刷新事件
     *
     * @param refreshListener 刷新事件
     */
    public void addOnRefreshListener(OnRefreshListener refreshListener) {
        // Null is ignored and a listener already present is not added twice. Adding the first one
        // also enables refresh.
        if (refreshListener != null) {
            if (this.refreshListeners == null) {
                this.refreshListeners = new ArrayList<OnRefreshListener>();
                //开启refresh
                setRefreshEnable(true);
            }

            if (!this.refreshListeners.contains(refreshListener)) {
                this.refreshListeners.add(refreshListener);
            }
        }
    }

    public void notifyRefresh() {
        // Set before the null check, so the flag turns on even with no listeners.
        refreshing = true;
        if (this.refreshListeners == null) {
            return;
        }
        for (OnRefreshListener listener : this.refreshListeners) {
            listener.onRefresh();
        }
    }

    /**
     * finish
     */
    public void finishRefresh() {
        // Also run by refreshTimeout, so the header closes after ten seconds even if no listener
        // calls this.
        refreshing = false;
        super.refreshComplete();
    }

    /**
     * @param enable 是否启用下拉刷新,默认未启用
     */
    public void setRefreshEnable(boolean enable) {
        // Only affects later pulls, because checkCanDoRefresh reads it when a pull starts.
        refreshEnabled = enable;
    }

    /**
     * @param color 背景色
     */
    public void setPtrFrameBackgroundColor(int color) {
        setBackgroundColor(color);
    }


    public boolean isRefreshing() {
        return refreshing;
    }

}
