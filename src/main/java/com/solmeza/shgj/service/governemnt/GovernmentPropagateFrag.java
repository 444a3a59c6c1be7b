/*
 * Shows a paged list of government policy entries. openUrl fetches the policy index with only the
 * session id. onConnComplete parses the "page" and "list" fields, hands the rows to the inherited
 * list, and stores the next page number for loadMore. Each row shows a title and a date. Tapping a
 * row opens UserAgreementFrag on the policy detail URL, passing sess_id and policy_id as paired
 * arrays.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;
import com.solmeza.shgj.shopping.ShopPromotionFrag;

import java.util.Map;

public class GovernmentPropagateFrag extends ShopPromotionFrag {

    @Override
    public void openUrl() {
        // The first request sends no page parameter; the page for later requests is worked out
        // from each response in onConnComplete.
        openUrl(Globals.Session.sessionId+"/government/policy/index"
                , new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()})
                , false);
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无政策宣传");
    }

    @Override
    public void onConnComplete(String result, int reqId, Object[] append) {
        Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{"page", "list"});
        // The next page is the returned page plus one, so a response with page "1" makes loadMore
        // ask for "2"; the "page" value must parse as an integer.
        mPage = String.valueOf(Integer.valueOf(map.get("page").toString()) + 1);
        insertDataCompat(JsonUtils.parseListWithKeys(map.get("list"), new String[]{"policy_id", "title", "create_time"}), result, reqId, append);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        // Each row is given a fixed height of 240 before its texts are bound.
        ViewHelper.setHeight(holder.getItemView(), 240);
        Map<String, Object> map = (Map<String, Object>) item;
        // create_time is read as seconds since the epoch and shown as yyyy-MM-dd.
        holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("create_time"))), "yyyy-MM-dd"));
        holder.setTextById(R.id.tv_name, map.get("title"));
    }

    @Override
    public void loadMore(int itemCount, int maxLastVisiblePosition) {
        showOnLoadMore();
        // This is the same endpoint as openUrl, plus the page number that the last completed
        // response stored in mPage.
        openUrl(Globals.Session.sessionId+"/government/policy/index"
                , new ParamMap(new String[]{"sess_id","page"}, new String[]{getSessId(), mPage})
                , false);
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int itemViewType) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("keys", new String[]{"sess_id","policy_id"});
        // The "keys" and "values" arrays pair up by index, so sess_id goes with the session and
        // policy_id with the tapped row's id.
        bundle.putStringArray("values", new String[]{getSessId(), ((Map<String, Object>)item).get("policy_id").toString()});
        replaceFragment(new UserAgreementFrag()
                .setArgument(new String[]{"s_title", "s_url"}, new Object[]{getFlexTitle(), Globals.Session.sessionId+"/government/policy/policy_detail"})
                .appendArguments(bundle), true);
    }
}
