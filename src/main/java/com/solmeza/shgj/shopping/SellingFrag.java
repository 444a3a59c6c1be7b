/*
 * Shows a hot-selling list that switches between a shop list and a goods list using two tabs
 * placed in the title bar. Tapping a tab sets curType, restyles both tabs and calls openUrl, which
 * requests the endpoint matching curType. onConnComplete parses the reply with that type's key set
 * and tags every row with view_type. getViewType reads that tag back so that onCreateHolder and
 * convertItem pick the matching layout and bindings. Tapping a row opens a detail or takeout
 * fragment chosen from the row type and its show_type.
 */
package com.solmeza.shgj.shopping;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.net.RequestManager;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.List;
import java.util.Map;

// 热卖
public class SellingFrag extends NewRecommendations implements View.OnClickListener {

    /**
     * Both values differ from curType's initial 0 and also serve as the adapter view types, so a
     * row tagged TYPE_SHOP is inflated, bound and routed as a shop.
     */
    private final int TYPE_SHOP = 0xA, TYPE_GOODS = 0xB;

    private TextView tvShop, tvGoods;

    /**
     * curType stays 0 until initFlexibleBar sets it to TYPE_SHOP; adapterType is not read anywhere
     * in this class.
     */
    private int curType = 0, adapterType = 0;

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        ((TextView) lv.getEmptyView().findViewById(android.R.id.text1)).setText("暂无热卖信息");
    }

    @Override
    public void initFlexibleBar() {
        // The shop tab starts selected, so curType is set to match its highlighted styling below.
        setOnFlexibleClickListener();
        curType = TYPE_SHOP;
        LinearLayout lLayout = new LinearLayout(getActivity());
        lLayout.setOrientation(LinearLayout.HORIZONTAL);
        lLayout.setBackgroundResource(R.drawable.bg_stroke_white_1_corner_4_solid_18b4ed);
        tvShop = new TextView(getActivity());
        tvShop.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(50.0F));
        tvShop.setTextColor(getResources().getColor(R.color.c_18b4ed));
        tvShop.setPadding((int) ScreenInfo.dpToPx(20.0F), (int) ScreenInfo.dpToPx(5.0F), (int) ScreenInfo.dpToPx(20.0F), (int) ScreenInfo.dpToPx(5.0F));
        tvShop.setBackgroundResource(R.drawable.bg_stroke_white_1_left_corner_4_solid_white);
        tvShop.setText(R.string.text_selling_shop);
        // onClick tells the two tabs apart by these tag strings, so they must match the case
        // labels there.
        tvShop.setTag("shop");
        tvGoods = new TextView(getActivity());
        tvGoods.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(50.0F));
        tvGoods.setTextColor(Color.WHITE);
        tvGoods.setPadding((int) ScreenInfo.dpToPx(20.0F), (int) ScreenInfo.dpToPx(5.0F), (int) ScreenInfo.dpToPx(20.0F), (int) ScreenInfo.dpToPx(5.0F));
        tvGoods.setText(R.string.text_selling_goods);
        tvGoods.setTag("goods");
        lLayout.addView(tvShop);
        lLayout.addView(tvGoods);
        setOnClick(this, new View[]{tvShop, tvGoods});
        setCustomFlexTitle(lLayout);
    }

    @Override
    public void openUrl() {
        // Pending requests registered to this fragment are cancelled first, so a late reply for
        // the previous tab is not parsed under the new curType.
        RequestManager.cancel(this);
        // Only the endpoint path differs between the two branches; both send the session id as
        // sess_id.
        if (curType == TYPE_SHOP) {
            openUrl(Globals.Session.sessionId + "/shop/Hot/shop", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}),
                    Boolean.valueOf(false), new Object[0]);
        } else {
            openUrl(Globals.Session.sessionId + "/shop/Hot/goods", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}),
                    Boolean.valueOf(false), new Object[0]);
        }
    }

    @Override
    public void onConnComplete(String response, int requestId, Object... params) {
        // The refresh indicator is stopped on both success and error.
        lv.finishRefresh();
        // The parse branch follows curType when the reply arrives, so each key list must match
        // what its endpoint returns.
        if (curType == TYPE_SHOP) {
            List<Map<String, Object>> items = JsonUtils.parseListWithKeys(response, new String[]{"id", "shop_name", "shop_logo", "address"
                    , "score", "count", "comment_sum", "order_count", "show_type", "send_price", "sale_sum"});
            for (Map<String, Object> i : items) {
                // getViewType unboxes this tag, so a row without it would throw a
                // NullPointerException while the list is laid out.
                i.put("view_type", TYPE_SHOP);
            }
            getAdapter().setItems(items, true);
        } else {
            List<Map<String, Object>> items = JsonUtils.parseListWithKeys(response, new String[]{"id", "shop_id", "title", "subtitle"
                    , "original_price", "now_price", "home_img", "sale_count", "comment_count"
                    , "send_integral", "show_type", "shop_cat_id"});
            for (Map<String, Object> i : items) {
                i.put("view_type", TYPE_GOODS);
            }
            getAdapter().setItems(items, true);
        }
    }

    @Override
    public void onConnError(String response, int requestId, Object... params) {
        lv.finishRefresh();
        // Clearing the adapter on error keeps the other tab's rows from staying on screen under
        // the new tab.
        adapter.clearAll();
    }

    @Override
    public boolean isShowProgress(int pageNum) {
        // The blocking progress display is shown only when the load was not started by
        // pull-to-refresh, which already shows its own indicator.
        return !lv.isRefreshing();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRecycleItemClickListener(Object item, View v, int position, long id, int type) {
        Map<String, Object> data = (Map<String, Object>) item;
        if (type == TYPE_SHOP) {
            // A missing show_type throws here. Shop types 2 and 3 both open the takeout shop, and
            // any other value does nothing.
            switch (data.get("show_type").toString()) {
                case "1"://商家中心
                    replaceFragment(new ShopCenterFrag().setArgument(new String[]{"s_id"}, new Object[]{data.get("id")}), true);
                    break;
                case "2"://外卖
                    replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id"}, new Object[]{data.get("id")}), true);
                    break;
                case "3":
                    replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id"}, new Object[]{data.get("id")}), true);
                    break;
            }
        } else {
            // Goods with show_type 1 open the goods details. Any other value opens the item's shop
            // with a one-entry goods list, e.g. goods 7 in category 3 becomes an array holding one
            // object with goods_id 7, shop_cat_id 3 and goods_number 1.
            switch (data.get("show_type").toString()) {
                case "1":
                    replaceFragment(new GoodsDetailsFrag().setArgument(new String[]{"s_id", "s_shop_id"}, new Object[]{data.get("id"), data.get("shop_id")}), true);
                    break;
                default:
                    replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id", "s_goods_list"}, new Object[]{data.get("shop_id"), JsonUtils.toJsonArray(JsonUtils.toJsonObject(new String[]{"goods_id", "shop_cat_id", "goods_number"}, new Object[]{data.get("id"), data.get("shop_cat_id"), 1})).toString()}), true);
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getViewType(int position, Object obj) {
        // The cast assumes every adapter item is a map carrying an Integer view_type, as set in
        // onConnComplete.
        return (Integer) ((Map<String, Object>) obj).get("view_type");
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType, HeaderFooterListAdapter adapter) {
        // TYPE_SHOP rows use the shop layout, and every other view type falls back to the goods
        // layout.
        return viewType == TYPE_SHOP ? new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_surrounding_item, parent, false), adapter)
                : new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_all_goods_item, parent, false), adapter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void convertItem(Object item, ItemViewHolder h, int position) {
        // Branching on the holder's view type rather than on curType keeps binding consistent with
        // the layout chosen in onCreateHolder.
        if (h.getItemViewType() == TYPE_SHOP) {
            ViewHelper.setWidthAndHeight(h.findView(R.id.iv_shop_img), 300, 240);
            Map<String, Object> data = (Map<String, Object>) item;
            h.loadImageById(data.get("shop_logo"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, null);
            h.setTextById(R.id.tv_shop_name, data.get("shop_name"));
            h.setTextById(R.id.tv_comments, getString(R.string.text_f_comments, data.get("count")));
            h.setTextById(R.id.tv_address, data.get("address"));
            // Distance is hidden because the parsed shop keys carry none. The rating falls back to
            // 0 when score is empty, while a non-numeric score would make Float.valueOf throw.
            h.setVisibilityById(R.id.tv_distance, View.GONE);
            ((RatingBar) h.findView(R.id.rating))
                    .setRating(Float.valueOf(isEmpty(data.get("score")) ? "0" : data.get("score").toString()));
        } else {
            ViewHelper.setSize(h.findView(R.id.iv_img), 278);
            Map<String, Object> data = (Map<String, Object>) item;
            h.loadImageById(data.get("home_img"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);
            h.setTextById(R.id.tv_goods_name, data.get("title"));
            h.setTextById(R.id.tv_describe, data.get("subtitle"));
            // Both prices get a yuan sign, and the old price is then drawn struck through.
            h.setTextById(R.id.tv_old_price, "¥" + data.get("original_price"));
            h.setTextById(R.id.tv_new_price, "¥" + data.get("now_price"));
            ((TextView) h.findView(R.id.tv_old_price)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // Sold count, comment count and bonus points are formatted through string resources
            // that take one argument each.
            h.setTextById(R.id.tv_payments, getString(R.string.text_f_sold, data.get("sale_count")));
            h.setTextById(R.id.tv_comments, getString(R.string.text_f_people_comments, data.get("comment_count")));
            h.setTextById(R.id.tv_integral, getString(R.string.text_f_giving_integral, data.get("send_integral")));
        }
    }

    @Override
    public void onLeftClickListener() {
        // The left title-bar button closes this screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected matches its case but fails the curType check,
        // so it neither restyles nor reloads.
        switch (v.getTag().toString()) {
            case "shop":
                if (curType != TYPE_SHOP) {
                    curType = TYPE_SHOP;
                    tvShop.setTextColor(getResources().getColor(R.color.c_18b4ed));
                    tvGoods.setTextColor(getResources().getColor(android.R.color.white));
                    tvShop.setBackgroundResource(R.drawable.bg_stroke_white_1_left_corner_4_solid_white);
                    // The unselected tab gets a transparent background so the container's own
                    // background shows through it.
                    tvGoods.setBackgroundResource(android.R.color.transparent);
                    // openUrl is called after curType is updated because it reads curType to
                    // choose the endpoint.
                    openUrl();
                }
                break;
            case "goods":
                if (curType != TYPE_GOODS) {
                    curType = TYPE_GOODS;
                    tvShop.setTextColor(getResources().getColor(android.R.color.white));
                    tvGoods.setTextColor(getResources().getColor(R.color.c_18b4ed));
                    tvShop.setBackgroundResource(android.R.color.transparent);
                    tvGoods.setBackgroundResource(R.drawable.bg_stroke_white_1_right_corner_4_solid_white);
                    openUrl();
                }
                break;
        }
    }
}
