/*
 * Shows a list of nearby shops, filtered by shop category, with each row's distance from the user.
 * initEvent requests the category list (request 1), starts the location client and builds a
 * two-tab header: a category picker and a sort picker. Category replies append to the same
 * classify list the header was given. Choosing a category reloads the shop list through openUrl().
 * Each location fix is stored in latLng, and the rows are redrawn so convertItem can work out
 * distances. onDestroy stops the location client.
 */
package com.solmeza.shgj.shopping;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.net.RequestManager;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.LocationHelper;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.TabBar;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurroundingFrag extends NewRecommendations implements LocationHelper.LocationCallback, TabBar.OnSelectListener, TabBar.OnExpandChangeListener {

    /**
     * Category id sent as the "type" parameter. It stays null until a category is picked, and the
     * local "all" entry sets it to "".
     */
    private String cateType;
    private LocationHelper baiduLocationHelper;
    private LatLng latLng;
    /**
     * Scratch field. It is replaced with a new HashMap before each entry is built, so every list
     * entry keeps its own map.
     */
    private Map<String, Object> map;
    private List<Map<String, Object>> arrange;
    private List<Map<String, Object>> classify;
    private TabBar mHeader;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        openUrl(Globals.Session.sessionId + "/shop/Nearby/shopType", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()})
                , 1, false);
        baiduLocationHelper = new LocationHelper(getApplicationContext()).startLocating(this);

        // Must run before the header is built, because addTab reads the first entry of classify
        // and of arrange.
        initHeaderData();
        mHeader = new TabBar(getActivity());
        mHeader.setTabTextColors(getResources().getColorStateList(R.color.bg_selector_state_18b4ed_to_999999));
        mHeader.addTab((String) classify.get(0).get("cat_name"));
        mHeader.addTab((String) arrange.get(0).get("cat_name"));
        mHeader.setChangeListener((TabBar.OnExpandChangeListener) this);
        mHeader.setSelectListener((TabBar.OnSelectListener) this);
        mHeader.setExpandIds(new int[]{R.layout.lay_surrounding_list_popup_item}, new int[]{R.layout.lay_surrounding_list_popup_item});
        // The classify list passed here is the same object that onConnComplete later appends the
        // server categories to.
        mHeader.setExpandData(classify, arrange);
        addParallaxHeaderView(mHeader);
        ViewHelper.setHeight(mHeader, 140);
    }

    /**
     * Builds three local sort options and one "all categories" entry, each with an empty id. The
     * "all" entry has a null icon, so onChange clears its icon text.
     */
    private void initHeaderData() {
        arrange = new ArrayList<>();
        map = new HashMap<>();
        map.put("cat_name", getString(R.string.text_intelligent_sorting));
        map.put("id", "");
        arrange.add(map);
        map = new HashMap<>();
        map.put("cat_name", getString(R.string.text_praise_preferred));
        map.put("id", "");
        arrange.add(map);
        map = new HashMap<>();
        map.put("cat_name", getString(R.string.text_sentiment_preferred));
        map.put("id", "");
        arrange.add(map);

        map = new HashMap<>();
        classify = new ArrayList<>();
        map.put("icon", null);
        map.put("cat_name", getString(R.string.text_all_cate));
        map.put("id", "");
        classify.add(map);
    }

    @Override
    public void onConnComplete(String json, int method, Object... Ids) {
        switch (method) {
            case 1:
                List<Map<String, Object>> temp =
                        JsonUtils.parseListWithKeys(json, new String[]{"id", "cat_name", "color", "icon"});
                // Starts at index 1, so the server's first category is left out. The local "all"
                // entry holds position 0 of classify.
                for (int i = 1; i < temp.size(); i++) {
                    map = new HashMap<>();
                    map.put("icon", temp.get(i).get("icon"));
                    // The color is stored as a string, and onChange passes it to
                    // setTextColorByName for icon rows.
                    map.put("iconColor", temp.get(i).get("color").toString());
                    map.put("cat_name", temp.get(i).get("cat_name"));
                    map.put("id", temp.get(i).get("id"));
                    classify.add(map);
                }
                break;
            // Any request other than 1 is taken as a shop-list reply. It ends the pull-to-refresh
            // and hands the parsed shops to the adapter.
            default:
                lv.finishRefresh();
                adapter.setItems(JsonUtils.parseListWithKeys(json, new String[]{"id", "shop_name", "shop_logo", "address",
                        "score", "count", "sum", "sale_sum", "longitude", "latitude"}), true);
                break;
        }
    }

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        setFlexRightText(R.string.text_ic_shopping_cart1);
        setFlexRightTextSize(60);
    }

    @Override
    public void onRightClickListener() {
        replaceFragment(new ShoppingCartFrag(), true);
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        ((TextView) lv.getEmptyView().findViewById(android.R.id.text1)).setText("暂无周边店铺");
    }

    @Override
    public void onConnError(String json, int method, Object... Ids) {
        // Only a failed request 0 clears the list. A failed category request (1) leaves the header
        // entries as they are.
        if (method == 0) {
            lv.finishRefresh();
            adapter.clearAll();
        }
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/shop/Nearby/index", new ParamMap(new String[]{"type", "sess_id"},
                new String[]{cateType, getSessId()}), false);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_surrounding_item;
    }

    @Override
    public void onRecycleItemClickListener(Object item, View convertView, int position, long id, int IDispatchedType) {
        replaceFragment(new ShopCenterFrag().setArgument(new String[]{"s_id"}, new Object[]{((Map) item).get("id")}), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, final int position) {
        Map map = (Map) item;
        // The distance stays hidden until both shop coordinates are present and a location fix has
        // arrived.
        if (isEmpty(map.get("longitude")) || isEmpty(map.get("latitude")) || latLng == null) {
            holder.setVisibilityById(R.id.tv_distance_kilometer, View.GONE);
        } else {
            holder.setVisibilityById(R.id.tv_distance_kilometer, View.VISIBLE);
            LatLng latLng1 = new LatLng(Double.parseDouble(map.get("latitude").toString()), Double.parseDouble(map.get("longitude").toString()));
            // DistanceUtil returns metres. For example, 850 is shown as PriceFormat's form of 850
            // plus "m", while 2500 becomes 2500 / 1000 = 2.5 plus "km".
            double distance = DistanceUtil.getDistance(latLng, latLng1);
            if (distance < 1000) {
                holder.setTextById(R.id.tv_distance_kilometer, PriceFormat.format(distance) + "m");
            } else {
                holder.setTextById(R.id.tv_distance_kilometer, PriceFormat.format(distance / 1000) + "km");
            }
        }

        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 300, 240);
        holder.loadImageById(map.get("shop_logo"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, null);

        holder.setTextById(R.id.tv_shop_name, map.get("shop_name"));
        holder.setTextById(R.id.tv_comments, getString(R.string.text_f_comments, map.get("count")));
        holder.setTextById(R.id.tv_address, map.get("address"));
        holder.setTextById(R.id.tv_distance, getString(R.string.text_f_sales_volume, map.get("sale_sum")));
        ((RatingBar) holder.findView(R.id.rating)).setRating(Float.valueOf(map.get("score").toString()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (baiduLocationHelper != null) {
            baiduLocationHelper.unregisterListener();
            baiduLocationHelper.stopClient();
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Baidu's LatLng takes latitude first, which matches the order used for each shop in
        // convertItem.
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The callback may not arrive on the UI thread, so the adapter refresh is posted there.
        // The refresh re-runs convertItem, which now has a location.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSelect(List<Object> selectedList, int indexType) {
        // Only tab 0, the category tab, reacts. Choosing a sort option changes neither the request
        // nor the list.
        if (indexType == 0) {
            // Cancels requests still in progress for this fragment, so an older reply cannot
            // overwrite the list for the new category.
            RequestManager.cancel(this);
            Map m = (Map) selectedList.get(indexType);//返回集合中的第一个对象
            mHeader.setTabText((String) m.get("cat_name"), indexType);

            if (indexType == 0) {
                cateType = m.get("id").toString();
            } else {
                cateType = null;
            }
            openUrl();
        }
    }

    @Override
    public void onChange(Object item, ViewHolder holder, int position, int tabIndex, int itemIndex) {
        Map data = (Map) item;
        if (data.get("icon") != null) {
            holder.setTextByName(R.id.tv_ic, data.get("icon").toString());
            holder.setTextColorByName(R.id.tv_ic, data.get("iconColor").toString());
        } else {
            holder.setTextByName(R.id.tv_ic, (String) null);
        }
        holder.setTextById(R.id.text1, data.get("cat_name"));
    }

}
