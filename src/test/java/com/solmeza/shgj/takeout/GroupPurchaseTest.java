/*
 * Drives the group-purchase screens from the shopping menu against the takeout seed, checking what
 * the UI shows and how the server's tables change. Taps move between fragments inside one
 * activity: first the list, then a detail screen, then the confirm screen, then the success
 * screen. shown waits for each fragment by name. The group and myGroupOrder helpers read rows
 * directly from the server's groupbuys and groupbuy_orders tables. Several tests edit those rows
 * before the menu opens, so the change is already in place on the first load.
 */
package com.solmeza.shgj.takeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bellebex.ultimatefram.view.FlexibleBar;
import com.solmeza.shgj.Paid;
import com.solmeza.shgj.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Group purchase: the not-open and open lists, sign-up and cancel, the countdown, confirm and pay. */
public class GroupPurchaseTest extends ShopMenuTestBase {

    @Test
    public void notOpenGroupSignUpAndCancel() throws Exception {
        final Activity a = openMenu("团购");
        final View list = shown(a, "GroupPurchaseFrag").getView();
        // Waiting for both the title and the sign-up count ensures the row is fully bound before
        // its price range is checked.
        idleUntil(() -> texts(list).contains("东北五常稻花香") && texts(list).contains("1人已报名"));
        assertTrue(texts(list).contains("¥ 89.0~99.0"));
        click(findByText(list, "东北五常稻花香"));

        final View d = shown(a, "GroupPurchaseNotDetailsFrag").getView();
        idleUntil(() -> texts(d).contains("五常大米 10kg 团购"));
        assertTrue(texts(d).contains("已有1人报名"));
        final TextView signUp = (TextView) d.findViewById(R.id.tv_sign_up);
        assertEquals("我要报名", signUp.getText().toString());

        // Signing up raises register_number from 1 to 2 and adds user 1's order with status "1".
        // String.valueOf makes the check work whether the count is stored as a number or a string.
        signUp.performClick();
        idleUntil(() -> "取消报名".equals(signUp.getText().toString()));
        assertEquals("2", String.valueOf(group("1").get("register_number")));
        assertEquals("1", myGroupOrder("1").get("status"));

        // Cancelling reverses both changes: the count falls back to 1 and the order row is
        // removed, not just marked.
        signUp.performClick();
        idleUntil(() -> "我要报名".equals(signUp.getText().toString()));
        assertEquals("1", String.valueOf(group("1").get("register_number")));
        assertTrue(myGroupOrder("1") == null);

        signUp.performClick();
        idleUntil(() -> "取消报名".equals(signUp.getText().toString()));
        // The bar's left view goes back to the list, which must reload to show the count of 2 from
        // the third sign-up.
        find(d, FlexibleBar.class).getLeftView().performClick();
        shown(a, "GroupPurchaseFrag");
        idleUntil(() -> texts(list).contains("2人已报名"));
    }

    @Test
    public void groupOrderTotalIsTheUnitPriceTimesTheNumber() throws Exception {
        // Every group order is given an actual_price of 19.90 before the menu opens. The confirm
        // screen should therefore take its unit price from that field and not from the group's
        // listed price.
        for (Map<String, Object> o : server.table("groupbuy_orders")) o.put("actual_price", "19.90");
        final Activity a = openMenu("团购");
        final View list = shown(a, "GroupPurchaseFrag").getView();
        click(findByText(list, "已开团"));
        idleUntil(() -> texts(list).contains("公3.5两 母2.5两"));
        click(findByText(list, "公3.5两 母2.5两"));
        final View d = shown(a, "GroupPurchaseOpenDetailsFrag").getView();
        idleUntil(() -> texts(d).contains("阳澄湖大闸蟹 8只装"));
        d.findViewById(R.id.tv_participate_now).performClick();
        final View c = shown(a, "GroupConfirmOrderFrag").getView();
        // Two taps on plus raise the number from 1 to 3, and 3 × 19.90 = 59.70, which is shown as
        // "¥ 59.7".
        c.findViewById(R.id.tv_ic_plus).performClick();
        c.findViewById(R.id.tv_ic_plus).performClick();
        assertEquals("¥ 59.7", ((TextView) c.findViewById(R.id.tv_settlement)).getText().toString());
    }

