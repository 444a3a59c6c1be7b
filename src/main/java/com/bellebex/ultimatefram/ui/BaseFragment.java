/*
 * A base Fragment that wraps each subclass's content in a shared layout with a FlexibleBar header,
 * caches view lookups, and bundles helpers for text, visibility, dialogs, popups, arguments,
 * preferences, background work and window views. onCreateView reads the arguments, inflates the
 * base layout, sets up screen metrics, adds the subclass content, binds to the host activity's
 * FragmentBinder, then calls initView and initEvent in that order. Navigation hides the current
 * fragment and shows the next under a class-name tag. Results go straight to a stored target
 * fragment before the back stack is popped, and popping calls onReshow on the fragment that was
 * hidden. Dialogs and popups are built once per caller-chosen int id and reused until onDestroy,
 * which also stops the thread pool and removes window views.
 */
package com.bellebex.ultimatefram.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.ActivityStack;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.FlexibleBar;
import com.bellebex.ultimatefram.view.textview.CompatTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * fragment基类
 */
public abstract class BaseFragment extends Fragment implements FlexibleBar.OnFlexibleClickListener {

    /**
     * The subclass's content view: either the view from setCustomContentView or the inflated
     * setContentView layout; it stays null when neither supplies one.
     */
    private View mContentView;
    /**
     * Caches findViewById results by id within mRootView; a null lookup is stored but reads back
     * as a miss, so absent ids are searched again on each call.
     */
    private SparseArray<View> mViewCache;
    /**
     * Result code sent back when the left bar button closes this page; it stays 0 unless
     * setResultCode changes it.
     */
    private int result_code = 0;
    /**
     * When true, a left-bar click finishes the whole activity instead of popping the back stack;
     * it starts from the "b_is_finish" argument.
     */
    private boolean isFinish;
    private FlexibleBar mFlexibleBar;
    /**
     * Dialog and popup holders keyed by the caller's id; both maps are created on first show and
     * set to null in onDestroy.
     */
    private SparseArray<DialogHolder> dialogs;
    private SparseArray<PopupHolder> popups;
    /**
     * Fragment that receives onActivityResult from setResult, with its request code. It comes
     * either from the support library target or is set directly by startFragmentForResult when
     * that target lives in another manager.
     */
    private Fragment targetFragment;
    private int targetRequestCode;
    /**
     * Fragment that was hidden when this one was shown; notifyReshow calls its onReshow after this
     * page pops.
     */
    private Fragment previousFragment;
    /**
     * Pool for run(); created on first use and shut down in onDestroy.
     */
    private ExecutorService threadPool;
    /**
     * Root inflated from lay_base; holds the flexible bar and the content frame, and every
     * findViewById call searches it.
     */
    private ViewGroup mRootView;
    protected float mScreenScale;
    protected int mScreenWidth, mScreenHeight;
    private SparseArray<View> windowViews; // 通过 WindowManager 添加的 View, key 为 marker
    /**
     * ViewHelper built over mRootView at the end of initScreenMetrics.
     */
    protected ViewHelper mCompatible;

    /**
     * 初始化自定义ContentView
     */
    protected View setCustomContentView() {
        // Returning a view here takes priority over setContentView's layout id.
        return null;
    }

    /**
     * 初始化ContentView
     */
    @LayoutRes
    protected abstract int setContentView();

    /**
     * 初始化View
     */
    protected abstract void initView();

    /**
     * 初始化事件
     */
    protected abstract void initEvent(Bundle savedInstanceState);

    /**
     * 是否可以设置系统状态栏颜色
     */
    protected boolean canSetSystemBar() {
        return true;
    }

    /**
     * 是否适应系统窗口
     */
    protected boolean canFitsSystemWindows() {
        return true;
    }

    /**
     * 获取系统状态栏颜色
     */
    protected int getSystemStatusBarColor() {
        return Color.WHITE;
    }

    /**
     * Null until onCreateView has run.
     */
    public ViewGroup getRootView() {
        return mRootView;
    }

    public View getContentView() {
        return mContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Recreated for each view creation so ids never resolve to views of a previous, destroyed
        // hierarchy.
        mViewCache = new SparseArray<>();
        boolean isFinish = false;
        String flexTitle = "";
        // getArgument always puts every requested key with a default, so both containsKey checks
        // pass. With no arguments at all, extras holds b_is_finish=false and s_flex_title="",
        // which keeps isFinish false and leaves the bar's title unchanged.
        Map<String, Object> extras = getArgument(new String[]{"b_is_finish", "s_flex_title"});
        if (extras.containsKey("b_is_finish"))
            isFinish = (boolean) extras.get("b_is_finish");
        if (extras.containsKey("s_flex_title"))
            flexTitle = ValueUtils.toSafeString(extras.get("s_flex_title"));
        this.isFinish = isFinish;
        // Inflated without attaching; the container only supplies layout parameters, and the
        // framework adds the returned root itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.lay_base, container, false);
        // 默认内容填充
        FrameLayout contentLay = findViewById(R.id.content);
        mFlexibleBar = findViewById(R.id.flexible);
        if (!isEmpty(flexTitle)) setFlexTitle(flexTitle);
        // 获取目标Fragment
        if (getTargetFragment() != null) {
            targetFragment = getTargetFragment();
            targetRequestCode = getTargetRequestCode();
        }
        // Must run after mFlexibleBar is found, because it may remove the bar from the root.
        initScreenMetrics();
        // Both hooks are always called; a custom view wins over the layout id, and a layout id of
        // 0 with no custom view leaves the content frame empty.
        int resId = setContentView();
        View contentView = setCustomContentView();
        if (contentView != null) {
            mContentView = contentView;
            contentLay.addView(contentView);
        } else if (resId != 0) {
            // Inflated against mRootView without attaching, then added into the content frame.
            mContentView = inflater.inflate(resId, mRootView, false);
            contentLay.addView(mContentView);
        }
        // Binding happens before initView, so the binder's work is in place when the subclass
        // starts its setup.
        attachToActivity();
        initView();
        initEvent(savedInstanceState);
        return mRootView;
    }

