/*
 * Drives the points mall against the takeout seed: from the list, to the goods details, to the
 * quantity dialog, to the confirm screen, and then to either success or the server's refusal.
 * quantityDialog walks from the list to the details and opens the exchange dialog. Its static
 * overload only taps exchange on a details view that is already shown. The second test uses the
 * overload to reopen the dialog without going through the list again.
 */
package com.solmeza.shgj.takeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.solmeza.shgj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Points mall: the list, goods details, the quantity dialog, exchanging for points. */
public class IntegralMallTest extends ShopMenuTestBase {

    @Test
    public void exchangeGoodsForPoints() throws Exception {
        final Activity a = openMenu("积分商城");
        Dialog quantity = quantityDialog(a);
        View q = quantity.getWindow().getDecorView();
        assertTrue(texts(q).contains("个人积分:1000"));
        TextView num = (TextView) q.findViewById(R.id.tv_num);
        View minus = q.findViewById(R.id.tv_ic_minus), plus = q.findViewById(R.id.tv_ic_plus);
        assertEquals("1", num.getText().toString());
        // Minus starts out disabled at quantity 1, so the count cannot fall below one.
        assertFalse(minus.isEnabled());
        plus.performClick();
        assertEquals("2", num.getText().toString());
        // This goods has a buy limit of 2. A third unit is refused with a toast, and the count
        // stays at 2.
        plus.performClick();
        idleUntil(() -> "已达到最大购买数量".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", num.getText().toString());
        minus.performClick();
        assertEquals("1", num.getText().toString());
        assertFalse(minus.isEnabled());
        plus.performClick();

        // tv_negative is the button that goes on to the confirm screen, which loads through the
        // confirmOrder request.
        q.findViewById(R.id.tv_negative).performClick();
        final View c = shown(a, "ConfirmIntegralOrderFrag").getView();
        assertTrue(server.requested.contains("/shop/integralorder/confirmOrder"));
        assertTrue(texts(c).contains("x2"));
        // The order charges the details price of 300 per unit, not the 200 shown in the list. Two
        // units therefore cost 600.
        assertTrue(texts(c).contains("600积分"));
        assertTrue(texts(c).contains("收货地址：阳光花园-5号楼2单元301"));
        c.findViewById(R.id.tv_confirm).performClick();
        View done = shown(a, "BuySuccessFrag").getView();
        assertTrue(texts(done).contains("恭喜您，下单成功！"));
        assertEquals(1, server.table("integral_orders").size());
        Map<String, Object> order = server.table("integral_orders").get(0);
        assertEquals("2", order.get("number"));
        assertEquals("600", order.get("total_integral"));
        assertEquals("1", order.get("address_id"));
        // The balance of 1000 minus the 600 spent leaves 400 in the users row.
        assertEquals("400", server.table("users").get(0).get("my_integral"));
    }

    @Test
    public void exchangeBeyondMyPointsIsRefused() throws Exception {
        server.table("users").get(0).put("my_integral", "100");
        final Activity a = openMenu("积分商城");
        Dialog quantity = quantityDialog(a);
        View q = quantity.getWindow().getDecorView();
        assertTrue(texts(q).contains("个人积分:100"));
        // tv_positive closes the dialog without sending any request, so no confirm screen is
        // opened.
        q.findViewById(R.id.tv_positive).performClick();
        assertFalse(quantity.isShowing());
        assertFalse(server.requested.contains("/shop/integralorder/confirmOrder"));

        // The details fragment is still the one shown, so the overload reopens the dialog from its
        // view and skips the walk through the list.
        quantity = quantityDialog(a, shownFragment(a).getView());
        quantity.getWindow().getDecorView().findViewById(R.id.tv_negative).performClick();
        final View c = shown(a, "ConfirmIntegralOrderFrag").getView();
        // Only the server enforces the points balance, here: 100 points cannot cover 300. It
        // answers with the 积分不足 dialog, the confirm screen stays in place, no order is written,
        // and the balance stays at 100.
        c.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "积分不足") != null);
        assertEquals("ConfirmIntegralOrderFrag", shownFragment(a).getClass().getSimpleName());
        assertTrue(server.table("integral_orders").isEmpty());
        assertEquals("100", server.table("users").get(0).get("my_integral"));
    }

    /** From the mall list: 精美保温杯's details, then its exchange button; the quantity dialog. */
    Dialog quantityDialog(Activity a) throws Exception {
        final View list = shown(a, "IntegralMallFrag").getView();
        idleUntil(() -> texts(list).contains("精美保温杯"));
        assertTrue(texts(list).contains("参考价格:59.00元"));
        assertTrue(texts(list).contains("200"));
        click(findByText(list, "精美保温杯"));
        final View d = shown(a, "IntegralDetailsFrag").getView();
        idleUntil(() -> texts(d).contains("304不锈钢 500ml"));
        assertTrue(texts(d).contains("300"));
        return quantityDialog(a, d);
    }

    /**
     * ShadowDialog returns the dialog created by the tap right away, and the test then waits until
     * that dialog is actually showing before handing it back.
     */
    static Dialog quantityDialog(Activity a, View details) throws Exception {
        details.findViewById(R.id.tv_exchange).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        idleUntil(dialog::isShowing);
        return dialog;
    }
}
