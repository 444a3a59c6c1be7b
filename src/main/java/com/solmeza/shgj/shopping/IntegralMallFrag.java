/*
 * Lists points-mall goods on the NewRecommendations list screen, replacing its request, parsing,
 * row layout, empty text and click target. openUrl requests the mall index with the session id.
 * onConnComplete stops the refresh and fills the rows. convertItem shows the image, title,
 * reference price and points. Tapping a row opens IntegralDetailsFrag with that row's id.
 */
package com.solmeza.shgj.shopping;

import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * 积分商城
 */
public class IntegralMallFrag extends NewRecommendations {

    @Override
    public void onConnComplete(String resp, int whichFlag, Object[] flag) {
        // Does not call super, so the parent's shop parsing is replaced entirely by these mall
        // keys.
        lv.finishRefresh();
        adapter.setItems(JsonUtils.parseListWithKeys(resp,
                new String[]{"id", "title", "subtitle", "original_price",
                        "integral", "home_img", "max_buy", "reserve",
                        "sales", "delivery"}), true);
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        ((TextView) lv.getEmptyView().findViewById(android.R.id.text1))
                .setText("暂无积分商品");
    }

    @Override
    public void onRecycleItemClickListener(Object item, View v, int pos,
                                           long id, int tag) {
        Map map = (Map) item;
        // s_id is the key IntegralDetailsFrag.initEvent reads as the goods id.
        replaceFragment(new IntegralDetailsFrag().setArgument(
                new String[]{"s_id"}, new Object[]{map.get("id")}), true);
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/shop/IntegralShop/index",
                new ParamMap(new String[]{"sess_id"},
                        new String[]{getSessId()}), false);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_integral_mall_item;
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int pos) {
        // Sizes the image to 280 before a 300 thumbnail is loaded into it.
        ViewHelper.setSize(holder.findView(R.id.iv_img), 280);
        Map map = (Map) item;
        holder.loadImageById(map.get("home_img"), R.id.iv_img, ImageLoader.ImageSource.HTTP,
                ImageLoader.ThumbnailSize.T_300);
        holder.setTextById(R.id.tv_goods_name, map.get("title"));
        // The reference price is formatted into the label text; the points value is shown as
        // returned.
        holder.setTextById(R.id.tv_old_price,
                String.format("参考价格:%s元", map.get("original_price")));
        holder.setTextById(R.id.tv_integral, map.get("integral"));
    }
}