    /**
     * 得到屏幕宽高并且进行适配处理
     */
    private void initScreenMetrics() {
        // 获取屏幕宽度
        ScreenInfo.init(getContext());
        mScreenWidth = ScreenInfo.getScreenWidth();
        mScreenHeight = ScreenInfo.getScreenHeight();
        mScreenScale = ScreenInfo.getScale();
        hideInput();
        // When hidden, the bar is taken out of the layout but mFlexibleBar still references it, so
        // setFlex* calls keep working on a detached view.
        if (!getFlexibleVisibility())
            mRootView.removeView(mFlexibleBar);
        mCompatible = ViewHelper.from(mRootView);
    }

    /**
     * Binds only when the host implements ActivityHost and returns a non-null FragmentBinder;
     * otherwise nothing happens.
     */
    private void attachToActivity() {
        FragmentActivity ac = getActivity();
        if (ac instanceof ActivityHost) {
            ActivityHost hostAc = (ActivityHost) ac;
            FragmentBinder binder = hostAc.getFragmentBinder();
            if (binder != null) {
                binder.bind(hostAc, this);
            }
        }
    }

    /**
     * 灵活菜单是否显示，默认显示
     */
    protected boolean getFlexibleVisibility() {
        return true;
    }

    public FlexibleBar getFlexibleBar() {
        return mFlexibleBar;
    }

    /**
     * onCreateView does not register this listener; a subclass must call this for the click
     * callbacks below to be routed here.
     */
    public void setOnFlexibleClickListener() {
        mFlexibleBar.setOnFlexibleClickListener(this);
    }

    /**
     * 是否支持flexRightClick点击事件
     */
    public void setFlexRightTextEnable(boolean enabled) {
        mFlexibleBar.setRightTextEnable(enabled);
    }

    /**
     * 灵活菜单自由右标题
     */
    public void setFlexRightText(CharSequence rightText) {
        mFlexibleBar.setRightText(rightText);
    }

    public void setFlexRightText(@StringRes int resId) {
        setFlexRightText(getString(resId));
    }

    /**
     * 灵活菜单自由控制中心标题
     */
    public void setFlexTitle(CharSequence centerText) {
        mFlexibleBar.setTitle(centerText);
    }

    public String getFlexTitle() {
        return mFlexibleBar.getTitle();
    }

    /**
     * 灵活菜单自由控制中心标题
     */
    public void setFlexTitle(@StringRes int resId) {
        // Guarded by isAdded because getString needs the fragment attached to a context; when not
        // added the call is ignored.
        if (isAdded()) {
            setFlexTitle(getString(resId));
        }
    }

    /**
     * 灵活菜单自由左标题
     */
    public void setFlexLeftText(CharSequence leftText) {
        mFlexibleBar.setLeftText(leftText);
    }

    public void setFlexLeftText(@StringRes int resId) {
        setFlexLeftText(getString(resId));
    }

    /**
     * 灵活菜单，自由设置右标题字体大小
     */
    public void setFlexRightTextSize(float size) {
        mFlexibleBar.setRightTextSize(size);
    }

    /**
     * 灵活菜单，自由设置左标题字体大小
     */
    public void setFlexLeftTextSize(float size) {
        mFlexibleBar.setLeftTextSize(size);
    }

    /**
     * 自定义text view title
     */
    public void setCustomFlexTitle(View titleView) {
        mFlexibleBar.setCustomTitleView(titleView);
    }

    /**
     * 灵活菜单自由背景色
     */
    public void setFlexBackgroundColor(@ColorInt int color) {
        mFlexibleBar.setBackgroundColor(color);
    }

    /**
     * 灵活菜单自由右文本颜色
     */
    public void setFlexRightTextColor(@ColorInt int color) {
        mFlexibleBar.setRightTextColor(color);
    }

    /**
     * 灵活菜单自由左文本颜色
     */
    public void setFlexLeftTextColor(@ColorInt int color) {
        mFlexibleBar.setLeftTextColor(color);
    }

    public void setFlexLeftBadgeVisible(boolean visible) {
        mFlexibleBar.setLeftBadgeVisible(visible);
    }

    public void setFlexRightBadgeVisible(boolean visible) {
        mFlexibleBar.setRightBadgeVisible(visible);
    }

