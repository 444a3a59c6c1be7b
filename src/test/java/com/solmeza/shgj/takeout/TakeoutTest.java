/*
 * Covers the takeout and supermarket menu screens against the takeout seed: list sorting and
 * filters, one takeout shop's goods, cart and popups, and the confirm-order screen with each
 * payment path. Shared helpers carry each test to its starting screen. shopScreen opens 老王家常菜 from
 * the takeout list, and confirmScreen builds a fixed cart on top of that and presses 选好了. Other
 * helpers read state the layout does not expose directly: the cart bar is a separate window found
 * through the window manager's shadow, and popups are read from the application's latest popup
 * window. Several tests change seed rows before the menu opens, so the first load already sees the
 * change.
 */
package com.solmeza.shgj.takeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.view.TabBar;
import com.bellebex.ultimatefram.view.textview.ToggleTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Takeout and supermarket shop lists, a takeout shop, and confirming a takeout order. */
public class TakeoutTest extends ShopMenuTestBase {

    @Test
    public void takeoutListSortsAndFilters() throws Exception {
        final Activity a = openMenu("外卖");
        final View root = shown(a, "TakeoutFrag").getView();
        // Waiting for both shop names ensures the list has fully loaded before its order and
        // promotion texts are checked.
        idleUntil(() -> texts(root).contains("老王家常菜") && texts(root).contains("洁净干洗店"));
        assertTrue(server.requested.contains("/shop/TakeOut/index"));
        assertTrue(texts(root).contains("起送价 ¥20"));
        assertTrue(texts(root).contains("配送费 ¥4"));
        // Promotion texts carry a leading part ahead of the rules, so they are matched by their
        // ending.
        assertTrue(hasTextEnding(root, "满50减10;满100减25"));
        assertTrue(hasTextEnding(root, "满30免配送费"));
        assertTrue(texts(root).indexOf("老王家常菜") < texts(root).indexOf("洁净干洗店"));

        // Header tab 0 sorts the list. Choosing 起送价最低 must put 洁净干洗店 ahead of 老王家常菜, the reverse
        // of the default order.
        pick(root, 0, "起送价最低");
        idleUntil(() -> texts(root).contains("起送价最低 ▼")
                && texts(root).indexOf("洁净干洗店") < texts(root).indexOf("老王家常菜"));

        // Header tab 1 filters the list. 满减优惠 keeps 老王家常菜 and drops 洁净干洗店.
        pick(root, 1, "满减优惠");
        idleUntil(() -> texts(root).contains("满减优惠 ▼") && !texts(root).contains("洁净干洗店"));
        assertTrue(texts(root).contains("老王家常菜"));

        // Choosing 满送活动 leaves the list empty, and the screen shows its 暂无外卖店铺 placeholder
        // instead.
        pick(root, 1, "满送活动");
        idleUntil(() -> texts(root).contains("暂无外卖店铺") && !texts(root).contains("老王家常菜"));
    }

    @Test
    public void supermarketListsMarketShops() throws Exception {
        final Activity a = openMenu("生活超市");
        final View root = shown(a, "LifeSupermarketFrag").getView();
        idleUntil(() -> texts(root).contains("惠民便利超市"));
        // The supermarket list is loaded from its own endpoint, so takeout-only shops such as
        // 老王家常菜 are absent from it.
        assertTrue(server.requested.contains("/shop/Market/index"));
        assertFalse(texts(root).contains("老王家常菜"));
        assertTrue(texts(root).contains("起送价 ¥0"));

        pick(root, 1, "满减优惠");
        idleUntil(() -> texts(root).contains("暂无生活超市店铺") && !texts(root).contains("惠民便利超市"));
    }

