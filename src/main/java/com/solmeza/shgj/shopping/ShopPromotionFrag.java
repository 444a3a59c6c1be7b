/*
 * Lists shop promotions in a paged list with pull-to-refresh, and opens a web detail page when an
 * item is tapped. openUrl loads the first page and onRefresh reuses it, while loadMore requests
 * mPage. Each reply sets mPage to the server's page plus one and stores the base URL mBaseUrl
 * shared by every item's detail page. The parsed rows go to insertDataCompat together with the
 * request id and parameters.
 */
package com.solmeza.shgj.shopping;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * 商家的活动
 */
public class ShopPromotionFrag extends BaseRecyclerFragment implements OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener, UltimateRecyclerView.OnLoadMoreListener {

    /**
     * Base URL for the detail pages, taken from each reply's "url"; it is null until the first
     * reply and is passed to ShopPromotionDetailFrag for every item.
     */
    private Object mBaseUrl;
    /**
     * Next page to request, kept as a string; a reply with page 2 sets it to "3".
     */
    protected String mPage;

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setOnRefreshListener(this);
        setOnItemClickListener(this);
        setListBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
        setOnLoadMoreListener(this);
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
        View emptyView = getEmptyView();
        TextView tvEmpty = (TextView) emptyView.findViewById(R.id.text1);
        TextView tvEmptyFont = (TextView) emptyView.findViewById(R.id.tv_ic);
        tvEmpty.setText("暂无活动");
        tvEmptyFont.setText(R.string.text_ic_gift);
    }

    /**
     * First-page request, carrying only the session id and no page parameter.
     */
    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/shop/activity/index"
                , new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_promotion_item;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onConnComplete(String response, int requestId, Object[] requestParams) {
        Map<String, Object> map = JsonUtils.parseMapWithKeys(response, "total", "page", "list", "url");
        mBaseUrl = map.get("url");
        List<Map<String, Object>> list = JsonUtils.parseListWithKeys(map.get("list"), "id", "activity_name", "brief", "add_time");
        // The reply's page must parse as an int or Integer.valueOf throws; for example, page 1
        // makes the next loadMore ask for "2".
        mPage = String.valueOf(Integer.valueOf(map.get("page").toString()) + 1);
        insertDataCompat(list, response, requestId, requestParams);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int viewType) {
        Map<String, Object> m = (Map<String, Object>) item;
        replaceFragment(new ShopPromotionDetailFrag().setArgument(new String[]{"s_id", "s_url", "s_title"}, new Object[]{m.get("id"), mBaseUrl, m.get("activity_name")}), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder helper, int position) {
        // Fixed row height through ViewHelper; the date shows add_time in seconds formatted as
        // yyyy-MM-dd.
        ViewHelper.setHeight(helper.getRootView(), 240);
        Map<String, Object> m = (Map<String, Object>) item;
        helper.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(m.get("add_time"))), "yyyy-MM-dd"));
        helper.setTextById(R.id.tv_name, m.get("activity_name"));
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
        // Shows the loading indicator, then requests mPage; the reply goes through onConnComplete
        // just as the first page does.
        showOnLoadMore();
        openUrl(Globals.Session.sessionId + "/shop/activity/index"
                , new ParamMap(new String[]{"sess_id", "page"}, new String[]{getSessId(), mPage}), false);
    }
}
