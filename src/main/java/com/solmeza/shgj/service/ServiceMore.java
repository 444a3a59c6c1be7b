/*
 * Shows the full list of extra services as round coloured icons loaded from the server, and opens
 * each entry's url in a web page. It reuses CommunityNotifyFrag for the list, the refresh and the
 * adapter, and overrides the request, the parsing of the reply, the item layout and the tap
 * action.
 */
package com.solmeza.shgj.service;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.WebPageFragment;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals.Session;

import java.util.List;
import java.util.Map;

public class ServiceMore extends CommunityNotifyFrag {

    @Override
    public void buildEmptyView() {

    }

    @Override
    public void openUrl() {
        // Fetches the conservice index with the session id; the reply arrives in onConnComplete.
        openUrl(Session.sessionId + "/service/conservice/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}));
    }

    @Override
    public void onConnComplete(String result, int tag, Object[] params) {
        // The refresh indicator is finished first; each parsed item keeps funcid, name, icon,
        // bgcolor and url, and convertItem and the click handler read these keys.
        lv.finishRefresh();
        List<Map<String, Object>> userInfo = JsonUtils.parseListWithKeys(result, new String[]{"funcid", "name", "icon", "bgcolor", "url"});
        adapter.setItems(userInfo, true);
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle(getString(R.string.text_more_service));
        setOnFlexibleClickListener();
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int type) {
        Map<String, Object> map = (Map<String, Object>) item;
        // The item's url is loaded in a WebPageFragment whose bar title is the item's name.
        replaceFragment(new WebPageFragment().setArgument(new String[]{"s_web_load_url", "s_flex_title"}, new Object[]{map.get("url"), map.get("name")}), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        ViewHelper.setSize(holder.findView(R.id.rl_temp),132);
        Map<String, Object> map = (Map) item;
        ShapeDrawable circle = new ShapeDrawable();
        circle.setShape(new OvalShape());
        // bgcolor goes through Color.parseColor, which takes forms such as "#FF8800" or
        // "#80FF8800" and throws IllegalArgumentException on an unknown value; the oval fills the
        // item's rl_temp box.
        circle.getPaint().setColor(Color.parseColor(map.get("bgcolor").toString()));
        holder.setBackgroundById(R.id.rl_temp, circle);
        holder.setTextById(R.id.tv_service_name, map.get("name"));
        // icon is shown as text in tv_ic_service, not loaded as an image.
        holder.setTextById(R.id.tv_ic_service, map.get("icon").toString());
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_service_more_item;
    }
}
