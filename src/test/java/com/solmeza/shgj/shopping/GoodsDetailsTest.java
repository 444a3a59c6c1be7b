/*
 * Covers the goods details screen opened from the home page. The tests check its goods, shop and
 * review texts and the link to all reviews, then adding to the cart with a chosen attribute and
 * buying now with a raised count. A last test checks that goods lacking a name are refused. Each
 * test checks both the screen and the test server's cart table or request log.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.solmeza.shgj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class GoodsDetailsTest extends ShoppingTestBase {

    /** The details of goods 1, opened from the home page's recommended list. */
    private Activity openGoods() throws Exception {
        // Row 1 of the recommended list is goods 1; startNext(main) returns the screen that the
        // tap starts.
        home();
        ((ListView) homeFrag().getAbsListView()).performItemClick(null, 1, 0);
        Activity shop = startNext(main);
        shown(shop, GoodsDetailsFrag.class);
        showsText(rootOf(shop), "¥29.90");
        showsText(rootOf(shop), "鲜果时光");
        return shop;
    }

    @Test
    public void detailsShowGoodsShopAndLatestReviewAndOpenAllReviews() throws Exception {
        Activity shop = openGoods();
        View root = rootOf(shop);
        showsText(root, "第二次买了，依旧新鲜");
        List<String> shown = texts(root);
        assertTrue(shown.contains("赣南脐橙"));
        assertTrue(shown.contains("5斤装 新鲜现摘"));
        assertTrue(shown.contains("阳光花园商业街12号"));
        assertTrue(shown.contains("全部评价(2)"));
        root.findViewById(R.id.lin_look_more_comments).performClick();
        shown(shop, GoodsReviewFrag.class);
        showsText(root, "橙子很甜，送货快！");
        assertTrue(texts(root).contains("第二次买了，依旧新鲜"));
    }

    @Test
    public void addToCartSendsTheChosenAttributeAndBuyNowConfirmsTheCount() throws Exception {
        Activity shop = openGoods();
        View root = rootOf(shop);
        root.findViewById(R.id.lin_add_shopping_cart).performClick();
        // The attribute popup opens on the add tap. Choosing a size and submitting sends the goods
        // and attribute to the server, which appends a third cart row after the two already there,
        // with attribute 12.
        View choose = popup();
        findByText(choose, "10斤装").performClick();
        popup();
        choose.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> server.table("cart").size() == 3);
        Map<String, Object> added = server.table("cart").get(2);
        assertEquals("1", String.valueOf(added.get("goods_id")));
        assertEquals("12", String.valueOf(added.get("attribute_id")));
        idleUntil(() -> "加入购物车成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        root.findViewById(R.id.lin_buy_now).performClick();
        View buy = popup();
        View minus = buy.findViewById(R.id.tv_minus);
        // At count 1 minus is disabled; one plus tap gives count 2, which enables minus, and the
        // confirm page then shows x2.
        assertFalse(minus.isEnabled());
        buy.findViewById(R.id.tv_plus).performClick();
        assertTrue(minus.isEnabled());
        buy.findViewById(R.id.tv_submit).performClick();
        shown(shop, ConfirmOrderFrag.class);
        waitForPart(root, "阳光花园-5号楼2单元301");
        assertTrue(texts(root).toString(), texts(root).contains("x2"));
    }

    @Test
    public void goodsWithoutNameIsNotAddedToTheCart() throws Exception {
        View home = home();
        android.widget.GridView ads = (android.widget.GridView) home.findViewById(R.id.ad_gv);
        // The ad grid loads its two entries from the server; item 1 is goods whose name is missing
        // and whose page shows a placeholder.
        idleUntil(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 2);
        ads.performItemClick(null, 1, 0);
        Activity shop = startNext(main);
        shown(shop, GoodsDetailsFrag.class);
        View root = rootOf(shop);
        showsText(root, "待上架");
        root.findViewById(R.id.lin_add_shopping_cart).performClick();
        View choose = popup();
        findByText(choose, "小份").performClick();
        choose.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> "商品信息不完整".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Ten 50 ms idles let 500 ms of main-looper time pass, so an add request sent late would
        // be in the log before the check; the cart keeps its two rows.
        for (int i = 0; i < 10; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(!server.requested.contains("/shop/ShopCart/add"));
        assertEquals(2, server.table("cart").size());
    }
}
