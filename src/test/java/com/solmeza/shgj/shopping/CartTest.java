/*
 * Drives the cart reached from the nearby-shops screen against the test server. One test checks
 * that goods are grouped under their shops and that select-all, a plus tap and deselecting a shop
 * each change the shown total. The other checks that minus on a single item removes its cart row
 * on the server and on screen, and that submitting a selected shop reaches the order-confirm page
 * with the default address.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solmeza.shgj.R;

import org.junit.Test;

import java.util.Map;

public class CartTest extends ShoppingTestBase {

    /** The cart as the nearby-shops screen opens it. */
    private Activity openCart() throws Exception {
        // Menu entry 0 opens the nearby-shops screen; a tap on its bar then moves on to the cart
        // fragment.
        Activity shop = openMenu(0);
        tapBar(shown(shop, SurroundingFrag.class), true);
        shown(shop, ShoppingCartFrag.class);
        showsText(rootOf(shop), "惠民便利超市");
        return shop;
    }

    @Test
    public void cartGroupsGoodsByShopAndSelectionSetsTheTotal() throws Exception {
        Activity shop = openCart();
        View root = rootOf(shop);
        assertTrue(texts(root).toString(), texts(root).containsAll(java.util.Arrays.asList("鲜果时光", "赣南脐橙", "农夫山泉", "5斤装")));
        TextView total = (TextView) root.findViewById(R.id.tv_current_price);
        assertEquals("0.00", total.getText().toString());
        assertTrue(!root.findViewById(R.id.tv_submit).isEnabled());
        root.findViewById(R.id.tv_ic_all).performClick();
        assertTrue(total.getText().toString(), total.getText().toString().contains("79.6"));
        // Plus on one item lifts the total from 79.6 to 99.4, so that item adds 19.8; deselecting
        // the shop afterwards leaves 39.6, so its goods made up 59.8 of the 99.4.
        near(page(shop), "农夫山泉", R.id.tv_ic_plus).performClick();
        assertTrue(total.getText().toString(), total.getText().toString().contains("99.4"));
        near(page(shop), "鲜果时光", R.id.tv_ic_choose).performClick();
        assertTrue(total.getText().toString(), total.getText().toString().contains("39.6"));
    }

    @Test
    public void minusAtOneDeletesGoodsWithoutAttributeAndCheckoutSendsTheSelection() throws Exception {
        Activity shop = openCart();
        View root = rootOf(shop);
        near(page(shop), "农夫山泉", R.id.tv_ic_minus).performClick();
        // The dialog is answered with its negative button; the wait below expects one of the
        // cart's two rows gone from both the server table and the screen.
        clickDialog(R.id.tv_negative);
        idleUntil(() -> server.table("cart").size() == 1 && findByText(rootOf(shop), "农夫山泉") == null);
        assertEquals("1", String.valueOf(server.table("cart").get(0).get("goods_id")));

        near(page(shop), "赣南脐橙", R.id.tv_ic_choose).performClick();
        rootOf(shop).findViewById(R.id.tv_submit).performClick();
        shown(shop, ConfirmOrderFrag.class);
        assertTrue(server.requested.contains("/shop/commonorder/confirmOrder"));
        waitForPart(rootOf(shop), "阳光花园-5号楼2单元301");
    }
}
