/*
 * Lists government-affairs appointments by reusing HousekeepingOrderFrag with a different
 * endpoint, cancel type 4 and the address row hidden.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class GovernmentOrderFrag extends HousekeepingOrderFrag {

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/Government/myAppoint", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    protected void cancelOrder(Map<String, Object> map, ItemViewHolder h) {
        // Type 4 selects the government reasons and the Government cancelAppoint endpoint in
        // CancelOrderFrag; the id is passed as a String.
        startFragmentForResult(new CancelOrderFrag().setArgument(new String[]{"i_cancel_type", "s_order_id", "i_order_position"},
                new Object[]{4, map.get("appointid").toString(), h.getLayoutPosition()}), 16);
    }

    @Override
    public void convertItem(Object itemData, ItemViewHolder h, int position) {
        // The address icon and the address are hidden before the shared binding runs.
        h.setVisibilityById(R.id.tv_ic_address, View.GONE); // 地址icon
        h.setVisibilityById(R.id.tv_address, View.GONE); // 服务地点
        // All other binding, including the cancel and rating hooks, comes from the inherited
        // convertItem.
        super.convertItem(itemData, h, position);
    }

}
