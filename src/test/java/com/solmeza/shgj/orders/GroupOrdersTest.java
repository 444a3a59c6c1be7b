/*
 * Opens the group-purchase orders from the "me" tab and drives them by visible text, checking both
 * the requests the test server received and its groupbuy_orders rows. One test cancels a sign-up
 * through a confirmation dialog and then pays another order. The other views a spending order's
 * details, refunds it with a chosen reason and finds a refund under the refund tab.
 */
package com.solmeza.shgj.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solmeza.shgj.R;

import org.junit.Test;

/** Group-purchase orders from the "me" tab: cancel a sign-up, pay, refund, details. */
public class GroupOrdersTest extends OrdersTestBase {

    @Test
    public void cancelSignUpAndPay() throws Exception {
        openFromMe(R.id.lin_group_purchase_order);
        waitRequest("/user/groupbuyorder/index");
        waitText("五常大米 10kg 团购");
        click("取消报名");
        confirm();
        waitRequest("/user/groupbuyorder/deleteGroup");
        idleUntil(() -> find(scope(), "五常大米 10kg 团购") == null);
        // Cancelling a sign-up removes row 1 from the table rather than changing its status.
        assertNull(row("groupbuy_orders", "id", "1"));

        click("付款");
        waitRequest("/user/groupbuyorder/makePayInfo");
        shown(own, "GroupConfirmOrderFrag");
        waitText("阳澄湖大闸蟹 8只装");
    }

    @Test
    public void spendingOrderRefundsAndShowsDetails() throws Exception {
        openFromMe(R.id.lin_group_purchase_order);
        tab("待消费");
        clickRow("有机鸡蛋 30枚");
        waitRequest("/user/index/cdKeyInfo");
        waitText("G20251203");
        own.onBackPressed();
        shown(own, "OrderFrag");

        click("申请退款");
        waitText("预约不上");
        own.findViewById(R.id.rl_dont_want_buy).performClick();
        own.findViewById(R.id.tv_apply_refund).performClick();
        waitRequest("/user/Groupbuyorder/refund");
        // The refund sets row 3 to status "6" and stores the chosen reason's text as refund_apply;
        // the order then leaves the spending list.
        idleUntil(() -> "6".equals(row("groupbuy_orders", "id", "3").get("status")));
        assertEquals("不想买了", row("groupbuy_orders", "id", "3").get("refund_apply"));
        shown(own, "OrderFrag");
        idleUntil(() -> find(scope(), "有机鸡蛋 30枚") == null);
        tab("退款单");
        waitText("东北木耳 500g");
        waitText("退款中");
    }
}
