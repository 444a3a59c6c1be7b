/*
 * Checks the shop screens that open from the shopping tab: the nearby-shops list, a shop front,
 * and the shop details. Each test drives real taps through Robolectric and waits with idleUntil
 * until the screen reflects the server's seed data. It also checks the server's tables afterwards,
 * so a tap is proven to reach the server and not just change a label. openShop gives the three
 * shop-front tests a shared starting point: it enters shop 1 through the home page's first ad and
 * starts the activity that the main screen asks for.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bellebex.ultimatefram.ui.LocationPickerFragment;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.view.TabBar;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.solmeza.shgj.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class ShopTest extends ShoppingTestBase {

    /** The shop front of shop 1, opened by the home page's first ad. */
    private Activity openShop() throws Exception {
        View root = home();
        // The pager's first child is the ad for shop 1. Tapping it only queues an activity start
        // on main, so startNext has to launch that activity before anything in it can be checked.
        findPager(root.findViewById(R.id.vp)).getChildAt(0).performClick();
        Activity shop = startNext(main);
        shown(shop, ShopCenterFrag.class);
        showsText(rootOf(shop), "鲜果时光");
        return shop;
    }

    @Test
    public void nearbyShopsShowDistanceFromTheLocationAndFilterByCategory() throws Exception {
        // Menu entry 0 is the 周边 entry, as ShoppingHomeTest asserts, so this opens the
        // nearby-shops screen.
        Activity shop = openMenu(0);
        shown(shop, SurroundingFrag.class);
        View root = rootOf(shop);
        showsText(root, "惠民便利超市");
        assertTrue(texts(root).containsAll(java.util.Arrays.asList("鲜果时光", "老王家常菜")));
        // The expected distance is computed with the same DistanceUtil call between two fixed
        // points, so the test does not depend on a hard-coded rounding of the result.
        double metres = DistanceUtil.getDistance(new LatLng(39.908823, 116.39747), new LatLng(37.857, 112.549));
        final String km = PriceFormat.format(metres / 1000) + "km";
        // near climbs from the view showing the shop name up to the first ancestor that contains
        // tv_distance_kilometer. This reads the distance in that shop's own row and not in some
        // other row.
        idleUntil(() -> km.equals(((TextView) near(root, "鲜果时光", R.id.tv_distance_kilometer)).getText().toString()));

        TabBar tabs = find(root, TabBar.class);
        // This waits until the first tab's drop-down data holds five category entries. Opening the
        // tab before then would show an empty popup, and clickRow would find no 餐饮 row.
        idleUntil(() -> tabs.getExpandData()[0].size() == 5);
        findByText(tabs, "全部分类 ▼").performClick();
        clickRow(popup(), "餐饮");
        // Picking the 餐饮 category reloads the list. 鲜果时光 disappearing marks the end of the reload,
        // and after that the other shops can be checked.
        idleUntil(() -> findByText(root, "鲜果时光") == null);
        assertTrue(texts(root).contains("老王家常菜"));
        assertTrue(!texts(root).contains("惠民便利超市"));

        // Tapping a row swaps the shop front into the same activity, so no new activity has to be
        // started here.
        clickRow(root, "老王家常菜");
        shown(shop, ShopCenterFrag.class);
        showsText(root, "老王家常菜");
    }

    @Test
    public void shopFrontShowsHotGoodsTogglesCollectListsGoodsAndCalls() throws Exception {
        Activity shop = openShop();
        View root = rootOf(shop);
        showsText(root, "赣南脐橙");
        assertTrue(!texts(root).contains("缤纷果切"));
        assertTrue(texts(root).contains("赠送10积分"));
        // Shop 1 starts out collected in the seed, so the first tap uncollects it and the second
        // tap collects it again.
        TextView collect = (TextView) root.findViewById(R.id.tv_collect);
        assertEquals("已收藏", collect.getText().toString());
        collect.performClick();
        idleUntil(() -> "收藏".equals(collect.getText().toString()));
        // The label flips only after the server replies, which is why each table count is read
        // after the wait and not straight after the click.
        assertEquals(0, server.table("collects").size());
        collect.performClick();
        idleUntil(() -> "已收藏".equals(collect.getText().toString()));
        assertEquals(1, server.table("collects").size());

        root.findViewById(R.id.tv_call).performClick();
        // The call button hands the shop's phone number to the dialer as a tel: URI. Robolectric
        // records that intent and does not open any activity.
        Intent dial = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0351-6688001", dial.getData().toString());

        // Choosing 果切 from the category popup opens GoodsFrag limited to that category. 赣南脐橙 from
        // the hot list must therefore be gone, while the points badge stays.
        root.findViewById(R.id.tv_cate).performClick();
        clickRow(popup(), "果切");
        shown(shop, GoodsFrag.class);
        showsText(root, "缤纷果切");
        assertTrue(!texts(root).contains("赣南脐橙"));
        assertTrue(texts(root).contains("赠送10积分"));
    }

    @Test
    public void shopDetailsShowHoursPromotionsReviewsAndUncollectReachesTheShopFront() throws Exception {
        Activity shop = openShop();
        View root = rootOf(shop);
        root.findViewById(R.id.tv_describe).performClick();
        ShopDetailsFrag details = shown(shop, ShopDetailsFrag.class);
        // The review count in this header is the last text to arrive, so waiting for it makes the
        // hours and address checks below safe to run.
        showsText(root, "宝贝评价(2)");
        List<String> shown = texts(root);
        assertTrue(shown.contains("08:00~22:00"));
        assertTrue(shown.contains("阳光花园商业街12号"));
        assertTrue(shown.contains("商家电话：0351-6688001"));
        // The adapter's items are the review maps in the order the screen lists them, and each
        // map's content key holds the review text.
        List<?> reviews = details.<HeaderFooterListAdapter>getAdapter().getItems();
        assertEquals(2, reviews.size());
        assertEquals("第二次买了，依旧新鲜", ((Map<?, ?>) reviews.get(0)).get("content"));
        assertEquals("橙子很甜，送货快！", ((Map<?, ?>) reviews.get(1)).get("content"));
        TextView reduction = (TextView) root.findViewById(R.id.tv_reduction);
        assertEquals(View.VISIBLE, reduction.getVisibility());
        // The promotions are shown joined by ';' in a single text view, which is visible only when
        // the shop has promotions.
        assertTrue(reduction.getText().toString().contains("满50减10;满100减25"));

        TextView collect = (TextView) details.getView().findViewById(R.id.tv_collect);
        assertEquals("已收藏", collect.getText().toString());
        collect.performClick();
        idleUntil(() -> "收藏".equals(collect.getText().toString()));
        assertEquals(0, server.table("collects").size());
        // Uncollecting here and going back must leave the shop front showing 收藏 as well. This
        // proves the front picks up the new state instead of keeping the label it had before.
        tapBar(details, false);
        ShopCenterFrag center = shown(shop, ShopCenterFrag.class);
        TextView frontCollect = (TextView) center.getView().findViewById(R.id.tv_collect);
        idleUntil(() -> "收藏".equals(frontCollect.getText().toString()));
        frontCollect.performClick();
        // Collecting again from the front has to add exactly one row back to the collects table.
        idleUntil(() -> server.table("collects").size() == 1);
    }

    @Test
    public void shopAddressOpensNavigation() throws Exception {
        Activity shop = openShop();
        View root = rootOf(shop);
        root.findViewById(R.id.tv_describe).performClick();
        ShopDetailsFrag details = shown(shop, ShopDetailsFrag.class);
        showsText(root, "阳光花园商业街12号");
        // Tapping the address group opens the map picker. The s_baidu_map_type argument set to
        // s_map_type_navi selects navigation mode rather than location picking.
        details.getView().findViewById(R.id.lin_address_group).performClick();
        LocationPickerFragment map = shown(shop, LocationPickerFragment.class);
        assertEquals("s_map_type_navi", map.getArguments().getString("s_baidu_map_type"));
    }
}
