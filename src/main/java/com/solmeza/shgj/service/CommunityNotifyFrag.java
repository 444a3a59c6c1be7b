/*
 * Lists community notices and opens one in CommunityNotifyDetailFrag when tapped. openUrl fetches
 * the list, both on the first load and through onRefresh on pull-to-refresh. onConnComplete
 * replaces the adapter's items with the parsed notices, and convertItem draws each one as running
 * or expired. The adapter and recycler view are cached in protected fields during setup, so
 * subclasses can use them.
 */
package com.solmeza.shgj.service;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class CommunityNotifyFrag extends BaseRecyclerFragment implements
        OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener {
    /**
     * Cached from getAdapter in initEvent and null before that; onConnComplete relies on it.
     */
    protected HeaderFooterListAdapter adapter;
    /**
     * Cached in initView after super.initView, which supplies the recycler.
     */
    protected UltimateMaterialRecyclerView lv;

    @Override
    public void initView() {
        super.initView();
        lv = getUltimateRecycler();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        adapter = getAdapter();
        setOnRefreshListener(this);
        setOnItemClickListener(this);
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无公告");
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle(getString(R.string.text_community_notify));
        setOnFlexibleClickListener();
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/notify/listnotify",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);

    }

    @Override
    public void convertItem(Object item, ItemViewHolder helper, int position) {
        final Map<String, Object> map = (Map<String, Object>) item;
        helper.setTextById(R.id.tv_title, map.get("title").toString());
        // The cast requires effective_time to parse as an Integer. A value of 0 marks the notice
        // as expired; any other number shows it as still running.
        if ((int) map.get("effective_time") == 0) {
            // Drawn on the grey expired background.
            helper.setTextColorById(R.id.tv_progress, Color.WHITE);
            helper.setTextById(R.id.tv_progress, getString(R.string.text_out_of_date));
            helper.setBackgroundColorAt(R.id.tv_progress, getResources().getColor(R.color.c_D7D7D7));
        } else {
            // Running notices get orange text on a white, orange-stroked background.
            helper.setTextColorById(R.id.tv_progress, getResources().getColor(R.color.c_f5a74b));
            helper.setTextById(R.id.tv_progress, getString(R.string.text_ing));
            helper.setBackgroundResourceAt(R.id.tv_progress, R.drawable.bg_stroke_f5a74b_1_solid_white);
        }
        helper.setTextById(R.id.tv_date, map.get("notice_time"));

    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_communitynotify_item;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the whole list with the same request as the first load.
        openUrl();
    }

    @Override
    public void onConnComplete(String response, int type, Object[] args) {
        super.onConnComplete(response, type, args);
        // The parsed list replaces the current items, and each map keeps only these five keys.
        adapter.setItems(JsonUtils.parseListWithKeys(response, new String[]{"noticeid", "title", "is_emergency", "notice_time", "effective_time"}), true);
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long itemId, int type) {
        final Map<String, Object> map = (Map<String, Object>) item;
        // noticeid is passed on as the detail screen's s_noticeid argument.
        replaceFragment(new CommunityNotifyDetailFrag().setArgument(new String[]{"s_noticeid"}, new Object[]{map.get("noticeid")}), true);
    }
}
