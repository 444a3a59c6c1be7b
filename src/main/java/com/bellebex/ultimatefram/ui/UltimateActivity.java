/*
 * Gives fragment-based screens a base activity. onCreate may drop the title bar, registers the
 * activity in ActivityStack, tints the status bar and sets content. It then calls initView and
 * initData, and on a fresh start opens the fragment named in the launching intent. showFragment
 * stacks fragments in android.R.id.content by hiding the previous one instead of replacing it. Key
 * presses and activity results go first to the visible BaseFragment found by getCurrentFragment,
 * and onDestroy removes the activity from ActivityStack.
 */
package com.bellebex.ultimatefram.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.ActivityStack;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.util.ValueUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity基类，承载 BaseFragment
 * <p>
 * 启动参数 what_ultimate_key = key_ultimate_frag_jump 时，实例化 ultimate_jump_class 指定的 Fragment，
 * 以 Intent 的 extras 作为其参数并显示（见 BaseFragment#startSingleAct）
 */
public abstract class UltimateActivity extends FragmentActivity implements ActivityHost {

    /**
     * Intent extra keys for a fragment jump; they must match the keys written by the code that
     * launches this activity.
     */
    private static final String KEY_WHAT = "what_ultimate_key";
    private static final String VALUE_FRAG_JUMP = "key_ultimate_frag_jump";
    private static final String KEY_JUMP_CLASS = "ultimate_jump_class";

    /**
     * 布局资源，0 表示没有布局
     */
    protected abstract int getLayoutId();

    /**
     * 自定义ContentView，优先于 getLayoutId
     */
    protected View createContentView() {
        return null;
    }

    /**
     * 初始化View
     */
    protected abstract void initView();

    /**
     * 初始化数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 是否显示窗口标题栏，默认显示
     */
    protected boolean isTitleBarVisible() {
        return true;
    }

