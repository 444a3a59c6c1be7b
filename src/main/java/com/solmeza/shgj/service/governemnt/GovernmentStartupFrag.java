/*
 * Shows a paged list of startup and venture entries from the government venture index. openUrl and
 * pull-to-refresh both fetch the first page with only sess_id. Each response is appended through
 * insertDataCompat and leaves the next page number in mPage, which loadMore sends. Rows show a
 * title, a label and a creation date. Tapping a row opens UserAgreementFrag on the venture detail
 * URL with sess_id and venture_id.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.Map;

public class GovernmentStartupFrag extends BaseRecyclerFragment implements OnRefreshListener,
        HeaderFooterListAdapter.OnItemClickListener, UltimateRecyclerView.OnLoadMoreListener{

    /**
     * Holds the next page to request, as a string. It is null until the first response arrives.
     */
    private String mPage;

    @Override
    protected void convertItem(Object item, ItemViewHolder holder, int position) {
        Map<String, Object> map = (Map<String, Object>) item;
        holder.setTextById(R.id.tv_name, map.get("title"));
        holder.setTextById(R.id.tv_status, map.get("label"));
        // The date is prefixed with the text_ic_time string and a space. create_time is read as
        // epoch seconds and shown as yyyy.MM.dd.
        holder.setTextById(R.id.tv_date, new StringBuilder(getString(R.string.text_ic_time))
                .append(" ").append(DateUtils2.formatSeconds(Long.valueOf(map.get("create_time").toString()), "yyyy.MM.dd")));
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle("就业创业");
        setOnFlexibleClickListener();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        // The base setup runs first; the listeners below are then attached to the list it
        // prepares.
        super.initEvent(savedInstanceState);
        setOnLoadMoreListener(this);
        setOnRefreshListener(this);
        setOnItemClickListener(this);
        setListBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(R.id.text1)).setText("暂无信息");
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/government/venture/index"
                , new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()})
                , false);
    }

    @Override
    public void onConnComplete(String result, int reqId, Object... appendData) {
        Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{"page", "total", "list"});
        insertDataCompat(JsonUtils.parseListWithKeys(map.get("list"), new String[]{"venture_id", "title", "label", "create_time"}), result, reqId, appendData);
        // The next page is the returned page plus one, so page "2" sets "3"; "page" must parse as
        // an integer.
        mPage = String.valueOf(Integer.valueOf(map.get("page").toString())+1);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_government_startup_item;
    }

    @Override
    public void onRefresh() {
        // Refresh reissues the first-page request, which carries no page parameter.
        openUrl();
    }

    @Override
    public void loadMore(int itemCount, int maxLastVisiblePosition) {
        showOnLoadMore();
        // Same endpoint as openUrl, with the page stored by the last completed response.
        openUrl(Globals.Session.sessionId + "/government/venture/index"
                , new ParamMap(new String[]{"sess_id", "page"}, new String[]{getSessId(), mPage})
                , false);
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int itemViewType) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("keys", new String[]{"sess_id","venture_id"});
        // The "keys" and "values" arrays pair up by index, so venture_id is matched to the tapped
        // row's id.
        bundle.putStringArray("values", new String[]{getSessId(), ((Map<String, Object>)item).get("venture_id").toString()});
        replaceFragment(new UserAgreementFrag()
                .setArgument(new String[]{"s_title", "s_url"}, new Object[]{getFlexTitle(), Globals.Session.sessionId+"/government/venture/venture_detail"})
                .appendArguments(bundle), true);
    }
}
