/*
 * Fills the service tab's housekeeping, property repair and express forms and checks what they
 * send to the test server. Each form shows the default address once it loads and refuses
 * incomplete input with a toast. When complete, a form writes a row, and the tests read back its
 * category, message, address and image list. Repair and express bookings then start OwnActivity;
 * the repair test opens it and finds the new order.
 */
package com.solmeza.shgj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;

import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** The service tab's forms: housekeeping, property repair, express pickup. */
public class ServiceFormsTest extends ServiceTabBase {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void housekeepingBookingWithDefaultAddressTimeMessageAndPhotosShowsTheSuccessPage() throws Exception {
        Activity a = openTile("家政服务");
        HousekeepingServiceFrag list = shown(a, HousekeepingServiceFrag.class);
        tapText(list.getView(), "深度保洁");
        HousekeepingServiceEditFrag form = shown(a, HousekeepingServiceEditFrag.class);
        View v = form.getView();
        assertTrue(texts(v).contains("深度保洁"));
        // The default address comes from the server, so the test waits for it before submitting.
        idleUntil(() -> "阳光花园-5号楼2单元301".equals(text(v, R.id.tv_address)));

        v.findViewById(R.id.tv_submit_order).performClick();
        toastSays("请选择时间");
        // A time one day ahead passes; the message and two photos are added before the second
        // submit.
        pickTime(v.findViewById(R.id.tv_choose_time), new Date(System.currentTimeMillis() + DAY));
        ((TextView) v.findViewById(R.id.et_your_need)).setText("请带上吸尘器");
        albumPicked(form, photo("h1.png"), photo("h2.png"));
        v.findViewById(R.id.tv_submit_order).performClick();

        // The success page echoes the message. The stored row, index 1, holds cateid 3, the
        // default address and both images.
        CheckoutSuccessFrag done = shown(a, CheckoutSuccessFrag.class);
        assertTrue(texts(done.getView()).contains("请带上吸尘器"));
        Map<String, Object> row = server.table("housekeep_appoints").get(1);
        assertEquals("3", row.get("cateid"));
        assertEquals("阳光花园-5号楼2单元301", row.get("address"));
        assertEquals(2, ((List<?>) row.get("info_imgs")).size());
    }

    @Test
    public void propertyRepairChecksItsFieldsOffersTheChosenTypesSubTypesAndShowsInServiceOrders() throws Exception {
        Activity a = openTile("物业服务");
        PropertyServiceFrag form = shown(a, PropertyServiceFrag.class);
        View v = form.getView();
        idleUntil(() -> "阳光花园-5号楼2单元301".equals(text(v, R.id.tv_address)));

        // The content picker is refused before a service type is chosen.
        v.findViewById(R.id.lin_service_content_group).performClick();
        toastSays("请先选择服务类型");
        v.findViewById(R.id.lin_service_type_group).performClick();
        pick(form, 1, "公共维修");
        v.findViewById(R.id.lin_service_content_group).performClick();
        pick(form, 2, "门窗维修");
        // Switching the type clears the content picked for the earlier type, so a new content must
        // be chosen.
        v.findViewById(R.id.lin_service_type_group).performClick();
        pick(form, 1, "环境卫生");
        assertEquals("", text(v, R.id.tv_service_content));
        v.findViewById(R.id.lin_service_content_group).performClick();
        pick(form, 2, "垃圾清运");
        assertEquals("垃圾清运", text(v, R.id.tv_service_content));

        // One hour ahead is refused because the form requires at least two hours before the
        // booking.
        pickTime(v.findViewById(R.id.tv_choose_time), new Date(System.currentTimeMillis() + 3600 * 1000L));
        v.findViewById(R.id.tv_submit_order).performClick();
        toastSays("预约时间应至少大于当前两小时");
        pickTime(v.findViewById(R.id.tv_choose_time), new Date(System.currentTimeMillis() + DAY));
        ((TextView) v.findViewById(R.id.et_your_need)).setText("楼道灯不亮");
        // Five picked photos give five grid items.
        albumPicked(form, photo("p1.png"), photo("p2.png"), photo("p3.png"), photo("p4.png"), photo("p5.png"));
        assertEquals(5, ((android.widget.GridView) v.findViewById(R.id.gv)).getAdapter().getCount());
        v.findViewById(R.id.tv_submit_order).performClick();

        // The repair becomes row index 2, holding cateid 5, the typed message and all five images.
        idleUntil(() -> server.table("property_appoints").size() == 3);
        Map<String, Object> row = server.table("property_appoints").get(2);
        assertEquals("5", row.get("cateid"));
        assertEquals("楼道灯不亮", row.get("message"));
        assertEquals(5, ((List<?>) row.get("info_imgs")).size());
        // Submitting starts OwnActivity, whose order list must show the repair message.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).peekNextStartedActivity();
        assertEquals(OwnActivity.class.getName(), next.getComponent().getClassName());
        Activity orders = startNext(a);
        OrderFrag o = shown(orders, OrderFrag.class);
        idleUntil(() -> texts(o.getView()).contains("楼道灯不亮"));
    }

    @Test
    public void expressPickupNeedsACompanyAndBooksWithTheDefaultAddress() throws Exception {
        Activity a = openTile("快递");
        ExpressUnderTakesFrag form = shown(a, ExpressUnderTakesFrag.class);
        View v = form.getView();
        idleUntil(() -> "阳光花园-5号楼2单元301".equals(text(v, R.id.tv_address)));
        // Submitting without a company is refused.
        v.findViewById(R.id.btn_submit).performClick();
        toastSays("请选择快递公司");
        v.findViewById(R.id.lin_express_company).performClick();
        pick(form, 1, "中通快递");
        v.findViewById(R.id.btn_submit).performClick();
        // The booking is row index 1 of express_orders, holding expressid 2 for the picked company
        // and the default address.
        idleUntil(() -> server.table("express_orders").size() == 2);
        Map<String, Object> row = server.table("express_orders").get(1);
        assertEquals("2", row.get("expressid"));
        assertEquals("阳光花园-5号楼2单元301", row.get("address"));
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OwnActivity.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
    }
}
