/*
 * Lists payment categories in a recycler. Two fixed rows, property fee and life payment, always
 * take positions 0 and 1. initEvent shows only those two rows right away. When the category
 * request replies, the list is rebuilt from the server rows with the same two rows put in front. A
 * click routes by position: the fixed rows open their own screens, and every other row opens a
 * generic fee screen with that row's id and type.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 缴费管理
 */

public class PaymentManagersFrag extends BaseRecyclerFragment implements HeaderFooterListAdapter.OnItemClickListener {
    /**
     * Backs the adapter; first filled with only the two fixed rows, then replaced by the fetched
     * list with the fixed rows in front.
     */
    private List<Map<String, Object>> list;
    protected UltimateMaterialRecyclerView lv;

    @Override
    protected void convertItem(Object item, ItemViewHolder holder, int position) {
        // Each row shows only its "type" value; the fixed rows carry nothing else.
        holder.setTextById(R.id.tv_name, ((Map<String, Object>) item).get("type"));
    }

    @Override
    public void initView() {
        super.initView();
        //缴费管理列表
        lv = getUltimateRecycler();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setOnItemClickListener(this);

        // Built before any reply so the two fixed entries show even while the request is pending.
        list = new ArrayList<>();
        //物业费
        Map<String, Object> propertyFeeRow = new HashMap<>();
        propertyFeeRow.put("type", "物业费");
        list.add(0, propertyFeeRow);
        //生活缴费
        Map<String, Object> lifePaymentRow = new HashMap<>();
        lifePaymentRow.put("type", "生活缴费");
        list.add(1, lifePaymentRow);
        insertAllData(list);
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无缴费管理");
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle("缴费管理");
        setOnFlexibleClickListener();
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_payment_managers_item;
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/Customizefee/get_type",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String resultJsonStr, int method, Object... obj) {
        // Inserting at 0 and then 1 shifts every server row down by two, so server row i is shown
        // at position i+2.
        list = JsonUtils.parseListWithKeys(resultJsonStr, "id", "type", "delete", "create_time", "zone_id");
        //物业费
        Map<String, Object> propertyFeeRow = new HashMap<>();
        propertyFeeRow.put("type", "物业费");
        list.add(0, propertyFeeRow);
        //生活缴费
        Map<String, Object> lifePaymentRow = new HashMap<>();
        lifePaymentRow.put("type", "生活缴费");
        list.add(1, lifePaymentRow);
        insertAllData(list,true);
    }

    @Override
    public void onRecycleItemClickListener(Object data, View view, int position, long longValue, int flag) {
        Map<String, Object> map = (Map<String, Object>) data;
        // Routing depends on the fixed rows staying at 0 and 1. With two server types, for
        // example, they sit at positions 2 and 3 and both reach the last branch.
        if (position == 0) {
            //物业缴费
            replaceFragment(new PropertyFeeFrag(),true);
        } else if (position == 1) {
            //生活缴费
            replaceFragment(new LifePayManagerFrag(),true);
        } else {//后台提供的其他缴费项目
            // Only server rows reach here, so id and type come from the fetched data; the fixed
            // rows have no id.
            replaceFragment(new AfforestFrag()
                            .setArgument(new String[]{"s_id","s_type"},new Object[]{map.get("id"),map.get("type")} ),
                    true);
        }
    }
}
