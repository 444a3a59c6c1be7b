/*
 * Shows housekeeping categories as a list grouped under sticky headers. openUrl fetches the
 * category tree with the session id; pull-to-refresh calls it again. onConnComplete flattens the
 * sub-categories of every parent into one list and maps each group's first index to its parent,
 * which becomes the header. Tapping a sub-category replaces this page with
 * HousekeepingServiceEditFrag for it. The right bar button opens the service order list.
 */
package com.solmeza.shgj.service;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseStickyRecyclerFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生活服务列表
 */

public class HousekeepingServiceFrag extends BaseStickyRecyclerFragment implements OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener {
    /**
     * Taken from the base class in initView, after super.initView has created it.
     */
    protected UltimateMaterialRecyclerView lv;
    protected HeaderFooterListAdapter adapter;

    @Override
    public void initView() {
        super.initView();
        lv = getUltimateRecycler();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Fetched after super.initEvent, which is expected to have set up the adapter.
        adapter = getAdapter();
        setOnRefreshListener(this);
        setOnItemClickListener(this);
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        // Shown before its label is set; the text1 view comes from lay_simple_compat_textview.
        showEmptyView();
        TextView tv_empty = (TextView) getEmptyView().findViewById(android.R.id.text1);
        tv_empty.setText("暂无家政服务");
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/housekeep/category",
                new ParamMap(
                        new String[]{
                                "sess_id"
                        },
                        new String[]{
                                getSessId()
                        }
                ), false);
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle(getString(R.string.text_housekeeping));
        getFlexibleBar().getRightView().setTypefaceSelect(1);
        setFlexRightText(getString(R.string.text_ic_indent));
        setFlexRightTextColor(Color.WHITE);
        setOnFlexibleClickListener();
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_housekeeping_service_child;
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] requestParams) {
        super.onConnComplete(result, requestCode, requestParams);
        List<Map<String, Object>> dataList = JsonUtils.parseListWithKeys(result, new String[]{"icon", "cateid", "zone_id", "communityid", "son", "show", "parentid", "cate_name"});
        List<Map<String, Object>> childrenList = new ArrayList<>();
        Map<Integer, Object> map = new HashMap<>();
        // Example: parents A with 2 sons, B with none and C with 3 sons give the map {0: A, 2: C}
        // and 5 rows. B and any other parent without sons does not appear at all.
        for (int i = 0; i < dataList.size(); i++) {
            if (!isEmpty(dataList.get(i).get("son"))) {
                map.put(childrenList.size(), dataList.get(i));
                childrenList.addAll(JsonUtils.parseListWithKeys(dataList.get(i).get("son"), new String[]{"cateid", "zone_id", "icon", "communityid", "show", "parentid", "cate_name"}));
            }
        }
        // Each map key is the index of a group's first child in childrenList, so the headers line
        // up with the flat list.
        adapter.setItemsWithHeaders(childrenList, map, true);
    }

    @Override
    public void onRightClickListener() {
        // Opens OwnActivity, which hosts OrderFrag under the service-order title.
        startActivity(OwnActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_name"},
                new Object[]{"key_ultimate_frag_jump", OrderFrag.class, getString(R.string.text_service_order)}, false);
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void onRecycleItemClickListener(Object obj, View itemView, int position, long id, int dataType) {
        Map<String, Object> map = (Map<String, Object>) obj;
        replaceFragment(new HousekeepingServiceEditFrag()
                .setArgument(new String[]{"s_cateid", "s_cate_name"}, new Object[]{map.get("cateid"), map.get("cate_name")})
                , true);
    }


    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        // Rows are the sub-categories, and only their name is shown.
        holder.setTextById(R.id.tv_service_name, ((Map<String, Object>) item).get("cate_name").toString());
    }

    @Override
    public int getHeaderItemViewRes() {
        return R.layout.lay_housekeeping_service_group;
    }

    @Override
    public void convertHeaderItem(Object item, ItemViewHolder holder, int position) {
        Map<String, Object> map = (Map<String, Object>) item;
        // icon is a JSON object. Its name becomes the icon text and its color is applied by name;
        // either one being missing makes toString fail.
        Map<String, Object> mapIcon = JsonUtils.parseMapWithKeys(map.get("icon"), new String[]{"color", "name"});
        holder.setTextById(R.id.tv_service_item_category, map.get("cate_name"));
        holder.setTextById(R.id.tv_ic_service_item_icon, mapIcon.get("name").toString());
        holder.setTextColorByName(R.id.tv_ic_service_item_icon, mapIcon.get("color").toString());
    }

    @Override
    public long convertHeaderItemId(int index, Object item) {
        // The header id is the item's parentid, so items sharing a parentid share a header. The
        // value has to be an integer string.
        return Integer.valueOf(((Map<String, Object>) item).get("parentid").toString());
    }

}
