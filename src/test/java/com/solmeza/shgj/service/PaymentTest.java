/*
 * Checks the payment screens reached from the service tab's payment hub against the test server's
 * fee tables. Each test enters through hub, which opens the payment tile, waits for all four
 * entries and taps one. It then follows lists to the confirm page or to the arrears query. The pay
 * button takes the Alipay path, and the tests read server rows to see which table received the
 * payment type.
 */
package com.solmeza.shgj.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.solmeza.shgj.R;

import org.junit.Test;

import java.util.Map;

/** The service tab's payments: the payment hub, property fee, life payment, custom fees. */
public class PaymentTest extends ServiceTabBase {

    /**
     * Returns the activity rather than the hub view because every later page is shown in that same
     * activity.
     */
    private Activity hub(String entry) throws Exception {
        Activity a = openTile("缴费管理");
        View hub = shown(a, PaymentManagersFrag.class).getView();
        idleUntil(() -> texts(hub).containsAll(asList("物业费", "生活缴费", "绿化费", "停车费")));
        tapText(hub, entry);
        return a;
    }

    @Test
    public void propertyFeeIsPaidThroughAlipayWhichAnswersUnpaid() throws Exception {
        Activity a = hub("物业费");
        PropertyFeeFrag fees = shown(a, PropertyFeeFrag.class);
        idleUntil(() -> texts(fees.getView()).contains("阳光花园5号楼2单元301"));
        tapText(fees.getView(), "缴费");
        ConfirmPropertyOrderFrag pay = shown(a, ConfirmPropertyOrderFrag.class);
        // The confirm page shows the bill's amount with two decimals.
        assertTrue(texts(pay.getView()).contains("缴费金额: ¥ 1680.00"));
        // The Alipay path answers as cancelled, so the toast reports that the user stopped midway.
        // The bill gets pay_type ALIPAY but keeps status 0, and the confirm page stays shown.
        pay.getView().findViewById(R.id.tv_payments).performClick();
        Map<String, Object> bill = server.table("property_fees").get(0);
        toastSays("用户中途取消支付操作");
        assertEquals("ALIPAY", bill.get("pay_type"));
        assertEquals("0", bill.get("status"));
        assertTrue(shownFragment(a) instanceof ConfirmPropertyOrderFrag);
    }

    @Test
    public void customFeeShowsItsDetailAndPaysThatFee() throws Exception {
        Activity a = hub("停车费");
        AfforestFrag fees = shown(a, AfforestFrag.class);
        // Only CF2025002 is listed on this page; CF2025001 must not appear.
        idleUntil(() -> texts(fees.getView()).contains("订单编号:CF2025002"));
        assertFalse(texts(fees.getView()).contains("订单编号:CF2025001"));
        tapText(fees.getView(), "订单编号:CF2025002");
        ParticularsFrag detail = shown(a, ParticularsFrag.class);
        idleUntil(() -> texts(detail.getView()).contains("CF2025002"));
        // The detail page shows the fee kind, amount, unpaid status, offline payment method and
        // payer.
        assertTrue(texts(detail.getView()).containsAll(asList("停车费", "300.00", "未支付", "非在线支付", "张伟")));

        a.onBackPressed();
        AfforestFrag back = shown(a, AfforestFrag.class);
        tapText(back.getView(), "缴费");
        ConfirmPropertyOrderFrag pay = shown(a, ConfirmPropertyOrderFrag.class);
        assertTrue(texts(pay.getView()).contains("缴费金额: ¥ 300.00"));
        pay.getView().findViewById(R.id.tv_payments).performClick();
        // Paying a custom fee sets pay_type on custom_fees row 1, while property_fees row 1 keeps
        // a null pay_type.
        idleUntil(() -> "ALIPAY".equals(server.table("custom_fees").get(1).get("pay_type")));
        assertNull(server.table("property_fees").get(1).get("pay_type"));
    }

    @Test
    public void lifePaymentGoesFromPlaceAndKindToTheArrearsQuery() throws Exception {
        Activity a = hub("生活缴费");
        LifePayManagerFrag place = shown(a, LifePayManagerFrag.class);
        View v = place.getView();
        // The water entry stays disabled until both a province and a city are chosen.
        assertFalse(v.findViewById(R.id.lin_water).isEnabled());
        v.findViewById(R.id.lin_province).performClick();
        pick(place, 1, "山西省");
        v.findViewById(R.id.lin_city).performClick();
        pick(place, 2, "太原市");
        idleUntil(() -> v.findViewById(R.id.lin_water).isEnabled());
        // Choosing another province clears the city and disables the water entry again, so the
        // pair is picked a second time below.
        v.findViewById(R.id.lin_province).performClick();
        pick(place, 1, "北京市");
        assertFalse(v.findViewById(R.id.lin_water).isEnabled());
        assertEquals("", ((TextView) v.findViewById(R.id.tv_city)).getText().toString());
        v.findViewById(R.id.lin_province).performClick();
        pick(place, 1, "山西省");
        v.findViewById(R.id.lin_city).performClick();
        pick(place, 2, "太原市");
        idleUntil(() -> v.findViewById(R.id.lin_water).isEnabled());
        v.findViewById(R.id.lin_water).performClick();

        LifePayFrag pay = shown(a, LifePayFrag.class);
        View p = pay.getView();
        assertTrue(texts(p).contains("缴纳水费"));
        // The payment item picker is refused until a department is chosen.
        p.findViewById(R.id.lin_payment).performClick();
        toastSays("请先选择缴费单位");
        p.findViewById(R.id.lin_department).performClick();
        pick(pay, 1, "太原市第二水厂");
        p.findViewById(R.id.lin_payment).performClick();
        pick(pay, 2, "二水厂水费");
        // Changing the department clears the item picked for the earlier one.
        p.findViewById(R.id.lin_department).performClick();
        pick(pay, 1, "太原市自来水公司");
        assertEquals("", ((TextView) p.findViewById(R.id.tv_payment_project)).getText().toString());
        p.findViewById(R.id.lin_payment).performClick();
        pick(pay, 2, "水费缴费");
        ((TextView) p.findViewById(R.id.et)).setText("10086001");
        // Confirm enables once the department, item and account number are all filled.
        idleUntil(() -> p.findViewById(R.id.tv_confirm).isEnabled());
        p.findViewById(R.id.tv_confirm).performClick();
        shown(a, LifePayConfirmFrag.class);
        // Reaching the confirm page must come with a request to the arrears query endpoint.
        assertTrue(server.requested.contains("/service/Wec/query_owe"));
    }
}
