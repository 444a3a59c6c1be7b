/*
 * Lists newly recommended shops and serves as the base that GoodsFrag and IntegralMallFrag
 * override. openUrl posts the session id to the NewShop index. onConnComplete calls the parent and
 * then fills the rows. convertItem binds the logo, name, comment count, address and rating. A tap
 * routes to a shop screen according to the row's show_type.
 */
package com.solmeza.shgj.shopping;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.CommunityNotifyFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.Map;

/**
 * 最新推荐
 */
public class NewRecommendations extends CommunityNotifyFrag {

    @Override
    public void buildEmptyView() {
        // super builds the empty view before its text is set; subclasses call this and then
        // overwrite the text again.
        super.buildEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无推荐店铺");
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/shop/NewShop/index", new ParamMap(new String[]{"sess_id"},
                new String[]{getSessId()}));
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int pos) {
        // Fixes the logo view at 300 by 240 before loading, so rows keep one size whatever the
        // image.
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 300, 240);
        Map data = (Map) item;
        holder.loadImageById(data.get("shop_logo"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, null);
        holder.setTextById(R.id.tv_shop_name, data.get("shop_name"));
        holder.setTextById(R.id.tv_comments, getString(R.string.text_f_comments, data.get("comment_count")));
        holder.setTextById(R.id.tv_address, data.get("address"));
        // The distance field is always hidden in this list.
        holder.setVisibilityById(R.id.tv_distance, View.GONE);
        ((RatingBar) holder.findView(R.id.rating)).setRating(Float.valueOf(data.get("score").toString()));
    }

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_surrounding_item;
    }

    @Override
    public void onConnComplete(String resp, int whichFlag, Object[] flag) {
        // The parent's handling runs first, and then the rows are replaced with the parsed shop
        // maps.
        super.onConnComplete(resp, whichFlag, flag);
        adapter.setItems(JsonUtils.parseListWithKeys(resp, new String[]{"id", "shop_name", "shop_logo", "address", "score", "comment_count", "comment_sum",
                "is_delivery", "delivery_price", "send_price", "delivery_info", "show_type", "sale_sum"}), true);
    }

    @Override
    public void onRecycleItemClickListener(Object item, View v, int pos, long id, int tag) {
        Map data = (Map) item;
        // Value "1" opens ShopCenterFrag with s_id, while "2" and "3" both open TakeoutShopFrag
        // with s_shop_id. Any other value does nothing, and a missing show_type throws on
        // toString.
        switch (data.get("show_type").toString()) {
            case "1":    //跳转店铺详情
                replaceFragment(new ShopCenterFrag().setArgument(new String[]{"s_id"},
                        new Object[]{data.get("id")}), true);
                break;
            case "2":
                replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id"},
                        new Object[]{data.get("id")}), true);
                break;
            case "3":    //跳转到外卖
                replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id"},
                        new Object[]{data.get("id")}), true);
                break;
        }
    }
}
