/*
 * Lists the user's property fee bills by reusing the NewRecommendations list screen with its own
 * title, row layout, request and row binding. openUrl loads the bills for the session,
 * onConnComplete ends the refresh and hands the parsed bills to the adapter, and convertItem shows
 * either a pay button or a paid badge on each row. Paying opens ConfirmPropertyOrderFrag for a
 * result, and an OK result reloads the list.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.NewRecommendations;

import java.util.Map;

public class PropertyFeeFrag extends NewRecommendations {

    @Override
    public void initFlexibleBar() {
        setFlexTitle("物业费查询");
        setOnFlexibleClickListener();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Rows are drawn without the parent's divider, and tapping a row does nothing; only the
        // pay button reacts.
        lv.removeItemDecoration(lv.getItemDecoration());
        setOnItemClickListener(null);
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        ((TextView) lv.getEmptyView().findViewById(android.R.id.text1)).setText("暂无物业账单");
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_property_item;
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/propertyfee/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String json, int requestCode, Object[] object) {
        lv.finishRefresh();
        // Each bill becomes a map with these keys, which convertItem reads.
        adapter.setItems(JsonUtils.parseListWithKeys(json, new String[]{"id", "mobile", "start_time", "end_time", "cost", "status", "order_id", "address", "owner"}), true);
    }

    @Override
    public void convertItem(Object item, final ItemViewHolder holder, int position) {
        final Map<String, Object> map = (Map<String, Object>) item;
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_temp), 511, 93);
        ViewHelper.setWidthAndHeight(holder.findView(R.id.v_temp), 100, 93);
        holder.setTextById(R.id.tv_nickname, map.get("owner"));
        holder.setTextById(R.id.tv_address, map.get("address"));
        holder.setTextById(R.id.tv_maturity, getString(R.string.text_f_maturity, map.get("end_time")));
        holder.setTextById(R.id.tv_phone_num, map.get("mobile"));
        holder.setTextById(R.id.tv_money, getString(R.string.text_f_pay_cost, map.get("cost")));
        holder.setTextById(R.id.tv_date, getString(R.string.text_f_from_to, map.get("start_time"), map.get("end_time")));

        // Status "0" is unpaid: the button opens the order confirmation with the bill's id,
        // order_id and cost, using request code 100.
        if (map.get("status").equals("0")) {
            ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_pay_fee), 170, 100);
            holder.setBackgroundResourceAt(R.id.tv_pay_fee, R.drawable.bg_primary_status_corner_6_selector);
            holder.setTextById(R.id.tv_pay_fee, getString(R.string.text_pay_cost));
            holder.setOnClickListenerById(R.id.tv_pay_fee, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragmentForResult(new ConfirmPropertyOrderFrag().setArgument(new String[]{"s_id", "s_order_id", "s_cost"}, new Object[]{map.get("id"), map.get("order_id"), map.get("cost")}), 100);
                }
            });
        } else {
            // Any other status shows the paid icon with no text. The listener is cleared so a row
            // view that earlier showed an unpaid bill no longer starts a payment.
            ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_pay_fee), 217, 191);
            holder.setBackgroundResourceAt(R.id.tv_pay_fee, R.drawable.icon_pay_cost);
            holder.setTextById(R.id.tv_pay_fee, null);
            holder.setOnClickListenerById(R.id.tv_pay_fee, (View.OnClickListener) null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result reloads the bills, whatever the request code, so a bill that was just paid
        // shows its new status.
        if (Activity.RESULT_OK == resultCode) {
            openUrl();
        }
    }
}
