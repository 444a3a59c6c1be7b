/*
 * Opens the points orders from the "me" tab, checks the spending and completed lists, and opens a
 * completed order's details.
 */
package com.solmeza.shgj.orders;

import static org.junit.Assert.assertTrue;

import com.solmeza.shgj.R;

import org.junit.Test;

/** Points orders from the "me" tab: spending and completed lists, then an order's details. */
public class IntegralOrdersTest extends OrdersTestBase {

    @Test
    public void listsByStatusAndOpensDetails() throws Exception {
        openFromMe(R.id.lin_integral_order);
        waitText("订单号：J2025121502");
        assertTrue(shownTexts().contains("600积分"));
        tab("已完成");
        waitText("订单号：J2025120101");
        // Clicking the order's row fetches its details, which show the points, goods and address.
        clickRow("订单号：J2025120101");
        waitRequest("/user/index/cdKeyInfo");
        waitText("200 积分");
        assertTrue(shownTexts().contains("洗衣液 2kg"));
        assertTrue(shownTexts().contains("阳光花园-5号楼2单元301"));
    }
}
