/*
 * Hosts the four main tabs in a ViewPagerSwitcher built in code. The tabs are shopping, service,
 * neighbor and personal center, and the service page is chosen from the module config value.
 * Icons, selected icons and titles are passed as arrays that follow the same order as the fragment
 * list. After setup, the stored push token is sent to the server. The back key on a visible
 * BaseFragment page needs a second press within two seconds to exit.
 */
package com.solmeza.shgj.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.BaseActivity;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.SocialFrag;
import com.solmeza.shgj.personal_center.OwnFrag;
import com.solmeza.shgj.service.ServiceFrag;
import com.solmeza.shgj.service.ServiceFrag1;
import com.solmeza.shgj.shopping.ShoppingFrag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
    private ViewPagerSwitcher switcher;
    private long lastBackPressTime;

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public View createContentView() {
        switcher = new ViewPagerSwitcher(this);
        return switcher;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        list.add(new ShoppingFrag());//购物

        // ServiceFrag is used only when module is yz_module or fx_module; any other value gets
        // ServiceFrag1.
        if (CameraUtils.getConfigValue(getBaseContext(), "module")
                .equals("yz_module") || CameraUtils.getConfigValue(getBaseContext(), "module")
                .equals("fx_module")) {
            list.add(new ServiceFrag());
        } else {
            list.add(new ServiceFrag1());
        }

        list.add(new SocialFrag());//邻居
        list.add(new OwnFrag());//个人中心
        Resources res = getResources();
        switcher.setTabColors(res.getColor(R.color.c_18b4ed), res.getColor(R.color.c_999999));
        // Each array lines up by index with list, so adding or reordering a fragment means
        // changing all three arrays the same way.
        switcher.setIcons(new String[]{getString(R.string.text_ic_shopping), getString(R.string
                .text_ic_service), getString(R.string.text_ic_neighbor), getString(R.string
                .text_ic_own)});
        switcher.setSelectedIcons(new String[]{getString(R.string.text_ic_shopping_bg), getString
                (R.string.text_ic_service_bg), getString(R.string.text_ic_neighbor_bg), getString(R
                .string.text_ic_own_bg)});
        switcher.setTitles(new String[]{getString(R.string.text_shopping), getString(R.string
                .text_service), getString(R.string.text_social),
                getString(R.string.text_own)});
        switcher.setTextSize(34f);
        switcher.setSwitcherMode(1);
        // Fragments are set last, after colors, icons, titles, text size and mode are configured.
        switcher.setFragments(list, getSupportFragmentManager());

        updateDeviceToken();
    }

    @Override
    protected boolean isTitleBarVisible() {
        return false;
    }

    public void selectTab(int index) {
        switcher.setCurrentItem(index);
    }

    public void setNavigationVisible(int visibility) {
        switcher.setNavigationVisibility(visibility);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press counts; held-key repeats fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            Fragment page = switcher.getCurrentFragment();
            // If the current page is not a visible BaseFragment, the double-press rule is skipped
            // and the default back behavior runs.
            if (page instanceof BaseFragment && page.isVisible()) {
                // Example: a press at 10000 ms records the time and shows the hint; a press at
                // 11500 ms is 1500 ms later and finishes; a press at 12500 ms is 2500 ms later, so
                // it restarts the window and shows the hint again.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    UiHandler.sendMessage(UiHandler.UiMessage.create(null, getString(R.string
                            .text_press_again_to_exit), null), 94208);
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void updateDeviceToken() {
        // Does nothing when no s_xg_token is stored. Otherwise it posts the session id, the device
        // type android and the token to updateDevice, with no response listener.
        Map<String, Object> config = PrefsHelper.getValues("xg_info", new String[]{"s_xg_token"});
        Object token = config.get("s_xg_token");
        if (!ValueUtils.isAnyEmpty(token)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sess_id", PrefsHelper.getValues("app_info", new String
                    []{"s_sess_id"}).get("s_sess_id").toString());
            params.put("device_type", "android");
            params.put("token", token.toString());
            HttpHelper.post(Globals.Session.sessionId + "/user/Userinfo/updateDevice", params,
                    null, 0, null);
        }
    }
}
