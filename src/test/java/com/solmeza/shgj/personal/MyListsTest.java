/*
 * Tests the lists reached from the "me" tab: red packets, conversion codes with their points
 * order, favourite shops and the user's own posts. Each test calls openMe first, then opens a
 * screen with openFromMe, which returns the host activity; later fragments are looked up in that
 * activity. Results are checked in two places, in what the views show and in the rows of the
 * server's tables, so a change made through the UI must appear in both. The option helper opens a
 * post's operation popup and returns its content view, which holds the edit and delete buttons.
 */
package com.solmeza.shgj.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.CollectFrag;
import com.solmeza.shgj.personal_center.ConversionCodeDetailsFrag;
import com.solmeza.shgj.personal_center.IntegralOrderDetailFrag;
import com.solmeza.shgj.personal_center.MyConversionCodeFrag;
import com.solmeza.shgj.personal_center.MyRedPicketFrag;
import com.solmeza.shgj.personal_center.MyReleaseFrag;
import com.solmeza.shgj.service.PostMessageFrag;
import com.solmeza.shgj.shopping.ShopCenterFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Red packets, conversion codes, favourites and my posts. */
public class MyListsTest extends PersonalBase {

    @Test
    public void redPacketsAndConversionCodes() throws Exception {
        openMe();
        // The packets screen opens in its own activity, so the fragments that follow are looked up
        // in packets and not in main.
        Activity packets = openFromMe(R.id.lin_red_picket);
        MyRedPicketFrag red = shown(packets, MyRedPicketFrag.class);
        showsText(red, "新人红包");
        showsText(red, "鲜果时光专享");
        // The scope label and the amount, written with two decimals, must each match one shown
        // text exactly.
        assertTrue(texts(red.getView()).contains("全场通用"));
        assertTrue(texts(red.getView()).contains("10.00"));

        Activity codes = openFromMe(R.id.lin_conversion_code);
        MyConversionCodeFrag list = shown(codes, MyConversionCodeFrag.class);
        // Tapping the row replaces the list with the details fragment inside the same host
        // activity, so shown is asked of codes again.
        clickRow(list.getView(), "洗衣液 2kg");
        ConversionCodeDetailsFrag code = shown(codes, ConversionCodeDetailsFrag.class);
        assertEquals("58302214", text(code, R.id.tv_conversion_code));
        // Only the drawable's type is checked: the QR image must have been rendered into a bitmap,
        // but its content is not read.
        assertTrue(((ImageView) code.getView().findViewById(R.id.iv_qr_code)).getDrawable() instanceof BitmapDrawable);
        // lin_temp on the code details opens the points order behind the code, which is then
        // expected to show its order number, its price in points and the delivery address.
        click(code, R.id.lin_temp);
        IntegralOrderDetailFrag order = shown(codes, IntegralOrderDetailFrag.class);
        showsText(order, "J2025120101");
        showsText(order, "200 积分");
        showsText(order, "阳光花园-5号楼2单元301");
    }

    @Test
    public void favouritesOpenAShopAndSwipeToDelete() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_collect);
        CollectFrag collect = shown(host, CollectFrag.class);
        showsText(collect, "鲜果时光");
        showsText(collect, "老王家常菜");
        clickRow(collect.getView(), "鲜果时光");
        shown(host, ShopCenterFrag.class);
        // Back pops the shop page, and the favourites fragment is looked up again instead of
        // reusing collect.
        host.onBackPressed();
        CollectFrag back = shown(host, CollectFrag.class);
        showsText(back, "老王家常菜");

        // The swipe deletes the other favourite, and the wait below needs two things before going
        // on: the server row is gone and the row has left the list.
        swipeAndTapMenu(back.getView(), "老王家常菜");
        idleUntil(() -> server.table("collects").size() == 1 && findByText(back.getView(), "老王家常菜") == null);
        // The favourite that remains is shop 1, the one opened above; String.valueOf lets the
        // check pass whatever type the stored id has.
        assertEquals("1", String.valueOf(server.table("collects").get(0).get("shop_id")));

        // Leaving the list must finish the host with RESULT_OK. Robolectric does not deliver that
        // result by itself, so it is handed to main here, and the "me" page's favourite count then
        // drops from 2 to 1.
        tapBar(back, false);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
        shadowOf(main).receiveResult(host.getIntent(), shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        idleUntil(() -> text(own(), R.id.tv_collect_num).equals("1"));
    }

    @Test
    public void myPostsEditAndDelete() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_my_release);
        MyReleaseFrag posts = shown(host, MyReleaseFrag.class);
        showsText(posts, "翠湖小区主卧合租");
        showsText(posts, "求购二手书桌");

        // The edit button lives in the popup that option returns, not in the row.
        option(posts, "求购二手书桌").findViewById(R.id.lin_edit).performClick();
        PostMessageFrag edit = shown(host, PostMessageFrag.class);
        // The title field fills in after the post loads, so the new title is typed only once the
        // old one shows.
        idleUntil(() -> text(edit, R.id.et_title).equals("求购二手书桌"));
        type(edit, R.id.et_title, "求购实木书桌");
        click(edit, R.id.tv_release);
        toastSays("发布成功");
        // The edited post is the first secondhands row, now with the new title.
        Map<String, Object> row = server.table("secondhands").get(0);
        assertEquals("求购实木书桌", row.get("title"));
        MyReleaseFrag back = shown(host, MyReleaseFrag.class);
        showsText(back, "求购实木书桌");

        // Deleting removes only the second-hand post: the rental post stays, both in its table and
        // in the list.
        option(back, "求购实木书桌").findViewById(R.id.lin_del).performClick();
        idleUntil(() -> server.table("secondhands").isEmpty() && findByText(back.getView(), "求购实木书桌") == null);
        assertEquals(1, server.table("rentals").size());
        assertTrue(texts(back.getView()).contains("翠湖小区主卧合租"));
    }


    /** Opens the row's operation menu and gives its view. */
    static View option(MyReleaseFrag f, String title) throws Exception {
        // Waiting for the title first makes sure the row is laid out before it is searched.
        showsText(f, title);
        // Climbs from the title's view up to the ancestor that holds the option button.
        View v = findByText(f.getView(), title);
        while (v.findViewById(R.id.tv_option) == null) v = (View) v.getParent();
        v.findViewById(R.id.tv_option).performClick();
        // The popup is the latest one the application shadow recorded, which is the one the click
        // just opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }
}
