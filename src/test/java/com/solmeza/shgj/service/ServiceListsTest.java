/*
 * Covers the service tab's list screens: house rentals, second-hand goods, dry cleaning,
 * convenience phones, shop application and more services. Most tests open a tile, follow the list,
 * detail and publish pages, and read server tables to check what was stored. The edit tests start
 * a screen directly through jump, passing the arguments a caller would. They check that the form
 * fills from those arguments and updates the existing row.
 */
package com.solmeza.shgj.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.WebPageFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** The service tab's lists: houses, second-hand goods, dry cleaning, phones, shop application, more services. */
public class ServiceListsTest extends ServiceTabBase {

    /** A screen started in ServiceActivity through the frag-jump intent, with its caller's arguments. */
    private Activity jump(Class<?> screen, String[] keys, String[] values) {
        storeSession("1");
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ServiceActivity.class);
        // The cast selects the Serializable overload of putExtra, so the marker is stored as a
        // Serializable extra rather than a String one.
        i.putExtra("what_ultimate_key", (java.io.Serializable) "key_ultimate_frag_jump");
        i.putExtra("ultimate_jump_class", screen);
        // keys and values pair by index; if values is shorter than keys, this throws
        // ArrayIndexOutOfBoundsException.
        for (int k = 0; k < keys.length; k++) i.putExtra(keys[k], values[k]);
        // setup() drives the activity from creation through resume, so the target screen is up
        // when this returns.
        return Robolectric.buildActivity(ServiceActivity.class, i).setup().get();
    }

    @Test
    public void houseTabsListTheirOwnKindAndTheDetailCallsAndTexts() throws Exception {
        Activity a = openTile("房屋租售");
        View v = shown(a, HouseRentFrag.class).getView();
        // The first page lists rentals only; the sale listing appears after the pager moves to
        // page 2.
        idleUntil(() -> texts(v).contains("阳光花园精装两居室出租"));
        assertFalse(texts(v).contains("金桂苑三居室出售"));
        findPager(v).setCurrentItem(2);
        idleUntil(() -> texts(v).contains("金桂苑三居室出售"));
        assertTrue(texts(v).contains("158万"));
        tapText(v, "金桂苑三居室出售");

        HouseRentDetailFrag d = shown(a, HouseRentDetailFrag.class);
        // The detail page shows the sale fields, the contact and the contact's phone.
        assertTrue(texts(d.getView()).containsAll(asList("卖房", "售价:", "158万", "王女士", "13800000002", "10/26")));
        // The call and SMS buttons each start an intent for the same number.
        d.getView().findViewById(R.id.lin_call).performClick();
        assertEquals("tel:13800000002", shadowOf(a).getNextStartedActivity().getData().toString());
        d.getView().findViewById(R.id.lin_sms).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().endsWith("13800000002"));
        // Viewing the detail raises that listing's see_count on the server to 81.
        idleUntil(() -> "81".equals(String.valueOf(server.table("rentals").get(2).get("see_count"))));
    }

    @Test
    public void publishingARentalNeedsEveryFieldAndStoresItWithItsPhoto() throws Exception {
        Activity a = openTile("房屋租售");
        HouseRentFrag rent = shown(a, HouseRentFrag.class);
        tapText(rent.getView(), "发布");
        HouseApplyReleaseFrag f = shown(a, HouseApplyReleaseFrag.class);
        View v = f.getView();
        type(v, R.id.et_name, "翠湖小区次卧出租");
        type(v, R.id.et_area, "翠湖小区8号楼");
        type(v, R.id.et_room, "3");
        type(v, R.id.et_hall, "1");
        type(v, R.id.et_rest, "1");
        type(v, R.id.et_no_tier, "5");
        type(v, R.id.et_all_tier, "18");
        type(v, R.id.et_square, "15");
        type(v, R.id.et_money, "800");
        type(v, R.id.et_describe, "朝南，安静");
        type(v, R.id.et_nickname, "张先生");
        type(v, R.id.et_phone_num, "1380000000");
        v.findViewById(R.id.lin_decorate).performClick();
        pick(f, 2, "精装修");
        // A ten-digit phone keeps release disabled; eleven digits enable it.
        assertFalse(v.findViewById(R.id.tv_release).isEnabled());
        type(v, R.id.et_phone_num, "13800000000");
        assertTrue(v.findViewById(R.id.tv_release).isEnabled());
        albumPicked(f, photo("room.png"));
        v.findViewById(R.id.tv_release).performClick();

        // The new rental is row index 3 with type 1, the floor and total joined as 5/18, the
        // picked decoration and one photo.
        idleUntil(() -> server.table("rentals").size() == 4);
        Map<String, Object> row = server.table("rentals").get(3);
        assertEquals("1", row.get("type"));
        assertEquals("5/18", row.get("floors"));
        assertEquals("精装修", row.get("decoration"));
        assertEquals(1, ((List<?>) row.get("photo")).size());
        toastSays(a.getString(R.string.text_release_success));
    }

    @Test
    public void editingMyRentalFillsTheFormAndUpdatesIt() throws Exception {
        // These arguments put the form in edit mode for rental 2, so it fills from that row.
        Activity a = jump(HouseApplyReleaseFrag.class, new String[]{"s", "s_id", "s_issue_type"}, new String[]{"1", "2", "1"});
        HouseApplyReleaseFrag f = shown(a, HouseApplyReleaseFrag.class);
        View v = f.getView();
        idleUntil(() -> "翠湖小区主卧合租".equals(((TextView) v.findViewById(R.id.et_name)).getText().toString()));
        assertEquals("6", ((TextView) v.findViewById(R.id.et_all_tier)).getText().toString());
        android.widget.GridView photos = (android.widget.GridView) v.findViewById(R.id.gv);
        // Tapping a loaded photo opens the viewer with the HTTP load type, since the photo came
        // from the server.
        photos.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(com.bellebex.ultimatefram.util.ImageLoader.ImageSource.HTTP.ordinal(), viewer.getIntExtra("i_load_type", -1));
        type(v, R.id.et_money, "950");
        v.findViewById(R.id.tv_release).performClick();
        toastSays("编辑成功！");
        // The update lands on row index 1 with the new rent; floors stay 3/6, matching the filled
        // total of 6.
        Map<String, Object> row = server.table("rentals").get(1);
        assertEquals("950", row.get("rent"));
        assertEquals("3/6", row.get("floors"));
    }

    @Test
    public void secondHandListsBothKindsOpensADetailAndPublishesWithTwoPhotos() throws Exception {
        Activity a = openTile("二手市场");
        SecondHandFrag market = shown(a, SecondHandFrag.class);
        View v = market.getView();
        // Both listed kinds must appear: an item offered and a wanted post.
        idleUntil(() -> texts(v).containsAll(asList("九成新儿童自行车", "求购二手书桌")));
        tapText(v, "九成新儿童自行车");
        DetailsFrag d = shown(a, DetailsFrag.class);
        assertTrue(texts(d.getView()).containsAll(asList("150元", "阳光花园3号楼", "李娜", "13800000001")));
        a.onBackPressed();

        tapText(shown(a, SecondHandFrag.class).getView(), "发布信息");
        PostMessageFrag post = shown(a, PostMessageFrag.class);
        View p = post.getView();
        type(p, R.id.et_title, "八成新婴儿推车");
        type(p, R.id.et_describe, "用了半年");
        type(p, R.id.et_price, "200");
        type(p, R.id.et_nickname, "张伟");
        type(p, R.id.et_phone_num, "13800000000");
        type(p, R.id.et_area, "阳光花园5号楼");
        albumPicked(post, photo("cart1.png"));
        p.findViewById(R.id.tv_release).performClick();
        // A single photo is refused; a second pick makes two, and the post goes through.
        toastSays("请选择至少两张图片!");
        albumPicked(post, photo("cart2.png"));
        p.findViewById(R.id.tv_release).performClick();
        // The post becomes row index 2, holding type 1, the typed price and both photos.
        idleUntil(() -> server.table("secondhands").size() == 3);
        Map<String, Object> row = server.table("secondhands").get(2);
        assertEquals("1", row.get("type"));
        assertEquals("200", row.get("price"));
        assertEquals(2, ((List<?>) row.get("photo")).size());
    }

    @Test
    public void editingMyWantedPostUpdatesIt() throws Exception {
        // s_data is the JSON of the existing wanted post, as a caller would pass it, with an empty
        // photo list.
        String data = "{\"i_id\":\"2\",\"id\":\"2\",\"type\":\"2\",\"title\":\"求购二手书桌\",\"info\":\"求购一张实木书桌，成色好即可。\","
                + "\"low_price\":\"100\",\"price\":\"300\",\"name\":\"张伟\",\"sex\":\"1\",\"location\":\"阳光花园5号楼\",\"mobile\":\"13800000000\",\"photo\":[]}";
        Activity a = jump(PostMessageFrag.class, new String[]{"s_type", "s_data"}, new String[]{"2", data});
        PostMessageFrag post = shown(a, PostMessageFrag.class);
        View p = post.getView();
        // low_price from s_data fills et_money.
        assertEquals("100", ((TextView) p.findViewById(R.id.et_money)).getText().toString());
        type(p, R.id.et_price, "400");
        p.findViewById(R.id.tv_release).performClick();
        idleUntil(() -> "400".equals(server.table("secondhands").get(1).get("price")));
        // Only price changes; low_price keeps 100.
        assertEquals("100", server.table("secondhands").get(1).get("low_price"));
    }

    @Test
    public void dryCleaningOpensTheLaundryShopsGoods() throws Exception {
        Activity a = openTile("干洗");
        TakeoutShopFrag shop = shown(a, TakeoutShopFrag.class);
        idleUntil(() -> texts(shop.getView()).containsAll(asList("洁净干洗店", "羊绒大衣干洗")));
        // The shop's goods come from the laundry endpoint.
        assertTrue(server.requested.contains("/service/laundry/index"));
    }

    @Test
    public void conveniencePhonesAreGroupedAndATapDials() throws Exception {
        Activity a = openTile("便民电话");
        ConveniencePhoneFrag phones = shown(a, ConveniencePhoneFrag.class);
        idleUntil(() -> texts(phones.getView()).containsAll(asList("物业前台", "保安值班室", "燃气抢修", "供电服务")));
        tapText(phones.getView(), "燃气抢修");
        // Tapping a phone entry starts a dial intent with that entry's number.
        assertEquals("tel:0351-96777", shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void shopApplicationRefusesAWrongEmailAndSendsAGoodOne() throws Exception {
        Activity a = openTile("店铺申请");
        View v = shown(a, ApplyForFrag.class).getView();
        type(v, R.id.et_name, "张伟");
        type(v, R.id.et_phone_num, "13800000000");
        // An address with no domain suffix fails the email check, and shop_applies keeps its one
        // row.
        type(v, R.id.et_mailbox, "zhangwei@example");
        type(v, R.id.et_address, "阳光花园商业街9号");
        v.findViewById(R.id.tv_apply_for).performClick();
        toastSays("请输入有效的邮箱!");
        assertEquals(1, server.table("shop_applies").size());
        type(v, R.id.et_mailbox, "zhangwei@example.com");
        v.findViewById(R.id.tv_apply_for).performClick();
        // A full address sends the application, stored as row index 1.
        idleUntil(() -> server.table("shop_applies").size() == 2);
        assertEquals("阳光花园商业街9号", server.table("shop_applies").get(1).get("address"));
    }

    @Test
    public void moreServicesOpenTheirWebPages() throws Exception {
        Activity a = openTile("更多服务");
        ServiceMore more = shown(a, ServiceMore.class);
        tapText(more.getView(), "快递代收");
        WebPageFragment page = shown(a, WebPageFragment.class);
        idleUntil(() -> web(page.getView()) != null);
        // The page URL must end in the static express page, and that page's served content must
        // hold the pickup text.
        assertTrue(web(page.getView()).endsWith("/static/express.html"));
        assertTrue(served(web(page.getView())).contains("凭取件码领取"));
        assertTrue(texts(page.getView()).contains("快递代收"));
    }
}
