/*
 * Lists the user's express pickup orders, built on PropertyOrderFrag. openUrl requests the
 * expressorder endpoint, and onConnComplete unwraps the orderInfo entry of the reply and inserts
 * one map per order. convertItem sets up each row from its status: "0" allows cancelling through
 * CancelOrderFrag with type 3, while "1", "2" and "4" show fixed labels. Any other status shows
 * the tracking number, a button that opens ExpressQueryFrag and a rating button that stays active
 * while is_evaluate is "0". scoreOrder opens ServiceScoreFrag with type "express".
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class ExpressUnderTakesOrderFrag extends PropertyOrderFrag {

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/express/expressorder", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_express_order_item;
    }

    @Override
    public void onConnComplete(String data, int flag, Object[] extral) {
        onRefreshComplete();
        // The order list sits under orderInfo, so the reply is parsed twice: first into a map for
        // that key, then into the list of orders.
        insertAllData(JsonUtils.parseListWithKeys(JsonUtils.parseMapWithKeys(data, "orderInfo").get("orderInfo"), "hairid", "orderNum", "consigneename", "address", "phone", "expressid",
                "create_time", "status", "express_name", "contact", "del", "status", "is_evaluate"), true);
    }

    @Override
    public void convertItem(Object itemData, final ItemViewHolder h, int position) {
        final Map<String, Object> map = (Map) itemData;
        h.setTextById(R.id.tv_express_company, getString(R.string.text_f_express_company, map.get("express_name")));
        // 物流公司
        h.setEnabledAt(R.id.tv_cancel_order, false);
        // This line and the disabling just above reset a reused row: only the status "0" branch
        // and the final branch enable the cancel button, and only the final branch shows tv_score.
        h.setVisibilityById(R.id.tv_score, View.GONE);
        if (map.get("status").equals("0")) {
            h.setTextById(R.id.tv_express_order_num, getString(R.string.text_f_logistics_num, getString(R.string.text_no_orders)));
            h.setEnabledAt(R.id.tv_cancel_order, true);
            h.setTextById(R.id.tv_cancel_order, getString(R.string.text_cancel_order));

            // The listener captures map and h and calls h.getLayoutPosition only when clicked, so
            // i_order_position is the row's position at that moment.
            h.findView(R.id.tv_cancel_order).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Type 3 makes CancelOrderFrag show the courier reasons and call expressCancel
                    // with hairid; 16 is the request code that screen sets its result under.
                    startFragmentForResult(new CancelOrderFrag().setArgument(new String[]{"i_cancel_type", "s_order_id", "i_order_position"},
                            new Object[]{3, map.get("hairid"), h.getLayoutPosition()}), 16);
                }
            });

        } else if (map.get("status").equals("1")) {
            h.setTextById(R.id.tv_express_order_num, getString(R.string.text_f_logistics_num, getString(R.string.text_in_order_to_generate)));
            h.setTextById(R.id.tv_cancel_order, getString(R.string.text_have_order));
        } else if (map.get("status").equals("2")) {
            h.setTextById(R.id.tv_express_order_num, getString(R.string.text_f_logistics_num, getString(R.string.text_there_no)));
            h.setTextById(R.id.tv_cancel_order, getString(R.string.text_refused_order));
        } else if (map.get("status").equals("4")) {
            h.setTextById(R.id.tv_express_order_num, getString(R.string.text_f_logistics_num, "无"));
            h.setTextById(R.id.tv_cancel_order, getString(R.string.text_refused_order));
            h.setVisibilityById(R.id.tv_score, View.GONE);
        } else {
            h.setVisibilityById(R.id.tv_score, View.VISIBLE);
            // Only "0" allows rating; any other value shows the rated label with the button
            // disabled.
            if (map.get("is_evaluate").equals("0")) {
                h.setTextById(R.id.tv_score, "去评分");
                h.setEnabledAt(R.id.tv_score, true);
                h.setOnClickListenerById(R.id.tv_score, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        scoreOrder(map);
                    }
                });
            } else {
                h.setTextById(R.id.tv_score, "已评分");
                h.setEnabledAt(R.id.tv_score, false);
            }
            h.setTextById(R.id.tv_express_order_num, getString(R.string.text_f_logistics_num, map.get("orderNum")));
            h.setEnabledAt(R.id.tv_cancel_order, true);
            h.setTextById(R.id.tv_cancel_order, getString(R.string.text_look_for_order));
            // 查物流
            h.findView(R.id.tv_cancel_order).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    replaceFragment(new ExpressQueryFrag().setArgument(new String[]{"s_express_name", "s_orderNum"},
                            new Object[]{map.get("express_name"), map.get("orderNum")}), true);
                }
            });
        }
        // The order time is shown for every status, with create_time used exactly as received.
        h.setTextById(R.id.tv_order_time, getString(R.string.text_f_order_time, map.get("create_time")));
    }

    @Override
    protected void scoreOrder(Map<String, Object> map) {
        // Uses request code 0, unlike the 16 used by the cancel flow, and identifies the order by
        // hairid.
        startFragmentForResult(new ServiceScoreFrag().setArgument(new String[]{"s_type", "s_order_id"}, new Object[]{"express", map.get("hairid")}), 0);
    }
}
