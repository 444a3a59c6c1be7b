/*
 * Works through my addresses from my profile: list, add, view, change and swipe-delete, with each
 * step checked against the test server's addresses table. The pick-mode test starts a shop page
 * straight on a points order's confirm page with an address in its JSON. It opens the address list
 * from there, picks another address, and checks that the confirm page shows it and that no address
 * update is sent.
 */
package com.solmeza.shgj.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.MyDataFrag;
import com.solmeza.shgj.personal_center.address.AddAddressFrag;
import com.solmeza.shgj.personal_center.address.ModifyAddressFrag;
import com.solmeza.shgj.personal_center.address.MyAddressDetailFrag;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;
import com.solmeza.shgj.shopping.ConfirmIntegralOrderFrag;
import com.solmeza.shgj.shopping.ShopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** My addresses, from my profile; and pick mode from an order that needs one. */
public class AddressTest extends PersonalBase {

    /**
     * Finds an address row by its id string, or null once it has been deleted.
     */
    Map<String, Object> address(String id) {
        for (Map<String, Object> r : server.table("addresses")) if (id.equals(r.get("id"))) return r;
        return null;
    }

    @Test
    public void listAddViewChangeAndDelete() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_my_data);
        click(shown(host, MyDataFrag.class), R.id.lin_shipping_address);
        MyAddressFrag list = shown(host, MyAddressFrag.class);
        showsText(list, "阳光花园-5号楼2单元301");
        showsText(list, "张母");

        findByText(list.getView(), "新增收货地址").performClick();
        AddAddressFrag add = shown(host, AddAddressFrag.class);
        showsText(add, "阳光花园");
        // Saving an empty form is refused with a toast.
        tapBar(add, true);
        toastSays("请完善信息");
        type(add, R.id.et_name, "李雷");
        type(add, R.id.et_phone_num, "13912345678");
        type(add, R.id.et_detail_address, "8号楼101");
        tapBar(add, true);
        MyAddressFrag list2 = shown(host, MyAddressFrag.class);
        // The list shows the community and the typed detail joined by "-": "阳光花园" and "8号楼101"
        // give "阳光花园-8号楼101".
        showsText(list2, "阳光花园-8号楼101");
        // The new address is the table's last row and belongs to user "1".
        Map<String, Object> added = server.table("addresses").get(server.table("addresses").size() - 1);
        assertEquals("李雷", added.get("consigneename"));
        assertEquals("13912345678", added.get("phone"));
        assertEquals("1", added.get("userid"));

        clickRow(list2.getView(), "阳光花园-1号楼101");
        MyAddressDetailFrag detail = shown(host, MyAddressDetailFrag.class);
        // The detail page fills in after it opens, and its fields cannot be edited.
        idleUntil(() -> "张母".equals(((android.widget.TextView) detail.getView().findViewById(R.id.et_name)).getText().toString()));
        assertFalse(detail.getView().findViewById(R.id.et_name).isEnabled());
        tapBar(detail, true);
        ModifyAddressFrag modify = shown(host, ModifyAddressFrag.class);
        idleUntil(() -> text(modify, R.id.et_detail_address).equals("阳光花园-1号楼101"));
        // Clearing the phone makes saving fail with the same toast; a full phone is saved to row 3
        // and shown on the detail page.
        type(modify, R.id.et_phone_num, "");
        tapBar(modify, true);
        toastSays("请完善信息");
        type(modify, R.id.et_phone_num, "13700000000");
        tapBar(modify, true);
        MyAddressDetailFrag again = shown(host, MyAddressDetailFrag.class);
        idleUntil(() -> text(again, R.id.et_phone_num).equals("13700000000"));
        assertEquals("13700000000", address("3").get("phone"));

        // The left bar button goes back to the list, which shows the changed phone.
        tapBar(again, false);
        MyAddressFrag list3 = shown(host, MyAddressFrag.class);
        showsText(list3, "13700000000");
        // A swipe-and-menu delete removes row 3 and its list entry, while the other addresses
        // stay.
        swipeAndTapMenu(list3.getView(), "阳光花园-1号楼101");
        idleUntil(() -> address("3") == null && findByText(list3.getView(), "阳光花园-1号楼101") == null);
        showsText(list3, "阳光花园-5号楼2单元301");
    }

    @Test
    public void pickModeGivesTheChosenAddressBack() throws Exception {
        openMe();
        // The extras make ShopActivity open ConfirmIntegralOrderFrag directly, with s_result
        // carrying the order's current address and goods as JSON.
        Intent order = new Intent(main, ShopActivity.class)
                .putExtra("what_ultimate_key", "key_ultimate_frag_jump")
                .putExtra("ultimate_jump_class", ConfirmIntegralOrderFrag.class)
                .putExtra("s_result", "{\"address\":{\"id\":\"1\",\"address\":\"阳光花园-5号楼2单元301\",\"phone\":\"13800000000\",\"consigneename\":\"张伟\"},"
                        + "\"goods_info\":{\"id\":\"2\",\"num\":\"1\",\"integral\":\"200\",\"title\":\"洗衣液 2kg\"}}");
        Activity host = Robolectric.buildActivity(ShopActivity.class, order).setup().get();
        ConfirmIntegralOrderFrag confirm = shown(host, ConfirmIntegralOrderFrag.class);
        // Tapping the address area opens the address list from the order page.
        click(confirm, R.id.lin_address_group);
        MyAddressFrag list = shown(host, MyAddressFrag.class);
        // Picking a row returns to the confirm page, which then shows that address's phone,
        // address and consignee.
        clickRow(list.getView(), "阳光花园-1号楼101");
        ConfirmIntegralOrderFrag back = shown(host, ConfirmIntegralOrderFrag.class);
        idleUntil(() -> text(back, R.id.tv_phone_num).equals("13800000009"));
        assertTrue(text(back, R.id.tv_address).contains("阳光花园-1号楼101"));
        assertTrue(text(back, R.id.tv_consignee).contains("张母"));
        List<String> asked = server.requested;
        // Choosing an address for the order sends no address update request.
        assertFalse(asked.contains("/main/addrecenter/updateAddre"));
    }
}
