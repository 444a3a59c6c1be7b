/*
 * Shows the user's surveys as a recycler list and opens the chosen one in a web page. The request
 * built in openUrl() returns JSON that onConnComplete parses into maps holding only "id", "text",
 * "url" and "sort", and passes to insertAllData. convertItem labels each row from the map's
 * "text", and a tap hands the same map's "url" to a WebPageFragment.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.ui.WebPageFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * 问卷调查
 */
public class QuestionnaireSurveyFrag extends BaseRecyclerFragment implements HeaderFooterListAdapter.OnItemClickListener {
    protected UltimateMaterialRecyclerView lv;

    @Override
    public void initView() {
        super.initView();
        lv = getUltimateRecycler();
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        // The empty view is shown first and then its text1 view is filled with the "no surveys"
        // message.
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无调查");
    }

    @Override
    protected void convertItem(Object item, ItemViewHolder helper, int position) {
        Map<String, Object> map = (Map<String, Object>) item;
        // A row whose map has no "text" key shows "null的问卷调查", because string concatenation prints
        // null as "null".
        helper.setTextById(R.id.tv_shop_name, map.get("text") + "的问卷调查");
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle("问卷调查");
        setOnFlexibleClickListener();
    }

    @Override
    public void initEvent(Bundle saveInstanceState) {
        super.initEvent(saveInstanceState);
        setOnItemClickListener(this);
        removeCurrentItemDecoration();
     }

    @Override
    public void openUrl() {
        // The path is appended to Globals.Session.sessionId, and the value from getSessId() is
        // sent as "sess_id".
        openUrl(Globals.Session.sessionId + "/user/aboutus/question", new ParamMap(new String[]{"sess_id"},
                new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String method, int requestCode, Object... obj) {
        List<Map<String, Object>> list = JsonUtils.parseListWithKeys(method, new String[]{"id", "text", "url", "sort"});
        insertAllData(list, true);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_surey_item;
    }

    @Override
    public void onRecycleItemClickListener(Object itemData, View view, int position, long id, int viewType) {
        Map<String, Object> map = (Map<String, Object>) itemData;
        // The web page gets the item's "url" as its load address and reuses this screen's title,
        // so every survey page has the same heading.
        replaceFragment(new WebPageFragment().setArgument(new String[]{"s_web_load_url",
                        "s_flex_title"},
                new Object[]{map.get("url"), getFlexTitle()}), true);
    }

}
