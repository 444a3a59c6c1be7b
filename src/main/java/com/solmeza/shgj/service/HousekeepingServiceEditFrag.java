/*
 * Appointment form for one housekeeping category, built on PropertyServiceFrag's form: chosen
 * time, address, message, contact and image picker. initEvent reads the category id and name from
 * the arguments and hides the property group. On submit, the checks run in order (time chosen,
 * address present, time not in the past), and the first failure shows a message and stops.
 * Otherwise the form and images are posted with request code 1, and that reply opens
 * CheckoutSuccessFrag.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class HousekeepingServiceEditFrag extends PropertyServiceFrag {
    /**
     * Category id and display name from the arguments; the submit request needs s_cateid.
     */
    private Map<String, Object> map;


    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        map = getArgument(new String[]{"s_cateid", "s_cate_name"});
        setFlexTitle(map.get("s_cate_name").toString());
        setViewVisible(new int[]{R.id.lin_proper_group}, new int[]{View.GONE});
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] requestParams) {
        // The appointment reply, code 1, replaces this page with the success page, carrying the
        // visit time, message, category name and appointment id; the rest (the default address)
        // is handled as in the parent.
        if (requestCode == 1) {
            Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{"category", "visit_time", "message","appointid"});
            // category is a nested JSON object, and only its cate_name is passed on.
            Map<String, Object> category = JsonUtils.parseMapWithKeys(map.get("category"), new String[]{"cate_name"});
            replaceFragment(new CheckoutSuccessFrag()
                    .setArgument(
                            new String[]{"s_visit_time", "s_message", "s_cate_name","s_appointid"},
                            new Object[]{map.get("visit_time"), map.get("message"), category.get("cate_name"),map.get("appointid")})
                    , true);
        } else {
            super.onConnComplete(result, requestCode, requestParams);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_submit_order) {
            // The order matters: an empty time is reported before a missing address, and the
            // past-time check runs last.
            if (TextUtils.isEmpty(tvChooseTime.getText().toString())) {
                sendMessage(null, getString(R.string.text_please_select_time), null, 94208);
            } else if (TextUtils.isEmpty(tvAddress.getText().toString())) {
                sendMessage(null, getString(R.string.text_not_have_address_please_add), null, 94208);
            } else if (time < System.currentTimeMillis()) {
                sendMessage(null, "预约时间应大于当前时间", null, 94208);
            } else {
                // The last item is not uploaded: 3 items upload items 0 and 1 under
                // the shared key "file[]". A single item sends no files.
                String[] key = new String[mUploadImageAdapter.getItems().size() - 1];
                BitmapMap.BitmapEntry[] bitmapEntries = new BitmapMap.BitmapEntry[mUploadImageAdapter.getItems().size() - 1];
                for (int i = 0; i < key.length; i++) {
                    bitmapEntries[i] = new BitmapMap.BitmapEntry(mUploadImageAdapter.getItem(i).toString(), 200);
                }
                for (int i = 0; i < key.length; i++) {
                    key[i] = "file[]";
                }
                // visit_time is sent as seconds, parsed back from the displayed "yyyy-MM-dd HH:mm"
                // text, so it is only accurate to the minute.
                openUrl(Globals.Session.sessionId
                        + "/service/housekeep/appoint",
                        new ParamMap(
                                new String[]{"sess_id", "cateid", "contact_name", "mobile",
                                        "address", "message", "visit_time"},
                                new String[]{getSessId(),
                                        map.get("s_cateid").toString(),
                                        consigneename,
                                        phone,
                                        tvAddress.getText().toString(),
                                        etIndividual.getText().toString(),
                                        String.valueOf(DateUtils2.parseDateToSeconds(tvChooseTime.getText().toString(), "yyyy-MM-dd HH:mm"))}
                        ),
                        new BitmapMap(key, bitmapEntries), 1);
            }
        } else {
            // Every other click, such as the time, address and image controls, is handled by
            // PropertyServiceFrag.
            super.onClick(view);
        }
    }


}