    @Test
    @Config(shadows = Paid.Alipay.class)
    public void openGroupCountsDownThenConfirmsAndPays() throws Exception {
        final Activity a = openMenu("团购");
        final View list = shown(a, "GroupPurchaseFrag").getView();
        click(findByText(list, "已开团"));
        idleUntil(() -> texts(list).contains("公3.5两 母2.5两"));
        assertTrue(texts(list).contains("已售25"));
        click(findByText(list, "公3.5两 母2.5两"));

        final View d = shown(a, "GroupPurchaseOpenDetailsFrag").getView();
        idleUntil(() -> texts(d).contains("阳澄湖大闸蟹 8只装"));
        assertTrue(texts(d).contains("¥ 268.00"));
        assertTrue(texts(d).contains("已有25人参团"));
        final TextView participate = (TextView) d.findViewById(R.id.tv_participate_now);
        assertEquals("已参团", participate.getText().toString());
        final TextView time = (TextView) d.findViewById(R.id.tv_time);
        // The countdown is shown only once its text ends in 秒. The test then waits for the text to
        // change, which proves the timer keeps ticking.
        idleUntil(() -> time.getText().toString().endsWith("秒"));
        final String before = time.getText().toString();
        idleUntil(() -> !before.equals(time.getText().toString()));

        participate.performClick();
        final View c = shown(a, "GroupConfirmOrderFrag").getView();
        // Opening the confirm screen asks the server for pay info. The ended-group test checks
        // that this request is never made.
        assertTrue(server.requested.contains("/user/groupbuyorder/makePayInfo"));
        assertTrue(texts(c).contains("阳澄湖大闸蟹 8只装"));
        // At a quantity of 1 the minus button is hidden, not disabled, so the quantity cannot drop
        // below one.
        assertEquals(View.INVISIBLE, c.findViewById(R.id.tv_ic_minus).getVisibility());
        c.findViewById(R.id.tv_ic_plus).performClick();
        assertEquals("2", ((TextView) c.findViewById(R.id.tv_num)).getText().toString());
        // Two units at 268 make 536.0, and one tap on minus brings it back to 268.0.
        assertEquals("¥ 536.0", ((TextView) c.findViewById(R.id.tv_settlement)).getText().toString());
        c.findViewById(R.id.tv_ic_minus).performClick();
        assertEquals("¥ 268.0", ((TextView) c.findViewById(R.id.tv_settlement)).getText().toString());

        // The seed gives user 1 a wallet balance of 200.00, which is below 268. Paying from the
        // wallet therefore shows the 余额不足 dialog and leaves the balance unchanged.
        c.findViewById(R.id.lin_wallet).performClick();
        c.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "余额不足") != null);
        assertEquals("200.00", server.table("users").get(0).get("balance"));
        ShadowDialog.getLatestDialog().dismiss();

        // With the Paid.Alipay shadow from @Config, Alipay payment completes and reaches
        // BuySuccessFrag. The order for group 2 records ALIPAY and buy_number "1", because minus
        // brought the count back to one.
        c.findViewById(R.id.lin_alipay).performClick();
        c.findViewById(R.id.tv_confirm).performClick();
        View done = shown(a, "BuySuccessFrag").getView();
        assertTrue(texts(done).contains(a.getString(R.string.text_look_for_order)));
        Map<String, Object> order = myGroupOrder("2");
        assertEquals("ALIPAY", order.get("pay_type"));
        assertEquals("1", order.get("buy_number"));
    }

    @Test
    public void endedGroupCannotBeJoinedButShowsItsDetails() throws Exception {
        // end_time is in seconds, so this sets it to one minute in the past, before the list
        // loads.
        group("2").put("end_time", new Date().getTime() / 1000 - 60);
        final Activity a = openMenu("团购");
        final View list = shown(a, "GroupPurchaseFrag").getView();
        click(findByText(list, "已开团"));
        idleUntil(() -> findByText(list, "公3.5两 母2.5两") != null);
        click(findByText(list, "公3.5两 母2.5两"));
        final View d = shown(a, "GroupPurchaseOpenDetailsFrag").getView();
        idleUntil(() -> texts(d).contains("团购已结束"));
        // An ended group hides both the join button and the end-time line. The pay-info request is
        // never made because the confirm screen cannot be reached.
        assertEquals(View.GONE, d.findViewById(R.id.tv_participate_now).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_end_time).getVisibility());
        assertFalse(server.requested.contains("/user/groupbuyorder/makePayInfo"));

        // This tap opens UserAgreementFrag. Its WebView is loaded with HTML data, not a URL, so
        // the notice text is read from Robolectric's last-loaded data.
        d.findViewById(R.id.tv_temp2).performClick();
        final WebView web = find(shown(a, "UserAgreementFrag").getView(), WebView.class);
        idleUntil(() -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("团购须知：已成团，请在截止前付款。"));
    }

    /**
     * Returns the groupbuys row with this id as a string, or null if there is none. The returned
     * row is the server's own map, so changes to it reach later responses.
     */
    Map<String, Object> group(String id) {
        for (Map<String, Object> g : server.table("groupbuys")) if (id.equals(g.get("id"))) return g;
        return null;
    }

    /**
     * Returns the groupbuy_orders row that user "1" holds for this group, or null. The test uses
     * the null case to prove that cancelling deletes the row.
     */
    Map<String, Object> myGroupOrder(String groupId) {
        List<Map<String, Object>> orders = server.table("groupbuy_orders");
        for (Map<String, Object> o : orders) if (groupId.equals(o.get("group_id")) && "1".equals(o.get("userid"))) return o;
        return null;
    }
}
