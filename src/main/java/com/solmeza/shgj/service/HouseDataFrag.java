/*
 * Lists the houses of one category, picked by the "s_type" argument ("1", "2" or "3"), inside the
 * tab host HouseRentFrag. openUrl posts the session id and that type to the rental-house index
 * service. onConnComplete parses the reply into one map per house and hands the maps to the
 * inherited list. convertItem builds each row: the first photo, the title, the update date, plus a
 * summary line and price whose wording depends on mType. Tapping a row replaces this page with
 * HouseRentDetailFrag and passes that row's fields as arguments, so the detail page needs no
 * request of its own to show them.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * Reuses CommunityNotifyFrag's list, request and empty-view handling, and swaps in the house
 * endpoint, row layout and row binding.
 */
public class HouseDataFrag extends CommunityNotifyFrag {
    /**
     * Category code copied from the "s_type" argument. convertItem switches on it, so it has to be
     * set before rows are bound.
     */
    private String mType;
    @Override
    public void initFlexibleBar() {

    }

    /**
     * Returns false so this tab shows no flexible bar of its own. HouseRentFrag sets the shared
     * title instead when a tab is selected.
     */
    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        // super.buildEmptyView runs first because it creates the empty view whose text1 label is
        // overwritten here.
        TextView tv_empty = (TextView) lv.getEmptyView().findViewById(android.R.id.text1);
        tv_empty.setText("暂无房屋信息");
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Read once the arguments are available. openUrl reads the same argument again for lazily
        // loaded tabs.
        mType = getArguments().getString("s_type");
    }

    @Override
    public void openUrl() {
        // "type" carries mType, so each tab fetches only the houses of its own category. A lazy
        // tab can load before initEvent runs, so the argument is read here as well.
        mType = getArguments().getString("s_type");
        openUrl(Globals.Session.sessionId + "/service/Rentalhouse/index",
                new ParamMap(
                        new String[]{
                                "sess_id", "type"
                        },
                        new String[]{
                                getSessId(), mType
                        }
                ),
                false);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_house_rent_item;
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] requestParams) {
        super.onConnComplete(result, requestCode, requestParams);
        // photo and apartment stay as raw JSON values at this point; convertItem and
        // HouseRentDetailFrag parse them later.
        List<Map<String, Object>> list = JsonUtils.parseListWithKeys(result, new String[]{"i_id",
                "rentalid", "type", "userid", "landlord", "sex", "mobile", "title", "photo", "apartment",
                "rent", "area", "description", "decoration", "floors", "invalid", "create_time",
                "head", "update_time"
        });
        insertAllData(list, true);
    }

    @Override
    public void onRecycleItemClickListener(Object obj, View itemView, int position, long id, int dataType) {
        // Keys are matched by name, not by position. l_create_time carries the seconds value that
        // the detail page casts to Long, and i_id is passed as s_id for the detail page's
        // changeCount request.
        Map<String, Object> map = (Map<String, Object>) obj;
        replaceFragment(new HouseRentDetailFrag()
                .setArgument(
                        new String[]{"s_type", "s_landlord", "s_mobile", "s_title",
                                "s_photo", "s_apartment", "s_rent", "s_area", "s_description",
                                "s_decoration", "s_floors", "s_head", "l_create_time", "s_id"
                        },
                        new Object[]{map.get("type"), map.get("landlord"), map.get("mobile"),
                                map.get("title"), map.get("photo"),
                                map.get("apartment"), map.get("rent"), map.get("area"), map.get("description"),
                                map.get("decoration"), map.get("floors"), map.get("head"),
                                map.get("create_time"), map.get("i_id")
                        }
                ), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        // Fixes the thumbnail size before the image is loaded into it.
        ViewHelper.setWidthAndHeight(
                holder.findView(R.id.iv_img),
                266,
                200);
        String s_info = null;
        Map<String, Object> map = (Map<String, Object>) item;
        // photo is a JSON list of URLs, and only the first is shown. An empty string is passed
        // when the list is empty.
        List<String> img = JsonUtils.parseStringList(map.get("photo"));
        holder.loadImageById(!ValueUtils.isListEmpty(img) ? img.get(0) : "",
                R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);
        holder.setTextById(R.id.tv_name, map.get("title"));
        holder.setTextById(R.id.tv_house_info, map.get("description"));
        // update_time is in seconds; it is parsed with Long.valueOf and shown as a day only.
        holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(map.get("update_time").toString()), "yyyy-MM-dd"));
        // apartment is a JSON object with room, hall and bathroom counts that make up the "X室Y厅Z卫"
        // text.
        Map<String, Object> apartment = JsonUtils.parseMapWithKeys(map.get("apartment"), new String[]{"room", "hall", "bathroom"});
        // Example: {"room":2,"hall":1,"bathroom":1} gives "2室1厅1卫  整租" under type "1" and "2室1厅1卫
        // 合租" under type "2". With rent 1500, either type shows "1500元/月". Type "3" with area 90
        // and rent 120 gives "建筑面积  90平  2室1厅1卫" and "120万".
        switch (mType){
            case "1"://整租
                s_info = apartment.get("room") + "室"+apartment.get("hall")+"厅"+apartment.get("bathroom")+"卫"
                        + "  整租" ;
                holder.setTextById(R.id.tv_money, map.get("rent") + "元/月");
                break;
            case "2"://合租
                s_info = apartment.get("room") + "室"+apartment.get("hall")+"厅"+apartment.get("bathroom")+"卫"
                        + "  合租"  ;
                holder.setTextById(R.id.tv_money, map.get("rent") + "元/月");
                break;
            case "3"://售房
                s_info =     "建筑面积  " + map.get("area") + "平  "
                        + apartment.get("room") + "室"  + apartment.get("hall") + "厅"  + apartment.get("bathroom") + "卫";
                holder.setTextById(R.id.tv_money, map.get("rent") + "万");
                break;
        }
        // Writes s_info into the same view that received the description above, so the summary is
        // what stays shown. If mType matches no case, s_info is still null here.
        holder.setTextById(R.id.tv_house_info, s_info);
    }

}