    /**
     * 是否可以设置系统状态栏颜色
     */
    protected boolean canSetSystemBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set.
        if (!isTitleBarVisible())
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Pushed on each creation, including re-creation after a configuration change, and removed
        // again in onDestroy.
        ActivityStack.getInstance().push(this);
        // Status bar color needs API 21. Translucent status has to be cleared and system bar
        // backgrounds enabled, or setStatusBarColor shows no effect.
        if (canSetSystemBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.c_18b4ed));
        }
        // A custom view takes precedence over the layout resource; with neither, fragments go
        // straight into android.R.id.content.
        View contentView = createContentView();
        int layoutId = getLayoutId();
        if (contentView != null) {
            setContentView(contentView);
        } else if (layoutId != 0) {
            setContentView(layoutId);
        }
        // initView runs after the content is set so its views can be found, and initData runs
        // after initView; both run before the jump fragment is added.
        initView();
        initData(savedInstanceState);
        // After a restore the fragment manager brings the jump fragment back by itself.
        if (savedInstanceState == null)
            showJumpFragment();
    }

    /**
     * 显示 ultimate_jump_class 指定的 Fragment
     */
    private void showJumpFragment() {
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        // The marker is compared through String.valueOf, so a missing key becomes "null" and no
        // jump happens.
        if (extras == null || !VALUE_FRAG_JUMP.equals(String.valueOf(extras.get(KEY_WHAT))))
            return;
        Serializable jumpClass = extras.getSerializable(KEY_JUMP_CLASS);
        // The class arrives as a Serializable extra. Anything that is not a Fragment subclass is
        // logged and ignored, leaving the activity without a fragment.
        if (!(jumpClass instanceof Class) || !Fragment.class.isAssignableFrom((Class<?>) jumpClass)) {
            Logger.warn("ultimate_jump_class is not a Fragment class: " + jumpClass);
            return;
        }
        try {
            // newInstance needs an accessible no-argument constructor; if it fails, the activity
            // finishes because it has nothing to show.
            Fragment fragment = (Fragment) ((Class<?>) jumpClass).newInstance();
            // All extras, the jump keys included, become the fragment's arguments.
            fragment.setArguments(extras);
            addFragment(fragment);
        } catch (InstantiationException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public FragmentBinder getFragmentBinder() {
        return null;
    }

    /**
     * 添加Fragment，第一个Fragment不加入回退栈，返回键即关闭Activity
     */
    public void addFragment(Fragment fragment) {
        // Once the container holds any fragment, every later one added here is pushed onto the
        // back stack.
        boolean hasContent = getSupportFragmentManager().findFragmentById(android.R.id.content) != null;
        showFragment(fragment, null, hasContent);
    }

    /**
     * 在 android.R.id.content 中显示Fragment并隐藏当前的Fragment
     *
     * @param data 不为空时作为Fragment的参数
     */
    public void showFragment(Fragment targetFragment, Bundle data, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        // The simple class name is both the transaction tag and the back stack name, so two
        // fragments of the same class share a tag.
        String tag = targetFragment.getClass().getSimpleName();
        FragmentTransaction ft = fm.beginTransaction();
        if (addToBackStack)
            ft.addToBackStack(tag);
        Fragment currentFragment = fm.findFragmentById(android.R.id.content);
        if (data != null)
            targetFragment.setArguments(data);
        // A fragment that is already added is only shown again, because adding it twice would
        // throw.
        if (!targetFragment.isAdded())
            ft.add(android.R.id.content, targetFragment, tag);
        // The previous fragment is hidden rather than removed, so its view and state survive and
        // it reappears when the back stack pops this transaction.
        if (currentFragment != null && currentFragment != targetFragment)
            ft.hide(currentFragment);
        ft.show(targetFragment);
        // Allowing state loss lets this run after onSaveInstanceState without an exception, though
        // the transaction may then not be restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * 当前显示的Fragment（最后添加的可见Fragment）
     */
    public Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            // Scans from the newest entry down, so the most recently added visible fragment wins
            // over those hidden behind it.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment f = fragments.get(i);
                if (f != null && f.isVisible() && f.getUserVisibleHint())
                    return f;
            }
        }
        return null;
    }

    /**
     * 按 BaseFragment 的参数前缀约定读取 Intent 参数
     */
    public Map<String, Object> getParams(String[] keys) {
        Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
        if (bundle == null) bundle = new Bundle();
        Map<String, Object> map = new LinkedHashMap<>();
        for (String s : keys) {
            // Same defaults as BaseFragment.getArgument: "" for 's', 0 for 'i', false for 'b'.
            switch (s.charAt(0)) {
                case 's':
                    String result = bundle.getString(s);
                    map.put(s, ValueUtils.isAnyEmpty(result) ? "" : result);
                    break;
                case 'i':
                    map.put(s, bundle.getInt(s, 0));
                    break;
                case 'd':
                    // Missing double and long keys read as 0.0 and 0L, the Bundle defaults.
                    map.put(s, bundle.getDouble(s));
                    break;
                case 'l':
                    map.put(s, bundle.getLong(s));
                    break;
                case 'b':
                    map.put(s, bundle.getBoolean(s, false));
                    break;
                default:
                    // A missing key maps to null here, while every typed branch above puts a
                    // non-null value.
                    map.put(s, bundle.get(s));
                    break;
            }
        }
        return map;
    }

    /**
     * 批量设置点击事件
     */
    public void bindListener(View.OnClickListener listener, View... views) {
        for (View v : views) {
            if (v != null)
                v.setOnClickListener(listener);
        }
    }

    /**
     * 启动Activity
     *
     * @param finishSelf 是否关闭当前Activity
     */
    public void startActivity(Class<?> target, boolean finishSelf) {
        // finish comes after startActivity, so the new activity has already been requested when
        // this one closes.
        startActivity(new Intent(this, target));
        if (finishSelf)
            finish();
    }

    /**
     * 读取 SharedPreferences 的值
     */
    public Map<String, Object> readPreferences(String name, String[] keys) {
        return PrefsHelper.getValues(name, keys);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fragments get no key callbacks of their own; the visible BaseFragment sees the key first.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started itself carry its index in the upper bits and were already
        // delivered by FragmentActivity; the activity's own requests go to the current fragment.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