    @Test
    public void takeoutShopGoodsCartPopupsReviewsDetails() throws Exception {
        final Activity a = openMenu("外卖");
        final View root = shopScreen(a);
        assertTrue(texts(root).contains("老王家常菜"));
        // The cart bar is looked up once here and then reused. Its count and visibility are read
        // from this same window throughout the test.
        final View cart = cartWindow(a);
        final TextView chosen = (TextView) root.findViewById(R.id.tv_chosen);
        assertTrue(texts(root).contains("购物车是空的"));
        // With an empty cart, the 选好了 button is disabled.
        assertFalse(chosen.isEnabled());

        click(findByText(root, "主食"));
        idleUntil(() -> texts(root).contains("扬州炒饭") && !texts(root).contains("宫保鸡丁"));
        View rice = findByText(root, "扬州炒饭");
        inRow(rice, R.id.tv_ic_plus).performClick();
        assertEquals("1", ((TextView) inRow(rice, R.id.tv_count)).getText().toString());
        assertEquals("1", ((TextView) cart.findViewById(R.id.tv_current_count)).getText().toString());
        // Taken together, the assertions imply a minimum order of 20 and a rice price of 15. One
        // rice therefore falls 5.00 short of the minimum, and two rice reach it, enabling 选好了.
        assertEquals("还差¥5.00起送", chosen.getText().toString());
        assertFalse(chosen.isEnabled());
        inRow(rice, R.id.tv_ic_plus).performClick();
        assertEquals("选好了", chosen.getText().toString());
        assertTrue(chosen.isEnabled());
        // This goods has a buy limit of 2, so a third tap only shows the limit toast and the row
        // count stays at 2.
        inRow(rice, R.id.tv_ic_plus).performClick();
        idleUntil(() -> "已达到最大购买量".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", ((TextView) inRow(rice, R.id.tv_count)).getText().toString());
        inRow(rice, R.id.tv_ic_minus).performClick();
        assertEquals("1", ((TextView) cart.findViewById(R.id.tv_current_count)).getText().toString());

        click(findByText(root, "热菜"));
        idleUntil(() -> texts(root).contains("宫保鸡丁"));
        View chicken = findByText(root, "宫保鸡丁");
        // Goods with specifications hide their plus button. They can only be added through the
        // spec popup opened by tv_specifications.
        assertEquals(View.GONE, inRow(chicken, R.id.tv_ic_plus).getVisibility());
        inRow(chicken, R.id.tv_specifications).performClick();
        PopupWindow goods = latestPopup();
        View goodsView = goods.getContentView();
        idleUntil(() -> goods.isShowing() && texts(goodsView).contains("特辣"));
        assertTrue(texts(goodsView).contains("¥ 28.00"));
        ((RadioButton) findByText(goodsView, "特辣")).setChecked(true);
        goodsView.findViewById(R.id.iv_plus).performClick();
        assertEquals("1", ((TextView) goodsView.findViewById(R.id.tv_num)).getText().toString());
        goodsView.findViewById(R.id.iv_back).performClick();
        assertFalse(goods.isShowing());
        assertEquals("2", ((TextView) cart.findViewById(R.id.tv_current_count)).getText().toString());
        // The cart now holds one rice after the earlier minus, plus one chicken at 28.00, and 15 +
        // 28 makes the 43.00 total.
        assertTrue(texts(root).contains("共¥43.00"));

        // Tapping the cart bar opens the cart list popup. Its rows show the chosen spec, and the
        // total in a row grows to 56.00 for two chickens at 28.
        cart.performClick();
        PopupWindow list = latestPopup();
        final View listView = list.getContentView();
        idleUntil(() -> list.isShowing() && texts(listView).contains("宫保鸡丁"));
        assertTrue(texts(listView).contains("特辣"));
        assertTrue(texts(listView).contains("扬州炒饭"));
        inRow(findByText(listView, "宫保鸡丁"), R.id.tv_ic_plus).performClick();
        idleUntil(() -> texts(listView).contains("¥ 56.00"));
        assertEquals("3", ((TextView) cart.findViewById(R.id.tv_current_count)).getText().toString());
        // Clearing the cart closes the popup, brings back the empty-cart text and hides the count
        // badge.
        listView.findViewById(R.id.tv_clean).performClick();
        assertFalse(list.isShowing());
        assertTrue(texts(root).contains("购物车是空的"));
        assertEquals(View.GONE, cart.findViewById(R.id.tv_current_count).getVisibility());

        // While the shop-info popup is showing, the cart window is hidden. Tapping the popup's
        // content closes it, and the cart window reappears.
        root.findViewById(R.id.rl_shop_info).performClick();
        PopupWindow info = latestPopup();
        View infoView = info.getContentView();
        assertTrue(info.isShowing());
        assertEquals(View.GONE, cart.getVisibility());
        assertTrue(texts(infoView).contains("午餐高峰请提前下单。"));
        assertTrue(hasTextEnding(infoView, "满50减10;满100减25  (在线支付专享)"));
        assertTrue(hasTextEnding(infoView, "满30免配送费"));
        infoView.performClick();
        assertFalse(info.isShowing());
        assertEquals(View.VISIBLE, cart.getVisibility());

        click(findByText(root, "评论"));
        // Both waits check the pager's current page as well as the text. This proves that tapping
        // the tab switched pages, and not just that the text exists on another page.
        idleUntil(() -> findPager(root).getCurrentItem() == 1 && texts(root).contains("味道正宗，分量足"));
        assertTrue(server.requested.contains("/shop/ShopComment/index"));
        click(findByText(root, "商家"));
        idleUntil(() -> findPager(root).getCurrentItem() == 2 && texts(root).contains("翠湖路88号"));
        assertTrue(texts(root).contains("商家电话：0351-6688002"));
        assertTrue(texts(root).contains("10:00~21:30"));
    }

    @Test
    public void takeoutGoodsWithoutABuyLimitStopAtTheStock() throws Exception {
        // Goods 6 gets a max_buy of "0" and an inventory of 1. A max_buy of 0 imposes no buy
        // limit, so the second tap is stopped by stock, with the stock toast instead of the limit
        // toast.
        for (Map<String, Object> g : server.table("goods")) if ("6".equals(g.get("id"))) { g.put("max_buy", "0"); g.put("inventory", "1"); }
        final Activity a = openMenu("外卖");
        final View root = shopScreen(a);
        click(findByText(root, "主食"));
        idleUntil(() -> texts(root).contains("白米饭"));
        View rice = findByText(root, "白米饭");
        inRow(rice, R.id.tv_ic_plus).performClick();
        inRow(rice, R.id.tv_ic_plus).performClick();
        idleUntil(() -> "已达到库存数量".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", ((TextView) inRow(rice, R.id.tv_count)).getText().toString());
    }

    @Test
    public void closedShopTakesNoOrders() throws Exception {
        // The first shop row is switched to closed before the list loads. The shop screen then
        // hides the ordering bar, the spec and plus buttons, and the cart window.
        server.table("shops").get(0).put("is_open", "0");
        final Activity a = openMenu("外卖");
        final View root = shopScreen(a);
        idleUntil(() -> texts(root).contains("店铺休息中"));
        assertEquals(View.GONE, root.findViewById(R.id.lin_shopping).getVisibility());
        assertEquals(View.GONE, inRow(findByText(root, "宫保鸡丁"), R.id.tv_specifications).getVisibility());
        assertEquals(View.GONE, inRow(findByText(root, "宫保鸡丁"), R.id.tv_ic_plus).getVisibility());
        assertEquals(View.GONE, cartWindow(a).getVisibility());
    }

    @Test
    public void confirmTakeoutOrderCashOnDeliveryCompletes() throws Exception {
        final Activity a = openMenu("外卖");
        final View c = confirmScreen(a);
        // The confirm screen loads its goods asynchronously, so both cart items have to be waited
        // for before the totals are checked.
        idleUntil(() -> texts(c).containsAll(Arrays.asList("扬州炒饭", "白米饭")));
        assertTrue(texts(c).contains("阳光花园-5号楼2单元301"));
        assertTrue(texts(c).contains("总计 ¥32.00"));
        assertTrue(texts(c).contains("实付 ¥32.00"));
        assertTrue(texts(c).contains("优惠 ¥4.00"));
        assertEquals(View.GONE, cartWindow(a).getVisibility());

        c.findViewById(R.id.lin_delivery_time).performClick();
        View times = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The delivery-time dialog fills in its slots after opening. More than two texts means at
        // least one real slot follows the 立即送出 entry.
        idleUntil(() -> texts(times).size() > 2);
        assertEquals("立即送出", texts(times).get(0));
        String slot = texts(times).get(1);
        click(findByText(times, slot));
        assertEquals(slot, ((TextView) c.findViewById(R.id.tv_delivery_time)).getText().toString());

        c.findViewById(R.id.lin_receipt).performClick();
        View receipt = shown(a, "EditReceiptFrag").getView();
        find(receipt, EditText.class).setText("阳光物业有限公司");
        // The 确定 button is searched for in the whole activity window, not only in the receipt
        // fragment. After the tap, the confirm screen shows again with the entered invoice title.
        click(findByText(a.getWindow().getDecorView(), "确定"));
        shown(a, "ConfirmTakeoutOrderFrag");
        assertEquals("阳光物业有限公司", ((TextView) c.findViewById(R.id.tv_receipt)).getText().toString());

        c.findViewById(R.id.lin_address_group).performClick();
        final View addresses = shown(a, "MyAddressFrag").getView();
        idleUntil(() -> findByText(addresses, "阳光花园-8号楼1单元101") != null);
        // Picking an address in MyAddressFrag returns to the confirm screen with that address. The
        // order's address_id of "3" shows that it was stored as this choice.
        click(findByText(addresses, "阳光花园-8号楼1单元101"));
        shown(a, "ConfirmTakeoutOrderFrag");
        assertEquals("阳光花园-8号楼1单元101", ((TextView) c.findViewById(R.id.tv_address)).getText().toString());

        // Switching to cash on delivery through the dialog's positive button drops the discount to
        // 0.00, matching the shop info's (在线支付专享) note that the discount is for online payment
        // only.
        c.findViewById(R.id.lin_delivery).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(texts(c).contains("优惠 ¥0.00"));
        c.findViewById(R.id.tv_confirm).performClick();
        shown(a, "BuySuccessFrag");
        assertEquals(1, server.table("orders").size());
        Map<String, Object> order = server.table("orders").get(0);
        assertEquals("OUTLINEPAY", order.get("pay_type"));
        assertEquals("0", order.get("order_status"));
        assertEquals("takeout", order.get("order_type"));
        assertEquals("3", order.get("address_id"));
        assertEquals("阳光物业有限公司", order.get("invoice_info"));
        // delivery_time is stored in seconds, so it is multiplied by 1000 before being formatted
        // as HH:mm. The result must match the slot chosen in the dialog.
        assertEquals(slot, new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong((String) order.get("delivery_time")) * 1000)));
        // goods_list holds one map per cart line. Index 1 is the rice line, with its count of 2.
        Map<?, ?> goods = (Map<?, ?>) ((List<?>) order.get("goods_list")).get(1);
        assertEquals("扬州炒饭", goods.get("goods_name"));
        assertEquals("2", goods.get("goods_number"));
    }

