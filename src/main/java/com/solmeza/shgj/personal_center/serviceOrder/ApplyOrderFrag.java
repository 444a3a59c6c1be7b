/*
 * Shows the user's shop-opening applications as a pull-to-refresh list. A refresh calls openUrl,
 * which posts the session id to the shopApply endpoint. onConnComplete stops the refresh indicator
 * and inserts the parsed maps, and convertItem turns each one into a row with the creation time,
 * contact details and a viewed or not-viewed label. When the list is empty, a simple text view
 * shows a no-records message.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.os.Bundle;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * 申请开店 - 申请订单页
 */
public class ApplyOrderFrag extends BaseRecyclerFragment implements OnRefreshListener {

    /**
     * Assigned in initView after super.initView has built the recycler, so it stays null before
     * that point.
     */
    protected UltimateMaterialRecyclerView lv;

    @Override
    protected boolean getFlexibleVisibility() {
        // Reports false to the base class for the flexible bar; initFlexibleBar below is also left
        // empty.
        return false;
    }

    @Override
    public void initView() {
        super.initView();
        lv = getUltimateRecycler();
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_apply_order_item;
    }

    @Override
    protected void convertItem(Object itemData, ItemViewHolder h, int position) {
        Map<String, Object> map = (Map<String, Object>) itemData;

        // create_time is read as seconds, parsed with Long.valueOf and formatted as yyyy-MM-dd
        // HH:mm; a non-numeric value throws NumberFormatException.
        h.setTextById(R.id.tv_order_time, "创建时间:" + DateUtils2.formatSeconds(Long.valueOf(map.get("create_time").toString()), "yyyy-MM-dd HH:mm"));
        h.setTextById(R.id.tv_name, map.get("linkman"));
        h.setTextById(R.id.tv_mobile, map.get("mobile"));
        h.setTextById(R.id.tv_mailbox, map.get("mail"));
        h.setTextById(R.id.tv_mailbox, map.get("mail"));
        h.setTextById(R.id.tv_address, map.get("address"));

        // Status "1" shows as not viewed; every other value, including unexpected ones, shows as
        // viewed.
        if (map.get("status").equals("1")) {
            h.setTextById(R.id.tv_examine, "未查看");
        } else {
            h.setTextById(R.id.tv_examine, "已查看");
        }
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Registers this fragment, so a pull-to-refresh reaches onRefresh, which reloads through
        // openUrl.
        setOnRefreshListener(this);
        removeCurrentItemDecoration();
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无开店记录");
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void openUrl() {

        openUrl(Globals.Session.sessionId + "/user/serviceorder/shopApply",0, new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String data, int flag, Object... extral) {
        // The refresh indicator is stopped before the insert, so it also ends when the reply
        // parses to an empty list.
        onRefreshComplete();
        insertAllData(JsonUtils.parseListWithKeys(data, "id", "userid", "linkman", "mail", "mobile", "address", "create_time", "status", "zone_id","create_time"), true);    }

    @Override
    public void initFlexibleBar() {
    }

}
