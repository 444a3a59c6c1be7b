/*
 * Opens the ordinary shopping orders from the "me" tab and checks each status tab by the order and
 * action it shows. The tests pay (cancelled by the user, so the status stays unchanged), delete
 * through a confirmation dialog, and open details. They send a refund whose reasons are toggled on
 * and off before sending, and post a review with stars, text and an album photo. Each action is
 * checked against both the request sent to the test server and the rows it keeps.
 */
package com.solmeza.shgj.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;

import com.solmeza.shgj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Ordinary (shopping) orders from the "me" tab: lists by status, pay, delete, details, refund, review. */
public class ShoppingOrdersTest extends OrdersTestBase {

    @Test
    public void ordersByStatusPayDeleteAndDetails() throws Exception {
        openFromMe(R.id.lin_ordinary_order);
        waitText("订单号：20251216001");
        assertTrue(shownTexts().contains("删除订单"));

        // The payment is cancelled part way, so order 1 keeps order_status "0".
        click("付款");
        waitRequest("/user/Myorder/orderPay");
        toastSays("用户中途取消支付操作");
        assertEquals("0", row("orders", "order_id", "1").get("order_status"));

        // Deleting, once confirmed, removes the order's row and its entry in the list.
        click("删除订单");
        confirm();
        waitRequest("/user/myorder/delete");
        idleUntil(() -> find(scope(), "订单号：20251216001") == null);
        assertNull(row("orders", "order_id", "1"));

        // Each tab lists one order together with the action its status allows.
        tab("待消费");
        waitText("订单号：20251216002");
        assertTrue(shownTexts().contains("申请退款"));
        tab("已完成");
        waitText("订单号：20251216003");
        assertTrue(shownTexts().contains("评价"));
        tab("退款单");
        waitText("订单号：20251216005");
        assertTrue(shownTexts().contains("退款处理中"));

        // Clicking the row itself, not a button in it, fetches and shows the order's details.
        tab("待消费");
        clickRow("订单号：20251216002");
        waitRequest("/user/index/cdKeyInfo");
        waitText("¥ 42.80");
        assertTrue(shownTexts().contains("鲜果时光"));
        assertTrue(shownTexts().contains("缤纷果切"));
    }

    @Test
    public void refundSendsTheChosenReasons() throws Exception {
        openFromMe(R.id.lin_ordinary_order);
        tab("待消费");
        // The status button inside the row opens the refund reasons page.
        clickInRow("订单号：20251216002", R.id.tv_order_status);
        waitText("预约不上");

        // With no reason chosen, sending only brings a toast and no refund request.
        own.findViewById(R.id.tv_apply_refund).performClick();
        toastSays("请选择退款原因");
        assertTrue(!server.requested.contains("/user/Myorder/refund"));

        // rl_plans_change is clicked twice, which turns it back off, so only "bought wrong" stays
        // chosen.
        own.findViewById(R.id.rl_bought_wrong).performClick();
        own.findViewById(R.id.rl_plans_change).performClick();
        own.findViewById(R.id.rl_plans_change).performClick();
        ((EditText) own.findViewById(R.id.et_reason)).setText("送错地址");
        own.findViewById(R.id.tv_apply_refund).performClick();
        waitRequest("/user/Myorder/refund");
        toastSays("申请退款成功");
        Map<String, Object> order = row("orders", "order_id", "2");
        assertEquals("3", order.get("order_status"));
        // Chosen reasons and the typed text are joined with a comma: one reason plus "送错地址" gives
        // "买错了,送错地址"; the order moves to status "3".
        assertEquals("买错了,送错地址", order.get("refund_apply"));
        idleUntil(() -> find(scope(), "订单号：20251216002") == null);
    }

    @Test
    public void reviewWithStarsTextAndPhoto() throws Exception {
        openFromMe(R.id.lin_ordinary_order);
        tab("已完成");
        click("评价");
        waitRequest("/shop/ShopComment/getGoods");
        waitText("农夫山泉");

        // Posting with no rating brings a toast and no add request.
        click("发表评论");
        toastSays("给个心吧!");
        assertTrue(!server.requested.contains("/shop/ShopComment/add"));

        ((RatingBar) own.findViewById(R.id.rating)).setRating(4f);
        ((EditText) own.findViewById(R.id.et_review)).setText("送货快，水很好");
        // The picture button opens a source dialog whose album entry starts the photo album for
        // result.
        own.findViewById(R.id.tv_ic_picture).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择").performClick();
        ShadowActivity.IntentForResult album = shadowOf(own).getNextStartedActivityForResult();
        assertEquals("com.bellebex.ultimatefram.ui.PhotoAlbumActivity", album.intent.getComponent().getClassName());
        File photo = new File(own.getCacheDir(), "review.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(own).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
        // The picked photo is uploaded as soon as it comes back, before the review is posted.
        waitRequest("/shop/ShopComment/fileUpload");
        idleUntil(() -> ((GridView) own.findViewById(R.id.gv)).getAdapter().getCount() == 1);

        click("发表评论");
        // Waits until order 3 is marked commented and the page has gone back to the order list.
        idleUntil(() -> "1".equals(row("orders", "order_id", "3").get("is_comment")) && shown().getClass().getSimpleName().equals("OrderFrag"));
        Map<String, Object> comment = server.table("comments").get(0);
        assertEquals("5", comment.get("goods_id"));
        assertEquals("送货快，水很好", comment.get("content"));
        // Only the leading "4" is checked, so both "4" and "4.0" pass.
        assertTrue(String.valueOf(comment.get("score")).startsWith("4"));
        assertEquals(1, ((List<?>) comment.get("images")).size());
    }
}