    @Override
    public void onLeftClickListener() {
        // Example: with isFinish false, two back-stack entries and a target set, this delivers
        // result_code to the target and pops one entry. With an empty back stack it sets isFinish
        // and recurses once, which then finishes the activity with result_code.
        if (isFinish) {
            setActivityResult(result_code, null);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (targetFragment != null)
                    setResult(result_code, null);
                else
                    popBackStack();
            } else {
                isFinish = true;
                onLeftClickListener();
            }
        }
    }

    public void setIsFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

    @Override
    public void onRightClickListener() {
    }

    @CallSuper
    @Override
    public void onTitleClickListener() {
        // Subclasses overriding this must call super so the title stays clickable.
        mFlexibleBar.setTitleClickable(true);
    }

    /**
     * True only when the activity's manager holds exactly one fragment; fragments in child
     * managers are not counted.
     */
    public boolean isRootFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() == 1)
            return true;
        return false;
    }

    public void setResultCode(int resultCode) {
        this.result_code = resultCode;
    }

    // viewVisible start
    public void setViewVisible(int[] resId, int[] visible) {
        // The two arrays are read by index, so visible needs at least as many entries as resId.
        for (int i = 0; i < resId.length; i++) {
            View view = findViewById(resId[i]);
            setViewVisible(view, visible[i]);
        }
    }

    public void setViewVisible(View[] views, int[] visibles) {
        for (int i = 0; i < views.length; i++) {
            setViewVisible(views[i], visibles[i]);
        }
    }

    public void setViewVisible(View view, int visible) {
        view.setVisibility(visible);
    }

    public void setViewVisible(@IdRes int resId, int visible) {
        View v = findViewById(resId);
        v.setVisibility(visible);
    }

    /**
     * setText start .
     */
    public void setText(@IdRes int viewId, @StringRes int resId) {
        View view = findViewById(viewId);
        setText(view, resId);
    }

    public void setText(@IdRes int id, Object content) {
        View view = findViewById(id);
        setText(view, content);
    }

    /**
     * Views that are not TextViews are ignored, and a value that ValueUtils reports as empty is
     * shown as "".
     */
    public void setText(View view, Object content) {
        if (view instanceof TextView) {
            String contentStr = isEmpty(content) ? "" : content.toString();
            ((TextView) view).setText(contentStr);
        }
    }

    public void setText(View view, int resId) {
        if (view instanceof TextView)
            ((TextView) view).setText(resId);
    }

    public void setText(@IdRes int[] ids, Object... texts) {
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            views[i] = view;
        }
        setText(views, texts);
    }

    /**
     * Walks by index over views, so texts needs at least views.length entries; non-TextView slots
     * are skipped.
     */
    public void setText(View[] views, Object... texts) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] instanceof TextView) {
                ((TextView) views[i]).setText(ValueUtils.toSafeString(texts[i]));
            }
        }
    }

    public void setText(int[] resId, String[] texts, int[] resFmtId) {
        View[] views = new View[resId.length];
        for (int i = 0; i < resId.length; i++) {
            View view = findViewById(resId[i]);
            views[i] = view;
        }
        setText(views, texts, resFmtId);
    }

    /**
     * A format id of 0 shows the text as-is; otherwise texts[i] is the single format argument. For
     * example, a format "%1$s items" with "3" shows "3 items".
     */
    public void setText(View[] views, String[] texts, int[] resFmtId) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] instanceof TextView) {
                if (resFmtId[i] == 0)
                    ((TextView) views[i]).setText(texts[i]);
                else
                    ((TextView) views[i]).setText(getString(resFmtId[i], texts[i]));
            }
        }
    }

    public String getTextViewText(@IdRes int viewId) {
        return getTextViewText(findViewById(viewId));
    }

    /**
     * Returns null, not an empty string, for a view that is not a TextView.
     */
    public String getTextViewText(View view) {
        String result = null;
        if (view instanceof TextView)
            result = ((TextView) view).getText().toString();
        return result;
    }

    public String getTextViewText(@IdRes int viewId, String defText) {
        return getTextViewText(findViewById(viewId), defText);
    }

    /**
     * Falls back to defText both when the view is not a TextView and when its text is empty.
     */
    public String getTextViewText(View view, String defText) {
        String text = defText;
        if (view instanceof TextView) {
            String tmp = ((TextView) view).getText().toString();
            if (!isEmpty(tmp))
                text = tmp;
        }
        return text;
    }

    public void setTextHint(@IdRes int resId, Object msg) {
        View view = findViewById(resId);
        setTextHint(view, msg);
    }

    public void setTextHint(View view, Object msg) {
        if (view instanceof TextView) {
            ((TextView) view).setHint(ValueUtils.toSafeString(msg));
        }
    }

    public void setTextColorResource(@IdRes int resId, int colorId) {
        // Resolves the colour resource first, then applies it through the id overload.
        int color = getResources().getColor(colorId);
        setTextColor(resId, color);
    }


    public void setTextColor(@IdRes int resId, int color) {
        View view = findViewById(resId);
        setTextColor(view, color);
    }

    public void setTextColor(View v, int color) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        }
    }

    public void compatTextSize(@IdRes int... resId) {
        for (int id : resId) {
            TextView textView = findViewById(id);
            // getTextSize reports pixels, and that number is passed on as the size to convert. For
            // example, a plain TextView at 30px is set to dipToPx(30) pixels.
            float size = textView.getTextSize();
            compatTextSize(textView, size);
        }
    }

    public void compatTextSize(TextView... views) {
        for (TextView view : views) {
            compatTextSize(view, view.getTextSize());
        }
    }

    public void compatTextSize(@IdRes int resId, Float textSize) {
        TextView view = findViewById(resId);
        compatTextSize(view, textSize);
    }

    /**
     * A CompatTextView gets the value through the one-argument setTextSize; any other TextView
     * gets dipToPx(textSize) as an explicit pixel size.
     */
    public void compatTextSize(TextView view, float textSize) {
        if (view instanceof CompatTextView) {
            view.setTextSize(textSize);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(textSize));
        }
    }


    // ----------------------------
    public boolean isEmpty(Object value) {
        // Wraps the single value so ValueUtils' any-empty check applies its own emptiness rules to
        // it.
        return ValueUtils.isAnyEmpty(new Object[]{value});
    }

    // ---------
    public void setOnClick(View.OnClickListener listener, @IdRes int... resId) {
        for (int id : resId) {
            View v = findViewById(id);
            setOnClick(listener, v);
        }
    }

    public void setOnClick(View.OnClickListener listener, View... views) {
        for (View v : views) {
            v.setOnClickListener(listener);
        }
    }

    // ---------------------
    public void setEnables(int[] resIds, boolean[] flags, boolean... traverse) {
        for (int i = 0; i < resIds.length; i++) {
            setEnable(resIds[i], flags[i], traverse);
        }
    }

    public void setEnables(View[] views, boolean[] flags, boolean... traverse) {
        for (int i = 0; i < views.length; i++) {
            setEnable(views[i], flags[i], traverse);
        }
    }

    public void setEnable(@IdRes int resId, boolean flag, boolean... traverse) {
        View v = findViewById(resId);
        setEnable(v, flag, traverse);
    }

    /**
     * Only the first traverse flag is read, and only direct children of a ViewGroup are updated,
     * not deeper descendants.
     */
    public void setEnable(View v, boolean flag, boolean... traverse) {
        v.setEnabled(flag);
        if (traverse.length > 0 && traverse[0] && v instanceof ViewGroup) {
            ViewGroup ll = (ViewGroup) v;
            int len = ll.getChildCount();
            for (int i = 0; i < len; i++) {
                ll.getChildAt(i).setEnabled(flag);
            }
        }
    }

    // -------
    public void setViewTag(@IdRes int resId, Object value) {
        View v = findViewById(resId);
        setViewTag(v, value);
    }

    public void setViewTag(View view, Object value) {
        view.setTag(value);
    }

    public Object getViewTag(@IdRes int resId) {
        return readViewTag(findViewById(resId));
    }

    private Object readViewTag(View view) {
        return view.getTag();
    }

    /**
     * dialog start.from Activity
     */
    private static class DialogHolder {
        /**
         * Keeps the Dialog for one id together with the args and extra from the most recent show.
         */
        Dialog dialog;
        Bundle args;
        Object extra;
    }

    /**
     * show dialog manually .
     *
     * @param id dialog id
     */
    public final boolean showDialog(int id) {
        return showDialog(id, null, null);
    }

    /**
     * 用 dialog 必须重写 {@link #onCreateDialog(int, Bundle, Object)} 返回非空对象
     */
    public final boolean showDialog(int id, Bundle args, Object extra) {
        // The first show for an id builds the dialog through onCreateDialog. A null result returns
        // false and stores nothing, so the next call tries again. Later calls reuse the stored
        // dialog, update args and extra, and rerun onPrepareDialog before showing.
        if (dialogs == null) {
            dialogs = new SparseArray<DialogHolder>();
        }
        DialogHolder holder = dialogs.get(id);
        if (holder == null) {
            holder = new DialogHolder();
            holder.dialog = createDialog(id, null, args, extra);
            if (holder.dialog == null) {
                return false;
            }
            dialogs.put(id, holder);
        }
        holder.args = args;
        holder.extra = extra;
        onPrepareDialog(id, holder.dialog, args, extra);
        holder.dialog.show();
        return true;
    }

    /**
     * 使用传入的dialog, 通过 {@link android.app.Dialog#show()} 显示
     */
    public final boolean showDialog(int id, Dialog dialog) {
        return showDialog(id, dialog, null, null);
    }

    /**
     * If the id already has a holder, the dialog passed in is ignored and the stored one is
     * prepared and shown. For example, showDialog(1, a) then showDialog(1, b) shows a twice.
     */
    public final boolean showDialog(int id, Dialog dialog, Bundle args, Object extra) {
        if (dialog == null) return false;
        if (dialogs == null) {
            dialogs = new SparseArray<DialogHolder>();
        }
        DialogHolder holder = dialogs.get(id);
        if (holder == null) {
            holder = new DialogHolder();
            holder.dialog = dialog;
            dialogs.put(id, holder);
        }
        holder.args = args;
        holder.extra = extra;
        onPrepareDialog(id, holder.dialog, args, extra);
        holder.dialog.show();
        return true;
    }

    /**
     * Returns whatever onCreateDialog builds for the id, null included.
     */
    private Dialog createDialog(Integer id, Bundle state, Bundle args, Object extra) {
        Dialog dialog = onCreateDialog(id, args, extra);
        if (dialog == null)
            return null;
        return dialog;
    }

    protected Dialog onCreateDialog(int id, Bundle args, Object extra) {
        return null;
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object extra) {
    }

    /**
     * Throws IllegalArgumentException for an id that never got a holder; the holder is kept after
     * dismissing, so the dialog can be shown again.
     */
    public final void dismissDialog(int id) {
        if (dialogs == null) {
            throw noDialogException(id);
        }
        DialogHolder holder = dialogs.get(id);
        if (holder == null) {
            throw noDialogException(id);
        }
        holder.dialog.dismiss();
    }

    private IllegalArgumentException noDialogException(int id) {
        return new IllegalArgumentException("no dialog with id " + id
                + " was ever shown via Activity#showDialog");
    }

    /**
     * 在调用 {@link #showDialog(int)}
     * {@link #showDialog(int, Bundle, Object)} or
     * {@link #showDialog(int, Dialog)}时有可能返回 null
     */
    public final Dialog findDialog(int id) {
        // Null before the first successful show for the id, and again after onDestroy clears the
        // map.
        if (dialogs != null) {
            DialogHolder holder = dialogs.get(id);
            return holder != null ? holder.dialog : null;
        }
        return null;
    }

    /**
     * popupWindow start .
     */
    private static class PopupHolder {
        PopupWindow window;
        Bundle args;
        Object extra;
    }

    /**
     * show PopupWindow manually.
     *
     * @param id PopupWindow id
     */
    public final boolean showPopupWindow(int id) {
        return showPopupWindow(id, null, null);
    }

    /**
     * 用 popupWindow 必须重写 {@link #onCreatePopup(int, Bundle, Object)} 返回非空对象
     */
    public final boolean showPopupWindow(int id, Bundle args, Object extra) {
        // Caches the window per id like showDialog. This method calls no show method, so the
        // window appears only if onPreparePopup displays it.
        if (popups == null) {
            popups = new SparseArray<PopupHolder>();
        }
        PopupHolder holder = popups.get(id);
        if (holder == null) {
            holder = new PopupHolder();
            holder.window = createPopup(id, null, args, extra);
            if (holder.window == null) {
                return false;
            }
            popups.put(id, holder);
        }
        holder.args = args;
        holder.extra = extra;
        onPreparePopup(id, holder.window, args, extra);
        return true;
    }

    private PopupWindow createPopup(Integer id, Bundle state, Bundle args, Object extra) {
        PopupWindow window = onCreatePopup(id, args, extra);
        if (window == null) return null;
        return window;
    }

    protected PopupWindow onCreatePopup(int id, Bundle args, Object extra) {
        return null;
    }

    protected void onPreparePopup(int id, PopupWindow window, Bundle args, Object extra) {
    }

    /**
     * Unlike dismissDialog, an unknown id is only logged, not thrown.
     */
    public final void dismissPopup(int id) {
        if (popups != null) {
            PopupHolder holder = popups.get(id);
            if (holder != null) {
                holder.window.dismiss();
            } else {
                Logger.debug("no popupwindow with id " + id + " was ever shown via Activity#showPopupWindow");
            }
        } else {
            Logger.debug("no popupwindow with id " + id + " was ever shown via Activity#showPopupWindow");
        }
    }

    /**
     * 在调用 {@link #showPopupWindow(int)}
     * {@link #showPopupWindow(int, Bundle, Object)}时有可能返回 null
     */
    public final PopupWindow findPopup(int id) {
        if (popups != null) {
            PopupHolder holder = popups.get(id);
            return holder != null ? holder.window : null;
        }
        return null;
    }

    /**
     * child fragments start .
     */
    public Fragment findChildFragmentById(@IdRes int id) {
        return getChildFragmentManager().findFragmentById(id);
    }

    public Fragment findChildFragmentByTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Null when the fragment is detached or its activity is finishing; switchFragment then returns
     * without doing anything.
     */
    public FragmentManager getSupportFragmentManager() {
        return isFragAttach() ? getActivity().getSupportFragmentManager() : null;
    }

    /**
     * 获取当前处于Resume状态可用的子Fragment
     */
    public Fragment getCurrentChildFragment() {
        // Returns the first child, in manager order, that is visible, marked user-visible and
        // resumed; otherwise null.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (!ValueUtils.isListEmpty(fragments)) {
            for (Fragment item : fragments) {
                if (item.isVisible() && item.getUserVisibleHint() && item.isResumed()) return item;
            }
            return null;
        }
        return null;
    }

    /**
     * Goes through showFragment, which adds, hides and shows rather than replacing, in the
     * activity's android.R.id.content container.
     */
    public void replaceFragment(Fragment showFragment, boolean isBackStack) {
        showFragment(getSupportFragmentManager(), showFragment, android.R.id.content, isBackStack);
    }

    public void replaceChildFragment(Fragment showFragment, @IdRes int containerViewId,
                                     boolean isBackStack) {
        showFragment(getChildFragmentManager(), showFragment, containerViewId, isBackStack);
    }

    /**
     * newInstance needs an accessible no-argument constructor; a failure is printed and the call
     * silently does nothing.
     */
    public void replaceChildFragment(Class<? extends Fragment> showFragment, @IdRes int containerViewId, boolean isBackStack) {
        try {
            Fragment fragment = showFragment.newInstance();
            showFragment(getChildFragmentManager(), fragment, containerViewId, isBackStack);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void startFragmentForResult(Fragment showFragment, int requestCode) {
        startFragmentForResult(showFragment, this, requestCode);
    }

    /**
     * 设置目标Fragment 并Replace Fragment
     */
    public void startFragmentForResult(Fragment showFragment, Fragment target, int requestCode) {
        Fragment t = target == null ? this : target;
        // The support library refuses a target held by another manager (a page inside a pager),
        // so such a target is kept by the new page itself.
        if (t.getFragmentManager() == getSupportFragmentManager() || !(showFragment instanceof BaseFragment)) {
            // A fragment that is not a BaseFragment always gets the framework target, whatever
            // manager holds the target.
            showFragment.setTargetFragment(t, requestCode);
        } else {
            ((BaseFragment) showFragment).targetFragment = t;
            ((BaseFragment) showFragment).targetRequestCode = requestCode;
        }
        // Pages started for a result always go on the activity's back stack in
        // android.R.id.content.
        switchFragment(getSupportFragmentManager(), showFragment, android.R.id.content, true);
    }

    private void showFragment(FragmentManager fm, Fragment showFragment, int containerViewId,
                              boolean isBackStack) {
        // A page that was itself started for a result passes the same target and request code to
        // every page it opens. That page then goes through startFragmentForResult, so fm,
        // containerViewId and isBackStack are ignored.
        if (targetFragment != null) { // 当前Fragment含有目标Fragment
            startFragmentForResult(showFragment, targetFragment, targetRequestCode);
        } else {
            switchFragment(fm, showFragment, containerViewId, isBackStack);
        }
    }

    private void switchFragment(FragmentManager fm, Fragment showFragment, int containerViewId,
                                boolean isBackStack) {
        if (isActHasRemoved() || showFragment == null || fm == null) return;
        hideInput();
        FragmentTransaction transaction = fm.beginTransaction();
        // The simple class name is the tag, so a manager keeps one instance per class. Showing a
        // second instance of the same class reuses the first, and the transaction is not added to
        // the back stack again.
        String tag = showFragment.getClass().getSimpleName();
        Fragment oldFragment = fm.findFragmentByTag(tag);
        boolean exists = oldFragment != null;
        if (!exists && isBackStack) transaction.addToBackStack(tag);
        Fragment newFragment = exists ? oldFragment : showFragment;
        boolean isChildFragmentManager = (fm == this.getChildFragmentManager());
        // 确定要隐藏的Fragment
        Fragment parentFrag = getParentFragment();
        Fragment curFrag;
        // In a child manager the current visible child is hidden. In the activity manager this
        // page is hidden, or its parent when nested, so the whole parent page goes away.
        if (parentFrag == null) {
            curFrag = isChildFragmentManager ? getCurrentChildFragment() : this;
        } else {
            curFrag = isChildFragmentManager ? getCurrentChildFragment() : parentFrag;
        }
        if (exists) {
            // 相同标签复用已有的Fragment实例，并合并新的参数
            Bundle showArguments = showFragment.getArguments();
            Bundle arguments = newFragment.getArguments();
            if (arguments != null && showArguments != null)
                arguments.putAll(showArguments);
        }
        if (!newFragment.isAdded() && !exists) {
            transaction.add(containerViewId, newFragment, tag);
        }
        if (curFrag != null) {// 判断是否存在要隐藏的Fragment，不存在就不进行隐藏
            transaction.hide(curFrag);
            if (showFragment instanceof BaseFragment)
                ((BaseFragment) showFragment).setPreviousFragment(curFrag);
        }
        transaction.show(newFragment);
        // Commits even after the activity has saved its state; such a transaction can be lost if
        // the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public boolean isActHasRemoved() {
        return getActivity() == null || getActivity().isFinishing();
    }

    public boolean isFragAttach() {
        return isAdded() && !isActHasRemoved();
    }

    /**
     * These overloads default the request code to targetRequestCode, and the name and flags to a
     * plain single pop.
     */
    public void setResult(int result_code) {
        setResult(targetRequestCode, result_code, null, null, 0);
    }

    public void setResult(int result_code, Intent data) {
        setResult(targetRequestCode, result_code, data, null, 0);
    }

    public void setResult(int requestCode, int result_code, Intent data) {
        setResult(requestCode, result_code, data, null, 0);
    }

    public void setResult(int result_code, String name, int flags) {
        setResult(result_code, null, name, flags);
    }

    public void setResult(int result_code, Intent data, String name, int flags) {
        setResult(targetRequestCode, result_code, data, name, flags);
    }

    /**
     * The result is delivered by calling the target's onActivityResult directly and synchronously,
     * before popping. The pop happens even when there is no target.
     */
    public void setResult(int requestCode, int result_code, Intent data, String name, int flags) {
        if (targetFragment != null) {
            targetFragment.onActivityResult(requestCode, result_code, data);
        }
        popBackStack(name, flags);
    }

    /**
     * pop Fragment from BackStack
     */
    public void popBackStack() {
        popBackStack(null, 0);
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
     */
    public void popBackToTop() {
        popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Uses the manager that holds this fragment. popBackStack is asynchronous, so notifyReshow
     * runs before the pop is actually carried out.
     */
    public void popBackStack(String name, int flags) {
        hideInput();
        getFragmentManager().popBackStack(name, flags);
        notifyReshow();
    }

    /**
     * Tells the hidden page, and that page's currently visible child, that they are being shown
     * again.
     */
    private void notifyReshow() {
        if (previousFragment instanceof BaseFragment) {
            BaseFragment bf = (BaseFragment) previousFragment;
            bf.onReshow();
            Fragment fragment = bf.getCurrentChildFragment();
            if (fragment instanceof BaseFragment)
                ((BaseFragment) fragment).onReshow();
        }
    }

    /**
     * Sets the activity result, then finishes the activity.
     */
    public void setActivityResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
        finish();
    }

    /**
     * 当前屏幕如果有软键盘 隐藏
     */
    public void hideInput() {
        if (isFragAttach())
            KeyboardHelper.hideKeyboard(getActivity().getCurrentFocus());
    }

    /**
     * finish activity
     */
    public void finish() {
        if (getActivity() != null) getActivity().finish();
    }


    /**
     * 返回到该Fragment时调用
     */
    public void onReshow() {
    }

    void setPreviousFragment(Fragment f) {
        this.previousFragment = f;
    }

    /**
     * Only usable after onCreateView, since the cache and root are null before. The unchecked cast
     * means a wrong target type fails with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = mViewCache.get(id);
        if (view == null) {
            view = mRootView.findViewById(id);
            mViewCache.put(id, view);
        }
        return (T) view;
    }

    // common operation start

    /**
     * start activity
     */
    public void startActivity(Class<?> targetC, String[] args, Object[] values, boolean isFinished) {
        // Does nothing without a context. Extras are typed by each key's first letter through
        // setBundleArgument, and isFinished finishes the host activity after launching.
        if (getContext() == null) return;
        Intent it = new Intent(getContext(), targetC);
        Bundle bundle = setBundleArgument(args, values);
        it.putExtras(bundle);
        startActivity(it);
        if (isFinished)
            this.finish();
    }

    /**
     * if you want to  startActivityForResult, use this method instead of
     */
    public void startActivityForResult(Class<?> actClass, String[] args, Object[] values, int requestId) {
        if (getContext() == null) return;
        Intent it = new Intent(getContext(), actClass);
        Bundle bundle = setBundleArgument(args, values);
        it.putExtras(bundle);
        // A nested page starts through its parent, so the result reaches the parent's
        // onActivityResult, which forwards it to the child in R.id.content.
        if (getParentFragment() != null)
            getParentFragment().startActivityForResult(it, requestId);
        else
            startActivityForResult(it, requestId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the child fragment held in R.id.content receives the forwarded result; other
        // children do not.
        if (!ValueUtils.isListEmpty(getChildFragmentManager().getFragments())) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.content);
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    // common operation end

    // arguments operation start
    public BaseFragment setArgument(Bundle bundle) {
        super.setArguments(bundle);
        return this;
    }

    public BaseFragment setArgument(String[] args, Object... values) {
        setArguments(setBundleArgument(args, values));
        return this;
    }

    /**
     * With no existing arguments, a new bundle is created and filled, so the caller's bundle
     * object itself is not installed.
     */
    public BaseFragment appendArguments(Bundle bundle) {
        if (bundle != null) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                arguments.putAll(bundle);
                setArgument(arguments);
            } else {
                arguments.putAll(bundle);
            }
        }
        return this;
    }

    public BaseFragment appendArgument(String[] args, Object[] values) {
        appendArguments(setBundleArgument(args, values));
        return this;
    }

    @SuppressWarnings("unchecked")
    public Bundle setBundleArgument(String[] args, Object[] values) {
        Bundle bundle = new Bundle();
        if (args != null && values != null) {
            // Either array being null yields an empty bundle, and unequal lengths throw.
            if (args.length != values.length) {
                throw new IllegalArgumentException("must be equal to the length");
            } else {
                for (int i = 0; i < args.length; i++) {
                    // args 首字符代表 arg 类型
                    String arg = args[i];
                    if (isEmpty(arg)) continue;
                    // The first character picks the type, and case matters ('L' list, 'l' long).
                    // For example, keys {"i_count","b_flag"} with values {"5","true"} store int 5
                    // and boolean true. A non-numeric value under an 'i', 'd' or 'l' key throws
                    // NumberFormatException.
                    switch (arg.charAt(0)) {
                        case 'i':
                            bundle.putInt(arg, Integer.valueOf(String.valueOf(values[i])));
                            break;
                        case 's':
                            String msg = ValueUtils.toSafeString(values[i]);
                            bundle.putString(arg, msg);
                            break;
                        case 'L':
                            bundle.putStringArrayList(arg, (ArrayList<String>) values[i]);
                            break;
                        case 'b':
                            bundle.putBoolean(arg, Boolean.valueOf(String.valueOf(values[i])));
                            break;
                        case 'd':
                            bundle.putDouble(arg, Double.valueOf(String.valueOf(values[i])));
                            break;
                        case 'l':
                            bundle.putLong(arg, Long.valueOf(String.valueOf(values[i])));
                            break;
                        case 'B':
                            // Merges all entries of the given Bundle; the key itself is not
                            // stored.
                            bundle.putAll((Bundle) values[i]);
                            break;
                        default:
                            // 只能是可序列化对象类型
                            if (values[i] instanceof Serializable) {
                                bundle.putSerializable(arg, (Serializable) values[i]);
                            }
                            break;
                    }
                }
            }
        }
        return bundle;
    }

    public Map<String, Object> getArgument(String... args) {
        Bundle bundle = getArguments();
        if (bundle == null) bundle = new Bundle();
        Map<String, Object> map = new LinkedHashMap<>();
        for (String s : args) {
            // Every key gets an entry: 's' falls back to "", 'i' to 0, 'd' to 0.0, 'l' to 0, 'b'
            // to false, and other prefixes give the raw value or null. An empty key throws at
            // charAt(0).
            switch (s.charAt(0)) {
                case 's':
                    String result = bundle.getString(s);
                    map.put(s, isEmpty(result) ? "" : result);
                    break;
                case 'i':
                    map.put(s, bundle.getInt(s, 0));
                    break;
                case 'd':
                    map.put(s, bundle.getDouble(s));
                    break;
                case 'l':
                    map.put(s, bundle.getLong(s));
                    break;
                case 'b':
                    map.put(s, bundle.getBoolean(s, false));
                    break;
                default:
                    map.put(s, bundle.get(s));
                    break;
            }
        }
        return map;
    }
    // arguments operation end

    // runnable 开始

    public void sendMessage(View view, Object content, Object receive, int whatOp) {
        sendMessage(view, content, receive, whatOp, null);
    }

    public void sendMessage(View view, Object content, Object receive, int whatOp,
                            UiHandler.UiMessage.Callback callback, Object... extras) {
        sendMessage(view, content, receive, whatOp, callback, 0, extras);
    }

    public void sendMessage(View view, Object content, Object receive, int whatOp,
                            UiHandler.UiMessage.Callback callback, int extraInt, Object... extras) {
        // Packs the view, content, receiver, callback and extras into one UiMessage, and whatOp is
        // handed to UiHandler with it.
        UiHandler.UiMessage msg = UiHandler.UiMessage.create(view, content, receive, callback, extraInt, extras);
        UiHandler.sendMessage(msg, whatOp);
    }

    /**
     * Delegates to the shared UiHandler, so posted runnables are not tied to this fragment's
     * lifecycle; removeCallback cancels one that is still pending.
     */
    public void postDelay(Runnable r, int delay) {
        UiHandler.postDelayed(r, delay);
    }

    public void removeCallback(Runnable r){
        UiHandler.removeRunnable(r);
    }
    // runnable 结束


    // preference start
    public Map<String, Object> getPreference(String prefName, String... prefValue) {
        return PrefsHelper.getValues(prefName, prefValue);
    }

    public void editPreference(String prefName, String[] prefNames, Object[] prefValues) {
        PrefsHelper.putValues(prefName, prefNames, prefValues);
    }

    public SharedPreferences.Editor getPreferenceEditor(String prefName) {
        return PrefsHelper.getEditor(prefName);
    }

    /**
     * preference end
     */
    /**
     * thread operation start
     */
    public Future<?> run(final int what, final Object... obj) {
        // The pool is fixed at two threads on first use, and later size requests are ignored.
        // After shutdownAll the pool stays shut down, so submit throws RejectedExecutionException.
        buildThreadPool(2);
        return threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; view changes from onBackground need runOnUiThread or
                // sendMessage.
                BaseFragment.this.onBackground(what, obj);
            }
        });
    }

    public void buildThreadPool(int size) {
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(size);
        }
    }

    public void onBackground(int what, Object... obj) {
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones.
     */
    public void shutdownAll() {
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdownNow();
        }
    }

    /**
     * When detached, the runnable is dropped without running.
     */
    public void runOnUiThread(Runnable r) {
        if (isFragAttach()) {
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Not a Fragment callback, so the host activity must call it. It always returns false, leaving
     * the key to the host's normal handling, and calls onReshow on the previous page when back is
     * pressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            notifyReshow();
        }
        return false;
    }

    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            // Looks up this app's ApplicationInfo and returns the label the PackageManager reports
            // for it.
            packageManager = getActivity().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // No Name
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    public final Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * 添加View 到WindowManager
     *
     * @param view
     * @param info
     */
    public final void addViewToWindow(View view, WindowManager.LayoutParams info) {
        // Always uses marker 0, so only one view added this way is tracked at a time.
        addWindowView(getWindowManager(), view, info, 0);
    }

    /**
     * 添加一个View进入到 WindowManager
     *
     * @param windowManager
     * @param v             要添加的View
     * @param info          windowManager layout param
     * @param marker        为指定View分配一个marker，方便后面处理
     */
    private void addWindowView(WindowManager windowManager, View v, WindowManager.LayoutParams info, int marker) {
        boolean success = false;
        // 应用内窗口类型不需要悬浮窗权限
        if (info.type == WindowManager.LayoutParams.TYPE_APPLICATION || info.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
            success = true;
        // Application window types skip the check. For other types on API 23 and up without
        // overlay permission, the settings screen opens and the view is not added; the caller must
        // add it again once the result arrives.
        if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getActivity().getPackageName()));
            int REQUEST_APPLY_OVERLAY = 8888;
            startActivityForResult(intent, REQUEST_APPLY_OVERLAY);
            return;
        }
        if (windowViews == null)
            windowViews = new SparseArray<>();
        // addViewToWindow always uses marker 0, so a second view replaces the first in this map
        // and the first is taken out of the window. Only views still recorded under marker 0 are
        // removed in onDestroy.
        View old = windowViews.get(marker);
        // The earlier view is removed only if it differs from v and is still attached to a parent.
        if (old != null && old != v && old.getParent() != null)
            windowManager.removeView(old);
        windowViews.put(marker, v);
        windowManager.addView(v, info);
    }

    public final WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    public String getSessId() {
        String key = "s_sess_id";
        // Reads "s_sess_id" from the "app_info" preferences; toString throws if PrefsHelper
        // returns null for it.
        return getPreference("app_info", new String[]{key}).get(key).toString();
    }


    @Nullable
    public final Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public void startMainEntryAct() {
        // Nothing happens unless ClassRegistry.singleClass is set. Otherwise it clears "app_info"
        // with a synchronous commit, finishes the activities ActivityStack tracks, then starts
        // singleClass.
        if (ClassRegistry.singleClass == null) return;
        SharedPreferences.Editor appInfoEditor = getPreferenceEditor("app_info");
        appInfoEditor.clear().commit();
        ActivityStack.getInstance().finishAll();
        startActivity(new Intent(getContext(), ClassRegistry.singleClass));
    }


    public void startSingleAct() {
        if (ClassRegistry.entryClass != null) {
            // Neither key starts with a typed prefix letter, so setBundleArgument stores both
            // values through putSerializable; a String and a Class are both Serializable.
            startActivity(SingleActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class"}, new Object[]{"key_ultimate_frag_jump", ClassRegistry.entryClass}, false);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order is thread pool, dialogs, popups, then window views, all before
        // super.onDestroy. Dialogs and popups are nulled so a later show starts from scratch.
        shutdownAll();
        if (dialogs != null) {
            int len = dialogs.size();
            for (int i = 0; i < len; i++) {
                DialogHolder holder = dialogs.valueAt(i);
                // Only dialogs still showing are dismissed; the rest are just released with the
                // map.
                if (holder.dialog.isShowing()) {
                    holder.dialog.dismiss();
                }
            }
            dialogs = null;
        }
        if (popups != null) {
            int len = popups.size();
            for (int i = 0; i < len; i++) {
                PopupHolder holder = popups.valueAt(i);
                if (holder.window.isShowing()) {
                    holder.window.dismiss();
                }
            }
            popups = null;
        }
        if (windowViews != null) {
            int size = windowViews.size();
            WindowManager wm = getWindowManager();
            for (int i = 0; i < size; i++) {
                int key = windowViews.keyAt(i); //marker
                if (key == 0) { // View which marker is 0 will be remove
                    wm.removeView(windowViews.valueAt(i));
                }
            }
        }
        super.onDestroy();
    }
}