    @Test
    public void takeoutOrderByAlipayThenWechatStaysUnpaid() throws Exception {
        final Activity a = openMenu("外卖");
        final View c = confirmScreen(a);
        idleUntil(() -> texts(c).contains("扬州炒饭"));
        // Alipay is the default payment. This test does not install the Paid.Alipay shadow, so the
        // payment ends with the cancel toast, while the order still stays on the server, unpaid.
        c.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> "用户中途取消支付操作".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.table("orders").size());
        Map<String, Object> order = server.table("orders").get(0);
        assertEquals("ALIPAY", order.get("pay_type"));
        assertEquals("0", order.get("order_status"));
        assertEquals("ConfirmTakeoutOrderFrag", shownFragment(a).getClass().getSimpleName());

        c.findViewById(R.id.lin_wechat).performClick();
        c.findViewById(R.id.tv_confirm).performClick();
        // The server updates the same order row in place, so the map held from before shows WXPAY
        // without a second row being created.
        idleUntil(() -> "WXPAY".equals(order.get("pay_type")));
        // The WeChat path starts WXPayEntryActivity. Under the test, that activity reports cancel
        // and finishes at once, and the order stays unpaid.
        Activity wx = startNext(a);
        assertEquals(WXPayEntryActivity.class, wx.getClass());
        assertEquals(a.getString(R.string.text_wx_pay_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
        assertEquals(1, server.table("orders").size());
        assertEquals("0", order.get("order_status"));
        // PayHelper.payHandle keeps a pending-payment key that ends with this order's id.
        assertEquals("20/1/" + order.get("order_id"), PayHelper.payHandle);

        // Switching to cash on delivery after both failed payments reuses the same order row and
        // changes its pay_type to OUTLINEPAY.
        c.findViewById(R.id.lin_delivery).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        c.findViewById(R.id.tv_confirm).performClick();
        shown(a, "BuySuccessFrag");
        assertEquals(1, server.table("orders").size());
        assertEquals("OUTLINEPAY", order.get("pay_type"));
    }

    @Test
    public void takeoutOrderWithoutAddressIsRefused() throws Exception {
        // User 4 has no saved address. The confirm screen shows the add-address prompt and hides
        // the points row, and confirming is stopped in the app with a toast before any addOrder
        // request is sent.
        final Activity a = openMenu("外卖", "4", "13900000003");
        final View c = confirmScreen(a);
        idleUntil(() -> texts(c).contains("扬州炒饭"));
        assertTrue(texts(c).contains(a.getString(R.string.text_not_have_address_please_add)));
        assertEquals(View.GONE, c.findViewById(R.id.lin_integral).getVisibility());
        c.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> a.getString(R.string.text_not_have_address_please_add).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.requested.contains("/shop/commonorder/addOrder"));
        assertTrue(server.table("orders").isEmpty());
    }

