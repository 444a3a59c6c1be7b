/*
 * Shows public service phone numbers in named groups and dials one when tapped. It reuses the list
 * screen of HousekeepingServiceFrag with its own request, layouts and parsing. onConnComplete
 * flattens the server's groups into one item list and records where each group starts, and the
 * adapter draws the groups as section headers through convertHeaderItem. Each row's icon field is
 * itself JSON that holds an icon name and a color.
 */
package com.solmeza.shgj.service;

import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConveniencePhoneFrag extends HousekeepingServiceFrag {

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        final TextView tvTitle = ((TextView) lv.getEmptyView().findViewById(android.R.id.text1));
        tvTitle.setText("暂无便民电话服务");
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/Coniphone/index",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_conveniencephone_item;
    }

    @Override
    public int getHeaderItemViewRes() {
        return R.layout.lay_post_bar_header;
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle(getString(R.string.text_convenience_phone));
        setOnFlexibleClickListener();
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long itemId, int type) {
        final Map<String, Object> map = (Map<String, Object>) item;
        // number must be present; it is passed to CameraUtils.callPhone as text.
        CameraUtils.callPhone(getActivity(), map.get("number").toString());
    }

    @Override
    public void onConnComplete(String response, int type, Object[] args) {
        // Ends the refresh state before parsing the groups.
        lv.finishRefresh();
        List<Map<String, Object>> groups = JsonUtils.parseListWithKeys(response, new String[]{"name", "child"});
        List items = new ArrayList<>();
        // start position of each group's items -> the group, used as section header
        Map headers = new HashMap<>();
        for (int i = 0; i < groups.size(); i++) {
            Map<String, Object> group = groups.get(i);
            // The key is the index that the group's first child will take. For groups of 3 and 2
            // children, headers becomes {0: first group, 3: second group} and items holds 5 rows.
            // A group with no children gets the same index as the next group, whose put replaces
            // it.
            headers.put(items.size(), group);
            items.addAll(JsonUtils.parseListWithKeys(group.get("child"), new String[]{"id", "name", "number", "icon", "pid"}));
        }
        // The flat items and the index-to-group map go to the adapter together, so the headers
        // line up with the rows.
        adapter.setItemsWithHeaders(items, headers, true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder helper, int position) {
        final Map<String, Object> map = (Map<String, Object>) item;
        // The icon field is parsed as JSON. Its name goes to setTextByName and its color text to
        // setTextColorByName.
        final Map<String, Object> jsonMap = JsonUtils.parseMapWithKeys(map.get("icon"), new String[]{"name", "color"});
        helper.setTextByName(R.id.tv_ic_company_call, jsonMap.get("name").toString());
        helper.setTextById(R.id.tv_company_name, map.get("name").toString());
        helper.setTextColorByName(R.id.tv_ic_company_call, jsonMap.get("color").toString());
    }

    @Override
    public void convertHeaderItem(Object item, ItemViewHolder helper, int position) {
        helper.setTextById(R.id.tv_post_status, ((Map<String, Object>) item).get("name"));
        // Header rows get 20dp left padding and 5dp top and bottom padding; the float from dpToPx
        // is cut to an int.
        helper.getRootView().setPadding((int) ScreenInfo.dpToPx(20), (int) ScreenInfo.dpToPx(5), 0, (int) ScreenInfo.dpToPx(5));
    }

    @Override
    public long convertHeaderItemId(int position, Object item) {
        // The header id is the item's pid parsed as an integer, so pid must be numeric text.
        return Integer.valueOf(((Map<String, Object>) item).get("pid").toString());
    }
}
