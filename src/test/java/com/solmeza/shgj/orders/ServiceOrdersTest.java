/*
 * Opens the service orders from the "me" tab and works through its tabs by visible text. Each test
 * checks the request sent to the test server and, where one is changed, the stored row: a
 * government order cancelled with a reason from a grid, a property order scored with three rating
 * bars, an express order's tracking, and the shop applications list.
 */
package com.solmeza.shgj.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.RatingBar;

import com.solmeza.shgj.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Service orders from the "me" tab: cancel with a reason, score, track a parcel, shop applications. */
public class ServiceOrdersTest extends OrdersTestBase {

    @Test
    public void governmentOrderCancelsWithTheChosenReason() throws Exception {
        // Sets the manifest meta-data flag governmentModify to true on the shadowed package info
        // before any screen opens, creating the Bundle when the manifest has none.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        if (info.applicationInfo.metaData == null) info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("governmentModify", true);
        openFromMe(R.id.lin_service_order);
        waitText("每周三上午保洁");
        tab("政务订单");
        waitText("咨询养老保险");
        click("取消订单");
        shown(own, "CancelOrderFrag");
        // Picks the cancel reason by its text from the reasons grid.
        clickItem(R.id.gv, "办事处太远");
        own.findViewById(R.id.tv_ok).performClick();
        confirm();
        waitRequest("/service/Government/cancelAppoint");
        toastSays("取消成功");
        // Cancelling sets status "2" and stores the chosen reason's text.
        assertEquals("2", row("gov_appoints", "appointid", "1").get("status"));
        assertEquals("办事处太远", row("gov_appoints", "appointid", "1").get("cancel_reason"));
        idleUntil(() -> find(scope(), "咨询养老保险") == null);
    }

    @Test
    public void propertyOrderScoresOnlyWithAllStars() throws Exception {
        openFromMe(R.id.lin_service_order);
        tab("物业订单");
        waitText("楼道垃圾清运");
        click("去评分");
        waitText("服务评分");
        // Confirming with no stars set brings a toast and no score.
        own.findViewById(R.id.tv_confirm).performClick();
        toastSays("请打个分吧!");
        ((RatingBar) own.findViewById(R.id.ra_attitude)).setRating(5f);
        ((RatingBar) own.findViewById(R.id.ra_speed)).setRating(4f);
        ((RatingBar) own.findViewById(R.id.ra_quality)).setRating(3f);
        // With all three bars set the score is sent; attitude's 5f is stored as "5.0" and the
        // order is marked evaluated.
        own.findViewById(R.id.tv_confirm).performClick();
        waitRequest("/service/property/evaluate");
        toastSays("评分成功");
        assertEquals("1", row("property_appoints", "appoint", "2").get("is_evaluate"));
        assertEquals("5.0", row("property_appoints", "appoint", "2").get("attitude_score"));
    }

    @Test
    public void expressOrderTracksItsParcel() throws Exception {
        openFromMe(R.id.lin_service_order);
        tab("快递订单");
        click("查看订单");
        waitRequest("/service/express/searchOnline");
        waitText("快件已从太原转运中心发出");
        waitText("物流状态：在途");
        waitText("物流单号 : SF1234567890");
    }

    @Test
    public void shopApplicationsAreListed() throws Exception {
        openFromMe(R.id.lin_service_order);
        tab("申请开店");
        waitRequest("/user/serviceorder/shopApply");
        // The application shows the applicant's email and its viewed state.
        waitText("zhangwei@example.com");
        waitText("已查看");
    }
}
