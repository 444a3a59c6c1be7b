/*
 * Opens three shopping lists from menu entries 5, 6 and 7 and checks that each loads from the test
 * server. It then checks that a tapped row opens the matching page: a shop front, a takeout shop
 * with the tapped goods passed in, or a promotion detail page whose web view loads a server page.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import org.json.JSONArray;
import org.junit.Test;

public class ListsTest extends ShoppingTestBase {

    @Test
    public void hotShopsAndGoodsOpenWhatWasTapped() throws Exception {
        Activity shop = openMenu(5);
        shown(shop, SellingFrag.class);
        View root = rootOf(shop);
        showsText(root, "惠民便利超市");
        assertTrue(server.requested.contains("/shop/Hot/shop"));
        clickRow(root, "鲜果时光");
        shown(shop, ShopCenterFrag.class);
        showsText(root, "赣南脐橙");

        // Back returns to the hot list, whose goods tab is then chosen by its string resource.
        shop.onBackPressed();
        shown(shop, SellingFrag.class);
        findByText(root, shop.getString(com.solmeza.shgj.R.string.text_selling_goods)).performClick();
        showsText(root, "宫保鸡丁");
        clickRow(root, "宫保鸡丁");
        TakeoutShopFrag takeout = shown(shop, TakeoutShopFrag.class);
        // The takeout page receives the tapped goods as a JSON array argument; its first entry
        // carries goods id 3 and shop category 3.
        JSONArray chosen = new JSONArray(takeout.getArguments().getString("s_goods_list"));
        assertEquals("3", chosen.getJSONObject(0).getString("goods_id"));
        assertEquals("3", chosen.getJSONObject(0).getString("shop_cat_id"));
    }

    @Test
    public void newShopsOpenTheirFront() throws Exception {
        Activity shop = openMenu(6);
        shown(shop, NewRecommendations.class);
        View root = rootOf(shop);
        showsText(root, "惠民便利超市");
        assertTrue(texts(root).contains("鲜果时光"));
        // The new-shops list shows only some of the server's shops: one known shop is absent.
        assertTrue(!texts(root).contains("老王家常菜"));
        clickRow(root, "鲜果时光");
        shown(shop, ShopCenterFrag.class);
        showsText(root, "赣南脐橙");
    }

    @Test
    public void promotionsOpenTheirDetailPage() throws Exception {
        Activity shop = openMenu(7);
        shown(shop, ShopPromotionFrag.class);
        View root = rootOf(shop);
        showsText(root, "双十二全场满减");
        assertTrue(texts(root).contains("新店开业送好礼"));
        clickRow(root, "新店开业送好礼");
        ShopPromotionDetailFrag detail = shown(shop, ShopPromotionDetailFrag.class);
        showsText(root, "新店开业送好礼");
        WebView page = find(detail.getView(), WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL is the server's static promotion page for promotion 2 with a session id
        // appended, and the body the server serves for it must contain the promotion text.
        assertTrue(url, url.startsWith(server.baseUrl() + "/static/promotion.html?id=2&sess_id="));
        assertTrue(served(url).contains("本周周边店铺满减优惠"));
    }
}