    /**
     * From the takeout list: 老王家常菜 (open from now for two hours, so that delivery times can be
     * picked), two 扬州炒饭 and a 白米饭, "选好了"; the confirm screen's view.
     */
    View confirmScreen(Activity a) throws Exception {
        // The shop's hours are rewritten as HH:mm in local time, from now until two hours from
        // now. This is done before shopScreen loads the shop.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        Map<String, Object> shop = server.table("shops").get(0);
        shop.put("open_time", hours.format(new Date()));
        shop.put("close_time", hours.format(new Date(System.currentTimeMillis() + 2 * 3600_000)));
        final View root = shopScreen(a);
        click(findByText(root, "主食"));
        idleUntil(() -> texts(root).contains("扬州炒饭"));
        View rice = findByText(root, "扬州炒饭");
        inRow(rice, R.id.tv_ic_plus).performClick();
        inRow(rice, R.id.tv_ic_plus).performClick();
        inRow(findByText(root, "白米饭"), R.id.tv_ic_plus).performClick();
        root.findViewById(R.id.tv_chosen).performClick();
        return shown(a, "ConfirmTakeoutOrderFrag").getView();
    }

    /** From the takeout list, 老王家常菜's shop screen once its goods are shown. */
    static View shopScreen(Activity a) throws Exception {
        // The static helpers below take the activity or a view, so both TakeoutTest and other
        // tests in this package can call them.
        final View list = shown(a, "TakeoutFrag").getView();
        idleUntil(() -> findByText(list, "老王家常菜") != null);
        click(findByText(list, "老王家常菜"));
        final View root = shown(a, "TakeoutShopFrag").getView();
        // 宫保鸡丁 appears only once the goods list has loaded, so callers can look up rows as soon as
        // this returns.
        idleUntil(() -> texts(root).contains("宫保鸡丁"));
        return root;
    }

