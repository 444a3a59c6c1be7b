/*
 * Lists housekeeping appointments, built on PropertyOrderFrag. openUrl requests myAppoint, and
 * onConnComplete stops the refresh indicator and inserts one map per appointment with the listed
 * keys. The cancel and rating hooks each pass appointid on to their own screen.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class HousekeepingOrderFrag extends PropertyOrderFrag {

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/housekeep/myAppoint", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String data, int flag, Object[] extral) {
        onRefreshComplete();
        // GovernmentOrderFrag inherits this parsing, so its reply must use these same keys,
        // appointid in particular.
        insertAllData(JsonUtils.parseListWithKeys(data, "appointid", "cateid", "contact_name", "mobile", "message", "visit_time",
                "create_time", "del", "status", "address", "category", "is_evaluate", "info_imgs"), true);
    }

    /**
     * Type 1 selects the housekeeping reasons and the housekeep cancelAppoint endpoint; 16 is the
     * request code CancelOrderFrag sets its result under.
     */
    @Override
    protected void cancelOrder(Map<String, Object> map, ItemViewHolder h) {
        // 取消该订单
        startFragmentForResult(new CancelOrderFrag().setArgument(new String[]{"i_cancel_type", "s_order_id", "i_order_position"},
                new Object[]{1, map.get("appointid"), h.getLayoutPosition()}), 16);
    }

    /**
     * Rating uses request code 0 and sends s_type "house_keep" with the appointment id.
     */
    @Override
    protected void scoreOrder(Map<String, Object> map) {
        // 评分
        startFragmentForResult(new ServiceScoreFrag().setArgument(new String[]{"s_type", "s_order_id"}, new Object[]{"house_keep", map.get("appointid")}), 0);
    }

}
