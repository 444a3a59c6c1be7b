/*
 * Lists the user's fee bills of one fee category, reusing the list screen of PropertyFeeFrag and
 * changing only the title, request, parsing and row layout. The title comes from the "s_type"
 * argument and the category id from "s_id". openUrl requests the bills, onConnComplete turns the
 * "list" array into row maps, and convertItem draws each map. On an unpaid row the pay button
 * opens ConfirmPropertyOrderFrag for that bill, while tapping the row itself opens ParticularsFrag
 * for its order number.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class AfforestFrag extends PropertyFeeFrag {

    @Override
    public void initFlexibleBar() {
        super.initFlexibleBar();
        setFlexTitle(getArguments().getString("s_type"));
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Registers this fragment for row taps, which onRecycleItemClickListener handles.
        setOnItemClickListener(this);
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        // The parent builds the empty view first, so its text1 view exists by the time this line
        // runs.
        final TextView tvTitle = ((TextView) getEmptyView().findViewById(android.R.id.text1));
        tvTitle.setText("暂无账单");
    }

    @Override
    public void openUrl() {
        // The category sent as type_id is the "s_id" argument given when this screen was opened.
        openUrl(Globals.Session.sessionId + "/service/Customizefee/index",
                new ParamMap(new String[]{"sess_id", "type_id"},
                        new String[]{getSessId(), getArguments().getString("s_id")}),
                false);
    }

    @Override
    public void onConnComplete(String response, int type, Object[] args) {
        // Ends the pull-to-refresh state before parsing, so the indicator stops whatever the
        // response holds.
        onRefreshComplete();
        Map<String, Object> map = JsonUtils.parseMapWithKeys(response, new String[]{"total", "total", "list"});
        // Each bill becomes a map holding only the listed keys, which convertItem and the click
        // handlers read.
        insertAllData(JsonUtils.parseListWithKeys(map.get("list"), new String[]{"id", "user_id", "order_sn", "type_id", "type_name", "money", "status", "create_time"}), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder helper, int position) {
        final Map<String, Object> map = (Map<String, Object>) item;
        // Hides the parts of the shared row layout that a bill does not use.
        helper.setVisibilityById(R.id.tv_maturity, View.GONE);
        helper.setVisibilityById(R.id.lin_data, View.GONE);
        ViewHelper.setWidthAndHeight(helper.findView(R.id.tv_temp), 511, 93);
        ViewHelper.setWidthAndHeight(helper.findView(R.id.v_temp), 100, 93);
        helper.setTextById(R.id.tv_phone_num, "缴费类型;" + map.get("type_name"));
        helper.setTextById(R.id.tv_money, "支付:" + map.get("money"));
        // Only a status equal to the string "1" is drawn as paid; every other value falls to the
        // unpaid branch.
        if (map.get("status").equals("1")) {
            helper.setTextById(R.id.tv_address, "支付状态:支付成功");
            ViewHelper.setWidthAndHeight(helper.findView(R.id.tv_pay_fee), 217, 191);
            helper.setBackgroundResourceAt(R.id.tv_pay_fee, R.drawable.icon_pay_cost);
            // Text and listener are cleared because a reused row view may still carry the pay
            // button set up by the unpaid branch.
            helper.setTextById(R.id.tv_pay_fee, null);
            helper.setOnClickListenerById(R.id.tv_pay_fee, (View.OnClickListener) null);
        } else {
            helper.setTextById(R.id.tv_address, "支付状态:未支付");
            ViewHelper.setWidthAndHeight(helper.findView(R.id.tv_pay_fee), 170, 100);
            helper.setBackgroundResourceAt(R.id.tv_pay_fee, R.drawable.bg_primary_status_corner_6_selector);
            helper.setTextById(R.id.tv_pay_fee, getString(R.string.text_pay_cost));
            helper.setOnClickListenerById(R.id.tv_pay_fee, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bill id, amount and order number travel as arguments, with s_num fixed
                    // at "1". ConfirmPropertyOrderFrag casts s_id, s_cost and s_order_id to
                    // String, so these map values must be strings.
                    startFragmentForResult(new ConfirmPropertyOrderFrag()
                                    .setArgument(new String[]{"s_id", "s_cost", "s_num", "s_order_id"},
                                            new Object[]{map.get("id"), map.get("money"), "1", map.get("order_sn")}), 100
                    );
                }
            });
        }
        helper.setTextById(R.id.tv_nickname, "订单编号:" + map.get("order_sn"));
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long itemId, int type) {
        Map<String, Object> map = (Map<String, Object>) item;
        // Opens the detail screen keyed by the bill's order number rather than its id.
        replaceFragment(new ParticularsFrag().setArgument(new String[]{"s_order_sn"},new Object[]{map.get("order_sn")}), true);
    }
}
