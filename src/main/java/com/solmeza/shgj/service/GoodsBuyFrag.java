/*
 * Lists "wanted" second-hand posts. openUrl asks the Secondhands index endpoint for type "2", page
 * "1". Pull-to-refresh repeats that same first-page request. Each row shows the title, low price,
 * price with a yuan suffix and a relative update time. A click opens DetailsFrag in mode "1",
 * copying the row's fields into the arguments it reads.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

//求购
public class GoodsBuyFrag extends BaseRecyclerFragment implements OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener {

    @Override
    public void initFlexibleBar() {
    }

    @Override
    protected boolean getFlexibleVisibility() {
        // The bar is hidden and initFlexibleBar is empty, so this list shows no title bar of its
        // own.
        return false;
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_goods_buy_item;
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        Map<String, Object> tmp = (Map<String, Object>) item;
        holder.setTextById(R.id.tv_title, tmp.get("title"));
        holder.setTextById(R.id.tv_price, tmp.get("low_price"));
        holder.setTextById(R.id.tv_money, tmp.get("price") + "元");
        // "update_time" is in seconds and is multiplied by 1000 for milliseconds. For example,
        // 1000 becomes 1000000 before getRelativeTime formats it, and a non-numeric value makes
        // Long.valueOf throw.
        holder.setTextById(R.id.tv_time, DateUtils2.getRelativeTime(Long.valueOf(tmp.get("update_time").toString()) * 1000L));
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setOnRefreshListener(this);
        setOnItemClickListener(this);
    }

    @Override
    public void onConnComplete(String response, int what, Object... obj) {
        super.onConnComplete(response, what, obj);
        // The parsed keys must include every field the row binder and click handler read: title,
        // low_price, price, update_time, location, info, head, name, mobile and i_id.
        insertAllData(JsonUtils.parseListWithKeys(response, new String[]{"id", "type", "title", "imageurl", "photo",
                "info", "low_price", "price", "name", "sex", "location", "update_time", "zone_id", "uid","see_count","head","name","mobile","i_id"}), true);

    }

    @Override
    public void openUrl() {
        // This always asks for page "1", so a refresh reloads the first page only.
        openUrl(Globals.Session.sessionId+"/service/Secondhands/index",
                new ParamMap(new String[]{"sess_id","type","page"},new String[]{getSessId(),"2","1"}), false);
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void onRecycleItemClickListener(Object o, View itemView, int position, long itemId, int flag) {

        Map<String, Object> tmp = (Map<String, Object>) o;
        // Keys and values are matched by index. "s" is "1", the mode in which DetailsFrag hides
        // the photo pager, so no "s_photo" is passed. "i_id" goes in as "s_id", which DetailsFrag
        // sends to changeCount.
        replaceFragment(new DetailsFrag().setArgument(new String[]{"s", "s_title", "s_update_time",
                "s_low_price", "s_price", "s_location", "s_info", "s_head", "s_name", "s_mobile",
                "s_id"},
                new Object[]{"1", tmp.get("title"), tmp.get("update_time"),
                        tmp.get("low_price"), tmp.get("price"), tmp.get("location"),
                        tmp.get("info"), tmp.get("head"), tmp.get("name"), tmp.get("mobile"), tmp.get("i_id")}), true);
    }
}
