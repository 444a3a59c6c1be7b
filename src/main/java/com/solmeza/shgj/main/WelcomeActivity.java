/*
 * Splash screen that shows a bundled image and then decides where to go next. At 666 ms it
 * requests a start image from the server. A fallback timer at 2000 ms jumps on unless the server
 * has supplied an image, in which case the jump comes 2000 ms after that response. The flags
 * responded and jumped keep jumpToNextPage from running twice. Key presses are swallowed until the
 * guidance pages are showing.
 */
package com.solmeza.shgj.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.net.TextRequest;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.android.volley.VolleyError;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.BaseActivity;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.loginRegister.LoginActivity;

import java.util.Map;

public class WelcomeActivity extends BaseActivity implements TextRequest.Listener {
    private ImageView splashImage;
    /**
     * responded is set only when the server returns a non-empty start image, which cancels the
     * fallback; jumped is set on the first navigation and blocks any later one.
     */
    private boolean responded, jumped;
    private boolean showingGuidance;
    private final int splashDelay = 2000;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected View createContentView() {
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setImageBitmap(ImageLoader.loadResourceBitmap(R.drawable.icon_welcome,
                splashImage));
        return splashImage;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The request leaves 666 ms after initData, while the fallback below is timed from the
        // same moment.
        splashImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpHelper.post(Globals.Session.sessionId + "/user/auth/startScreen", new
                        ParamMap(new String[]{"client_id"}, new String[]{"1"}),
                        null, 0, WelcomeActivity.this);
            }
        }, 666L);
        splashImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: a reply with an image at 1500 ms sets responded, so this 2000 ms check
                // skips and the jump happens at 3500 ms. A reply at 2500 ms finds jumped already
                // true and does nothing.
                if (!responded && !jumped && !isFinishing()) {
                    jumpToNextPage();
                }
            }
        }, splashDelay);
    }

    @Override
    protected boolean canSetSystemBar() {
        return false;
    }

    @Override
    public void onResponse(String result, int id, Object... attch) {
        Map<String, Object> resultMap = JsonUtils.parseResponse(result, false);
        if (ValueUtils.isSuccessCode(resultMap.get("code"))) {
            resultMap = JsonUtils.parseMapWithKeys(result, "data");
            resultMap = JsonUtils.parseMapWithKeys(resultMap.get("data"), "start_interface");
            Object path = resultMap.get("start_interface");
            // A missing or empty start_interface, a failed code or onError all leave responded
            // false, so the fallback timer navigates.
            if (!ValueUtils.isAnyEmpty(path)) {
                // 有启动图时 由此处延时跳转
                responded = true;
                ImageLoader.display(path, splashImage, ImageLoader.ImageSource.HTTP);
                splashImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !jumped) {
                            jumpToNextPage();
                        }
                    }
                }, splashDelay);
            }
        }
    }

    @Override
    public void onError(VolleyError error, int id, Object... attch) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, is consumed during the splash; only after the guidance
        // fragment is added do keys reach the default handling.
        if (showingGuidance) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private void jumpToNextPage() {//导航 进入首页 登录注册页面
        jumped = true;
        // i_guidance 0 means the guidance has not yet been shown. It is set to 1 right away, so
        // later launches skip straight to login or the main page.
        if ((Integer) PrefsHelper.getValues("ui_display", new String[]{"i_guidance"}).get
                ("i_guidance") == 0) {// 检测是否 需要显示引导页
            showingGuidance = true;// 首次 使用 显示引导页
            PrefsHelper.putValues("ui_display", new String[]{"i_guidance"}, new
                    Object[]{1});
            addFragment(new GuidanceFrag());// 显示引导页 填充 第一种引导页
        } else {// 页面跳转 规则
            // Opening the main page needs both a non-empty stored session id and a logged-in
            // HxManager; if either is missing, the login page opens.
            if (!TextUtils.isEmpty((String) PrefsHelper.getValues("app_info", new String[]
                    {"s_sess_id"}).get("s_sess_id")) && HxManager.getInstance
                    ().isLoggedIn()) {// 已登录 则跳转到 主页
                startActivity(MainActivity.class, true);//跳转主页
            } else {// 未登录 则跳转 登录页
                startActivity(LoginActivity.class, true);//登录、注册
            }
        }
    }
}
