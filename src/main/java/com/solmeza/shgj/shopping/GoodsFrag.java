/*
 * Lists goods from the server that match a filter passed in as arguments, reusing the
 * NewRecommendations list screen with its own request, row layout, parsing and click target.
 * initFlexibleBar copies the arguments into fields and sets the title. openUrl sends those fields
 * as request parameters. onConnComplete turns the response into row maps; convertItem binds them,
 * and a tap forwards the row's id and shop_id to GoodsDetailsFrag. initFlexibleBar has to run
 * before openUrl, because openUrl reads the fields it fills.
 */
package com.solmeza.shgj.shopping;

import android.graphics.Paint;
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
 * 商品列表
 */
public class GoodsFrag extends NewRecommendations {

    /**
     * The four filter values are stored as strings because they go straight into the ParamMap
     * value array in openUrl.
     */
    private String id;
    private String promote;
    private String iNew;
    private String cateId;

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        // Every value is converted with toString, so each of these five keys must map to a
        // non-null value or this throws a NullPointerException.
        Map args = getArgument(new String[]{"s_id", "i_promote", "i_new", "i_cate_id", "s_name"});
        id = args.get("s_id").toString();
        promote = args.get("i_promote").toString();
        iNew = args.get("i_new").toString();
        cateId = args.get("i_cate_id").toString();
        setFlexTitle(args.get("s_name").toString());
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        ((TextView) lv.getEmptyView().findViewById(android.R.id.text1)).setText("暂无商品");
    }

    @Override
    public void openUrl() {
        // The request path is appended to Globals.Session.sessionId. Parameter names and values
        // are matched by position, so the two arrays must keep the same length and order.
        openUrl(Globals.Session.sessionId + "/shop/Nearby/goodsList", 1,
                new ParamMap(new String[]{"sess_id", "id", "is_promote", "is_new", "cat_id"},
                        new String[]{getSessId(), id, promote, iNew, cateId}), false);
    }

    @Override
    public void onConnComplete(String resp, int whichFlag, Object[] flag) {
        lv.finishRefresh();
        // The maps built from these keys are the row items; convertItem and the click handler read
        // title, prices, home_img, counts, id and shop_id from them.
        adapter.setItems(JsonUtils.parseListWithKeys(resp, new String[]{"id", "shop_id", "title", "subtitle", "shop_cat_id", "original_price", "now_price", "home_img",
                "pro_cat_id", "sale_total", "comment_total", "send_integral"}), true);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_all_goods_item;
    }

    @Override
    public void onRecycleItemClickListener(Object item, View v, int pos, long id, int tag) {
        Map data = (Map) item;
        replaceFragment(new GoodsDetailsFrag().setArgument(
                new String[]{"s_id", "s_shop_id"}, new Object[]{data.get("id"), data.get("shop_id")}), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int pos) {
        Map data = (Map) item;
        // Sizes the image view to 278 before a 300 thumbnail is loaded into it.
        ViewHelper.setSize(holder.findView(R.id.iv_img), 278);
        holder.loadImageById(data.get("home_img"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        holder.setTextById(R.id.tv_goods_name, data.get("title"));
        holder.setTextById(R.id.tv_describe, data.get("subtitle"));
        // Both prices get a yuan sign by string concatenation, so a missing value shows as
        // "¥null".
        holder.setTextById(R.id.tv_new_price, "¥" + data.get("now_price"));
        holder.setTextById(R.id.tv_old_price, "¥" + data.get("original_price"));
        ((TextView) holder.findView(R.id.tv_old_price)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // The sold, comment and points counts are inserted into formatted string resources with
        // getString(resId, arg).
        holder.setTextById(R.id.tv_payments, getString(R.string.text_f_sold, data.get("sale_total")));
        holder.setTextById(R.id.tv_comments, getString(R.string.text_f_people_comments, data.get("comment_total")));
        holder.setTextById(R.id.tv_integral, getString(R.string.text_f_giving_integral, data.get("send_integral")));
    }
}
