/*
 * Lists point-redemption orders whose status is "2", using the list, adapter and refresh handling
 * it inherits from PropertyOrderFrag. openUrl builds the request from the session id, the path
 * segment passed in as argument "s_url", and a status filter. onConnComplete parses the reply into
 * maps with the listed keys and replaces the adapter contents. convertItem draws each map as a
 * row, and tapping a row opens IntegralOrderDetailFrag for that order's order_sn.
 */
package com.solmeza.shgj.personal_center.integralOrder;

import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.IntegralOrderDetailFrag;
import com.solmeza.shgj.personal_center.serviceOrder.PropertyOrderFrag;

import java.util.Map;

public class IntegralCompletedFrag extends PropertyOrderFrag {

    /**
     * Path segment under "/user", read from argument "s_url" on the first openUrl call and cached
     * after that; it is protected so IntegralSpendingFrag's openUrl shares the same cache.
     */
    protected String url;

    @Override
    public void onConnComplete(String data, int flag, Object... extral) {
        lv.getHeaderWrapper();
        // Each parsed item is a Map limited to these keys; convertItem and the click handler read
        // order_sn, title, number, total_integral and order_status from it.
        adapter.setItems(JsonUtils.parseListWithKeys(data, "userid", "id", "order_sn", "order_status", "integral_goods", "title", "number", "address_id", "total_integral", "cdkey", "add_time"), true);
    }

    @Override
    public void onRecycleItemClickListener(Object itemData, View v, int position, long id, int viewType) {
        Map<String, Object> map = (Map) itemData;
        // The detail screen gets the order number under "sn" and the fixed type "integral_buy"
        // under "s_type".
        replaceFragment(new IntegralOrderDetailFrag().setArgument(new String[]{"sn", "s_type"},
                new Object[]{map.get("order_sn"), "integral_buy"}), true);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_integral_order_item;
    }

    @Override
    public void convertItem(Object itemData, ItemViewHolder h, int position) {
        Map<String, Object> map = (Map) itemData;
        h.setTextById(R.id.tv_order_no, getString(R.string.text_f_order_no, map.get("order_sn")));
        h.setTextById(R.id.tv_goods_name, map.get("title"));
        h.setTextById(R.id.tv_num, "x" + map.get("number"));
        h.setTextById(R.id.tv_unit_price, map.get("total_integral") + getString(R.string.text_integral));
        // Status "1" hides the status label; for any other value the label keeps what the layout
        // gives it.
        if (map.get("order_status").equals("1")) {
            h.setVisibilityById(R.id.tv_order_status, View.GONE);
        }
    }

    @Override
    public void openUrl() {
        // The null check means the argument is read only once; later calls reuse the cached path.
        // The request asks for order_status "2", while IntegralSpendingFrag sends "1".
        if (url == null)
            url = getArgument("s_url").get("s_url").toString();
        openUrl(Globals.Session.sessionId + "/user" + url, new ParamMap(new String[]{"sess_id", "order_status"}, new String[]{getSessId(), "2"}), false);
    }

}
