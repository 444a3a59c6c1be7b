/*
 * Lists second-hand goods for sale. openUrl asks the Secondhands index endpoint for type "1", page
 * "1", and pull-to-refresh repeats that same request. Each row shows a 266 by 202 thumbnail, the
 * title, price, location and a relative update time. A click opens DetailsFrag in mode "2" with
 * the row's fields, including the photo JSON that feeds its picture pager.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

//出售
public class GoodsSellFrag extends BaseRecyclerFragment implements OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener {

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setOnRefreshListener(this);
        setOnItemClickListener(this);
    }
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
        return R.layout.lay_goods_sell_item;
    }
    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        // The image is resized on every bind because holders are reused, which keeps each recycled
        // row at 266 by 202.
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img),266,202);
        Map<String, Object> tmp = (Map<String, Object>) item;
        holder.setTextById(R.id.tv_title, tmp.get("title"));
        // Price is shown as given, without the yuan suffix that the wanted-list rows add.
        holder.setTextById(R.id.tv_money, tmp.get("price"));
        holder.setTextById(R.id.tv_address, tmp.get("location"));
        // "update_time" is in seconds and scaled to milliseconds. For example, 60 becomes 60000,
        // and getRelativeTime turns that into relative text.
        holder.setTextById(R.id.tv_time, DateUtils2.getRelativeTime(Long.valueOf(tmp.get("update_time").toString()) * 1000L));
        // "imageurl" is the single row thumbnail, while "photo", passed on click, holds the full
        // photo list.
        holder.loadImageById(tmp.get("imageurl"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
    }
    @Override
    public void onConnComplete(String response, int what, Object... obj) {
        super.onConnComplete(response, what, obj);
        // The key list matches the wanted list's. "photo" is needed here because the click handler
        // passes it on.
        insertAllData(JsonUtils.parseListWithKeys(response, new String[]{"id", "type", "title", "imageurl", "photo",
                "info", "low_price", "price", "name", "sex", "location", "update_time", "zone_id", "uid","see_count","head","name","mobile","i_id"}), true);
    }

    @Override
    public void openUrl() {
        // Type "1" is what separates this list from the wanted list, which requests "2" from the
        // same endpoint.
        openUrl(Globals.Session.sessionId+"/service/Secondhands/index",
                new ParamMap(new String[]{"sess_id","type","page"},new String[]{getSessId(),"1","1"}), false);


    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void onRecycleItemClickListener(Object o, View itemView, int position, long itemId, int flag) {
        Map<String, Object> tmp = (Map<String, Object>) o;
        // Keys and values are matched by index, eleven each. "s_low_price" is left out because
        // DetailsFrag hides tv_price in mode "2". "s_photo" carries the raw "photo" JSON for the
        // pager, and "i_id" becomes "s_id".
        replaceFragment(new DetailsFrag().setArgument(new String[]{"s", "s_title", "s_update_time",
                "s_price", "s_location", "s_info", "s_head", "s_name", "s_mobile",
                "s_photo","s_id"},
                new Object[]{"2", tmp.get("title"), tmp.get("update_time"),
                        tmp.get("price"), tmp.get("location"),
                        tmp.get("info"), tmp.get("head"), tmp.get("name"), tmp.get("mobile"),tmp.get("photo"),tmp.get("i_id")}), true);
    }
}
