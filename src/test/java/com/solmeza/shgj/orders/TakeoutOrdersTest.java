/*
 * Opens the takeout orders from the "me" tab and drives the paged list and an order's page. The
 * list tests load a second page, delete an unpaid order and order again. openOrder opens one
 * order's page, which loads its status and details, and the tests pay, cancel, refund or review
 * from there. Each step is checked through the requests the test server received and its orders
 * rows.
 */
package com.solmeza.shgj.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.view.KeyEvent;

import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.shopOutOrder.TakeoutOrderFrag;

import org.junit.Test;

/** Takeout orders from the "me" tab: paged list, swipe delete, order again, status, pay, cancel, refund, review. */
public class TakeoutOrdersTest extends OrdersTestBase {

    /**
     * Counts the items in the shown recycler fragment's adapter, used to see the list grow.
     */
    private int listed() {
        return ((BaseRecyclerFragment) shown()).getAdapter().getItemCount();
    }

    @Test
    public void pagedListDeletesUnpaidAndOrdersAgain() throws Exception {
        openFromMe(R.id.lin_delivery_order);
        waitRequest("/user/takeout/index");
        waitText("待付款");
        assertTrue(shownTexts().contains("订单完成"));
        assertTrue(shownTexts().contains("货到付款"));
        int first = listed();
        ((TakeoutOrderFrag) shown()).loadMore(first, first - 1);
        // The second page is in once the list request has been made twice and the list holds more
        // than the first page.
        idleUntil(() -> count("/user/takeout/index") == 2 && listed() > first);

        // Deletes the unpaid order, picked by the price shown in its row; once confirmed, row 6
        // goes away.
        clickInRow("¥ 52.00", R.id.tv_delete);
        confirm();
        waitRequest("/user/myorder/delete");
        idleUntil(() -> row("orders", "order_id", "6") == null);
        assertNull(row("orders", "order_id", "6"));

        // Order again sends its request and opens the shop's takeout page, which then loads its
        // goods.
        clickInRow("宫保鸡丁,扬州炒饭等2件商品", R.id.tv_again);
        waitRequest("/user/takeout/Another");
        shown(own, "TakeoutShopFrag");
        waitRequest("/shop/takeOut/getShopGoods");
    }

    /**
     * Opens the order whose row shows this text and waits for both its status and its details to
     * be fetched.
     */
    private void openOrder(String info) throws Exception {
        openFromMe(R.id.lin_delivery_order);
        clickInRow(info, R.id.lin_content);
        waitRequest("/user/takeout/getstatus");
        waitRequest("/user/takeout/detail");
    }

    @Test
    public void unpaidOrderShowsTimelineDetailsAndPays() throws Exception {
        openFromMe(R.id.lin_delivery_order);
        waitText("待付款");
        // The order's page first shows the status timeline; its other tab shows the number,
        // payment method and dishes.
        clickInRow("¥ 52.00", R.id.lin_content);
        waitText("订单已提交");
        assertTrue(shownTexts().contains("待支付"));
        tab("订单详情");
        waitText("20251216006");
        assertTrue(shownTexts().contains("支付宝"));
        assertTrue(shownTexts().contains("扬州炒饭"));
        tab("订单状态");
        // The payment is cancelled part way, so order 6 keeps order_status "0".
        click("立即付款");
        waitRequest("/user/Myorder/orderPay");
        toastSays("用户中途取消支付操作");
        assertEquals("0", row("orders", "order_id", "6").get("order_status"));
    }

    @Test
    public void cashOnDeliveryOrderCancels() throws Exception {
        openOrder("扬州炒饭");
        click("取消订单");
        confirm();
        waitRequest("/user/myorder/delete");
        idleUntil(() -> row("orders", "order_id", "7") == null);
    }

    @Test
    public void paidOrderRefundsWithTheReason() throws Exception {
        openOrder("宫保鸡丁");
        waitText("商家已接单");
        click("申请退款");
        waitText("预约不上");
        own.findViewById(R.id.rl_reservation_is_not).performClick();
        own.findViewById(R.id.tv_apply_refund).performClick();
        waitRequest("/user/Myorder/refund");
        // The refund sets order 8 to status "4" with the reason stored, after which the page
        // fetches its status and details a second time.
        idleUntil(() -> "4".equals(row("orders", "order_id", "8").get("order_status")));
        assertEquals("预约不上", row("orders", "order_id", "8").get("refund_apply"));
        idleUntil(() -> count("/user/takeout/getstatus") == 2 && count("/user/takeout/detail") == 2);
        // Back returns to the list, where the same row shows both the refund state and its dish.
        own.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown(own, TakeoutOrderFrag.class);
        waitText("退款中");
        assertTrue(texts(row(scope(), "退款中")).contains("宫保鸡丁"));
    }

    @Test
    public void doneOrderOpensReviewOfItsGoods() throws Exception {
        openOrder("宫保鸡丁,扬州炒饭等2件商品");
        waitText("订单完成");
        click("评论");
        waitRequest("/shop/ShopComment/getGoods");
        waitText("扬州炒饭");
        assertTrue(shownTexts().contains("宫保鸡丁"));
    }
}
