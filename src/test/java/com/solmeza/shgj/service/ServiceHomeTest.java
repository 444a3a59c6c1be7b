/*
 * Checks the two variants of the service tab and the update offer the tab makes when it opens. The
 * default tab and the cs_module tab, ServiceFrag1, list different tiles, and both tests wait for
 * the ticker's notice text before checking. The update tests edit the app_version row before
 * opening the tab, then inspect dialogs 1 and 2 of the tab fragment.
 */
package com.solmeza.shgj.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;

import org.junit.Test;

import java.util.List;

/** The service tab's home: both variants, the ticker, the banner, the update offer. */
public class ServiceHomeTest extends ServiceTabBase {

    @Test
    public void serviceFragShowsTilesBannerAndTickerThatOpensTheNotice() throws Exception {
        // The ticker text comes from the server, so the tab is checked only once that text
        // appears.
        View tab = serviceTab();
        idleUntil(() -> texts(tab).contains("消防安全演练"));
        List<String> shown = texts(tab);
        assertTrue(shown.containsAll(asList("社区公告", "缴费管理", "家政服务", "物业服务", "房屋租售", "政务指南",
                "干洗", "便民电话", "二手市场", "店铺申请", "更多服务")));
        // The employment tile must be missing from this default variant.
        assertFalse(shown.contains("创业就业"));
        // The banner's pager must hold at least one page.
        assertTrue(find(tab, ViewPagerIndicator.class).getPagerAdapter().getCount() > 0);

        // Clicking the ticker starts an activity, opened with startNext, that shows the notice
        // detail with its body in a web view.
        tab.findViewById(R.id.vf).performClick();
        Activity a = startNext(home);
        CommunityNotifyDetailFrag d = shown(a, CommunityNotifyDetailFrag.class);
        idleUntil(() -> web(d.getView()) != null && texts(d.getView()).contains("消防安全演练"));
        assertTrue(web(d.getView()).contains("中心广场举行消防演练"));
    }

    @Test
    public void serviceFrag1ShowsBothSectionsAndItsBarOpensCooperation() throws Exception {
        // cs_module must be set before serviceTab() so that the tab is built as ServiceFrag1.
        setConfig("module", "cs_module");
        View tab = serviceTab();
        assertTrue(tabFragment() instanceof ServiceFrag1);
        idleUntil(() -> texts(tab).contains("消防安全演练"));
        assertTrue(texts(tab).containsAll(asList("政务服务", "政府公告", "政策宣传", "居民意见", "办事指南", "社区党建")));
        // Tile names are taken from the first AdapterView's items that are maps, under the name
        // key; items of other types are skipped.
        List<Object> tiles = new java.util.ArrayList<>();
        android.widget.AdapterView<?> grid = find(tab, android.widget.AdapterView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i) instanceof java.util.Map) tiles.add(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("name"));
        assertTrue(tiles.containsAll(asList("就业创业", "社区公告", "缴费管理", "家政服务", "二手物品", "店铺申请")));
        // The guide tile, present on the default tab, must be missing here.
        assertFalse(tiles.contains("政务指南"));

        tapText(tab, "产品合作");
        Activity a = startNext(home);
        ProductsCooperatingFrag p = shown(a, ProductsCooperatingFrag.class);
        String phone = ((android.widget.TextView) p.getView().findViewById(R.id.tv_phone)).getText().toString();
        p.getView().findViewById(R.id.tv_phone).performClick();
        // The phone click starts a dial intent whose data is tel: followed by the number shown.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals("tel:" + phone, dial.getData().toString());
    }

    @Test
    public void newerVersionIsOfferedAndAFailedDownloadClosesTheProgress() throws Exception {
        // Points the package URL at a file the test server does not have, so the download fails.
        server.table("app_version").get(0).put("pkg", server.baseUrl() + "/files/missing.apk");
        serviceTab();
        BaseFragment f = (BaseFragment) tabFragment();
        // Dialog 1 is the offer. Its positive button shows dialog 2, which must close again when
        // the download fails.
        idleUntil(() -> f.findDialog(1) != null && f.findDialog(1).isShowing());
        Dialog offer = f.findDialog(1);
        offer.findViewById(R.id.tv_positive).performClick();
        assertTrue(f.findDialog(2).isShowing());
        idleUntil(() -> !f.findDialog(2).isShowing());
        // No activity is started after the failure.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        // The table's version is set to 1.0.0, and the test expects no offer.
        server.table("app_version").get(0).put("version", "1.0.0");
        serviceTab();
        BaseFragment f = (BaseFragment) tabFragment();
        idleUntil(() -> server.requested.contains("/main/index/index"));
        // Ten more idle passes after the index request give a late offer time to appear before
        // dialog 1 is checked.
        for (int i = 0; i < 10; i++) idleUntil(() -> true);
        assertNull(f.findDialog(1));
    }
}
