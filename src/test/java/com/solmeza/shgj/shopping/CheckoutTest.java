/*
 * Walks the order-confirm page through each way to pay, then checks what the test server's orders,
 * users, cart and bonuses tables hold. Each test reaches the page through confirm, which selects
 * one shop's goods in the cart and submits them, then picks an address or a payment row and taps
 * confirm. onlyOrder waits until the server holds exactly one order. Answers that come back
 * through another activity are fed in by hand: the WeChat entry activity is built from the intent
 * the app started, and the order list is reached by passing the shop activity's result back to the
 * main activity.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeza.shgj.Paid;
import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;
import com.solmeza.shgj.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CheckoutTest extends ShoppingTestBase {

    /** The confirm page for the cart's goods of the given shop, reached from the nearby shops' cart. */
    private Activity confirm(String shopName) throws Exception {
        Activity shop = openMenu(0);
        tapBar(shown(shop, SurroundingFrag.class), true);
        shown(shop, ShoppingCartFrag.class);
        View root = rootOf(shop);
        showsText(root, "惠民便利超市");
        // Choosing a shop selects only that shop's goods, so the order built later holds just
        // them; waiting for the default address lets the page finish loading before the test goes
        // on.
        near(page(shop), shopName, R.id.tv_ic_choose).performClick();
        root.findViewById(R.id.tv_submit).performClick();
        shown(shop, ConfirmOrderFrag.class);
        waitForPart(root, "阳光花园-5号楼2单元301");
        return shop;
    }

    /**
     * Blocks until the orders table has exactly one row and returns it; later checks read this
     * row's fields after further steps.
     */
    private Map<String, Object> onlyOrder() throws Exception {
        idleUntil(() -> server.table("orders").size() == 1);
        return server.table("orders").get(0);
    }

    @Test
    public void chosenAddressAndAlipayReachTheOrderWhichStaysUnpaid() throws Exception {
        Activity shop = confirm("鲜果时光");
        View root = rootOf(shop);
        root.findViewById(R.id.lin_address_group).performClick();
        shown(shop, MyAddressFrag.class);
        showsText(root, "阳光花园-1号楼1单元101");
        ListView addresses = find(page(shop), ListView.class);
        // Item clicks are sent with a null view and id 0, for the entry whose map has id "3",
        // which is the address the order must carry.
        for (int i = 0; i < addresses.getCount(); i++)
            if (addresses.getItemAtPosition(i) instanceof Map && "3".equals(((Map<?, ?>) addresses.getItemAtPosition(i)).get("id")))
                addresses.performItemClick(null, i, 0);
        shown(shop, ConfirmOrderFrag.class);
        waitForPart(root, "阳光花园-1号楼1单元101");
        root.findViewById(R.id.tv_confirm).performClick();
        Map<String, Object> order = onlyOrder();
        assertEquals("ALIPAY", order.get("pay_type"));
        assertEquals("3", String.valueOf(order.get("address_id")));
        // Waits for the cancel toast the Alipay flow leaves; the order then still has status 0,
        // the page stays on confirm, and one of the cart's two rows remains.
        idleUntil(() -> "用户中途取消支付操作".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", order.get("order_status"));
        assertTrue(shownFragment(shop) instanceof ConfirmOrderFrag);
        assertEquals(1, server.table("cart").size());
    }

    @Test
    public void wechatAnswerIsHandledByTheEntryActivityAndTheOrderStaysUnpaid() throws Exception {
        Activity shop = confirm("惠民便利超市");
        View root = rootOf(shop);
        root.findViewById(R.id.lin_wechat).performClick();
        root.findViewById(R.id.tv_confirm).performClick();
        Map<String, Object> order = onlyOrder();
        // The payment answer is started from the application, not the shop activity, so the test
        // watches the application's started-activity queue.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Robolectric does not run the started intent itself; building the entry activity from it
        // lets the activity handle the answer, show the cancel toast and finish.
        Activity wx = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        idleUntil(wx::isFinishing);
        assertEquals("支付已取消", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("WXPAY", order.get("pay_type"));
        assertEquals("0", order.get("order_status"));
    }

    @Test
    public void cashOnDeliveryCompletesAndLookAtOrderOpensTheOrderList() throws Exception {
        Activity shop = confirm("鲜果时光");
        View root = rootOf(shop);
        root.findViewById(R.id.lin_delivery).performClick();
        // Choosing cash on delivery opens a dialog, which is accepted with its positive button
        // before confirm is tapped.
        clickDialog(R.id.tv_positive);
        root.findViewById(R.id.tv_confirm).performClick();
        shown(shop, BuySuccessFrag.class);
        Map<String, Object> order = onlyOrder();
        assertEquals("OUTLINEPAY", order.get("pay_type"));
        assertEquals("0", order.get("order_status"));
        // No cart row for goods 1 is left after the order, although its status stays 0 because
        // nothing has been paid yet.
        assertEquals(0, server.table("cart").stream().filter(c -> "1".equals(String.valueOf(c.get("goods_id")))).count());
        showsText(root, "恭喜您购买成功，您本次共获得了20积分");

        root.findViewById(R.id.tv_look_order).performClick();
        assertTrue(shop.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the shop
        // activity's result code and intent are delivered to the main activity by hand; main then
        // shows pager page 3 and starts the own-orders activity.
        shadowOf(main).receiveResult(shop.getIntent(), shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        assertEquals(3, findPager(main.getWindow().getDecorView()).getCurrentItem());
        Activity own = next(main);
        assertTrue(own instanceof OwnActivity);
        assertEquals("普通订单", own.getIntent().getStringExtra("s_name"));
        shown(own, OrderFrag.class);
        View row = row(rootOf(own), "订单号：" + order.get("order_sn"));
        assertTrue(texts(row).contains("等待接单"));
    }

    @Test
    public void walletPaysFromTheBalanceAndContinueShoppingReturns() throws Exception {
        Activity shop = confirm("惠民便利超市");
        View root = rootOf(shop);
        assertEquals(View.GONE, root.findViewById(R.id.lin_red_picket_group).getVisibility());
        root.findViewById(R.id.lin_wallet).performClick();
        root.findViewById(R.id.tv_confirm).performClick();
        shown(shop, BuySuccessFrag.class);
        Map<String, Object> order = onlyOrder();
        assertEquals("WALLETPAY", order.get("pay_type"));
        assertEquals("1", order.get("order_status"));
        // The wallet pays at once, so the status is 1 and the balance drops by the order's price,
        // to 180.20.
        assertEquals("180.20", server.table("users").get(0).get("balance"));
        root.findViewById(R.id.tv_continue_shopping).performClick();
        assertTrue(shop.isFinishing());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void redPacketAndPointsLowerWhatTheWalletPays() throws Exception {
        Activity shop = confirm("鲜果时光");
        View root = rootOf(shop);
        TextView due = (TextView) page(shop).findViewById(R.id.tv_current_price);
        root.findViewById(R.id.lin_wallet).performClick();
        // The due amount moves from 52.8 to 42.8 with the 10.00 red packet, then to 37.52 with the
        // points switch. The wallet is charged 37.52, leaving a balance of 162.48, so it held
        // 200.00 before, and the used packet's status becomes 1.
        assertTrue(due.getText().toString(), due.getText().toString().contains("52.8"));
        root.findViewById(R.id.lin_red_picket).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View packets = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        idleUntil(() -> findByText(packets, "10.00元现金红包") != null);
        assertTrue(findByText(packets, "5.00元现金红包") != null);
        findByText(packets, "10.00元现金红包").performClick();
        assertTrue(due.getText().toString(), due.getText().toString().contains("42.8"));
        root.findViewById(R.id.switch_view).performClick();
        assertTrue(due.getText().toString(), due.getText().toString().contains("37.52"));

        root.findViewById(R.id.tv_confirm).performClick();
        shown(shop, BuySuccessFrag.class);
        Map<String, Object> order = onlyOrder();
        assertEquals("37.52", order.get("need_to_paid"));
        assertEquals("162.48", server.table("users").get(0).get("balance"));
        assertEquals("472", server.table("users").get(0).get("my_integral"));
        assertEquals("1", server.table("bonuses").get(0).get("status"));
    }

    /**
     * With the Paid.Wechat shadow the same answer reports payment, and the entry activity shows
     * the purchase-success page with 10 points.
     */
    @Test
    @Config(shadows = Paid.Wechat.class)
    public void paidWechatAnswerShowsThePurchaseSuccess() throws Exception {
        Activity shop = confirm("惠民便利超市");
        View root = rootOf(shop);
        root.findViewById(R.id.lin_wechat).performClick();
        root.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity wx = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        shown(wx, BuySuccessFrag.class);
        showsText(rootOf(wx), "恭喜您购买成功，您本次共获得了10积分");
    }
}