    /** Opens the header tab and picks the entry with this label from its drop-down. */
    static void pick(View root, int tab, String label) {
        TabBar bar = find(root, TabBar.class);
        // Only ToggleTextView children count as header tabs. n is raised on each one, so a tab of
        // 1 clicks the second toggle, whatever other children sit between them.
        int n = -1;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ToggleTextView && ++n == tab) bar.getChildAt(i).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ListView column = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < column.getAdapter().getCount(); i++)
            if (label.equals(((Map<?, ?>) column.getAdapter().getItem(i)).get("text"))) {
                // Choosing an entry must also close the drop-down. If no entry's text key matches
                // the label, the loop falls through to the error.
                column.performItemClick(null, i, i);
                assertFalse(popup.isShowing());
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    /** The view with this id in the same row as the given view. */
    static View inRow(View v, int id) {
        // Climbs from the given view until an ancestor contains the id. The caller has to pass a
        // view whose row holds that id.
        View p = v;
        while (p.findViewById(id) == null) p = (View) p.getParent();
        return p.findViewById(id);
    }

    /** The takeout shop's floating cart bar, a window of its own. */
    static View cartWindow(Activity a) {
        // The cart bar is added straight to the window manager and not to the activity's layout.
        // It is therefore found among the window manager's views, by the count badge it contains.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View v : wm.getViews()) if (v.findViewById(R.id.tv_current_count) != null) return v;
        throw new AssertionError("no cart window");
    }

    static PopupWindow latestPopup() {
        // Robolectric's application shadow keeps the most recently created popup. This is what
        // pick and the cart and info checks read right after their taps.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static boolean hasTextEnding(View root, String end) {
        // Returns true as soon as one shown text ends with the given text. For an empty view it
        // returns false.
        for (String t : texts(root)) if (t.endsWith(end)) return true;
        return false;
    }
}
