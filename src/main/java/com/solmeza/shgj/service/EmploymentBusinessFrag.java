/*
 * Shows the employment and business notice list by reusing CommunityNotifyFrag's list screen and
 * row layout. It swaps in its own title, its own empty-list text and its own list endpoint. Each
 * item opens UserAgreementFrag on the notify-detail URL. The request parameters go in a bundle:
 * the "keys" and "values" arrays, matched by index, carry the session id and the item's
 * "poineeringid".
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.Map;

/**
 * 就业创业
 */
public class EmploymentBusinessFrag extends CommunityNotifyFrag {

    @Override
    public void initFlexibleBar() {
        setFlexTitle("就业创业");
        setOnFlexibleClickListener();
    }

    @Override
    public void buildEmptyView() {
        // The parent builds the empty view first. This then replaces the text of its
        // android.R.id.text1 child, so the parent's empty view must contain that view.
        super.buildEmptyView();
        ((TextView) lv.getEmptyView().findViewById(android.R.id.text1)).setText("暂无就业服务");
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/poineering/listNotify",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String response, int what, Object[] obj) {
        super.onConnComplete(response, what, obj);
        // The parent handles the reply first. The list is then rebuilt from the five parsed keys,
        // including "poineeringid", which the click handler reads back.
        adapter.setItems(JsonUtils.parseListWithKeys(response, new String[]{"poineeringid", "title",
                "is_emergency", "notice_time", "effective_time"}), true);
    }

    @Override
    public void onRecycleItemClickListener(Object o, View itemView, int position, long itemId, int flag) {
        Map<String, Object> footItem = (Map<String, Object>) o;
        Bundle bundle = new Bundle();
        // "keys" and "values" are matched by index, so "sess_id" pairs with getSessId() and
        // "poineeringid" with the item's id.
        bundle.putStringArray("keys", new String[]{"sess_id", "poineeringid"});
        bundle.putStringArray("values", new String[]{getSessId(), footItem.get("poineeringid").toString()});
        // The page title reuses the community-notify string, while the URL points at this module's
        // notifydetail endpoint.
        replaceFragment(new UserAgreementFrag().setArgument(new String[]{"s_title", "s_url"},
                new Object[]{getString(R.string.text_community_notify), Globals.Session.sessionId + "/service/poineering/notifydetail"})
                        .appendArguments(bundle), true);
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        // tv_progress is hidden on every row before the parent binds the rest of the item.
        holder.setVisibilityById(R.id.tv_progress, View.INVISIBLE);
        super.convertItem(item, holder, position);
    }
}
