/*
 * Shows a pull-to-refresh list of group buys requested with checked set to 1, built on
 * NewRecommendations, whose hooks it overrides. openUrl sends the request, onConnComplete parses
 * each entry into a map with fixed keys and hands the list to the adapter, and convertItem binds
 * one map to one row. Tapping a row opens GroupPurchaseNotDetailsFrag for a result, and any result
 * triggers a fresh openUrl so the list shows changes made there. GroupPurchaseOpenFrag reuses the
 * divider and the reload behaviour, and swaps in its own request, empty message, click target and
 * row binding.
 */
package com.solmeza.shgj.shopping.groupPurchase;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.NewRecommendations;

import java.util.List;
import java.util.Map;

public class GroupPurchaseNotOpenFrag extends NewRecommendations {

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Takes off the decoration the list currently reports, then adds a vertical divider 10
        // units tall scaled by mScreenScale and truncated to int; a scale of 1.5 gives 15.
        lv.removeItemDecoration(lv.getItemDecoration());
        lv.addItemDecoration(new ItemDividerDecoration(getActivity(), LinearLayout.VERTICAL, (int) (10 * mScreenScale)));
    }

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        // Runs after super.buildEmptyView(), so it edits the view that call built and replaces its
        // text1 message with this list's own.
        TextView tvTemp1 = (TextView) lv.getEmptyView().findViewById(android.R.id.text1);
        tvTemp1.setText("暂无未开团信息");
    }

    @Override
    public void openUrl() {
        // Every list load uses request code 0; checked 1 selects this list's entries, and
        // GroupPurchaseOpenFrag sends 2 to the same path.
        openUrl(Globals.Session.sessionId + "/shop/groupbuy/index", 0, new ParamMap(
                        new String[]{"sess_id", "checked"},
                        new String[]{getSessId(), "1"}), false
        );
    }

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void onRecycleItemClickListener(Object child, View view, int groupPosition, long id, int mPostion) {
        Map<String, String> map = (Map) child;
        // Rows are the maps built in onConnComplete, so id is the group buy id, passed on as s_id.
        startFragmentForResult(new GroupPurchaseNotDetailsFrag().setArgument(new String[]{"s_id"}, new Object[]{map.get("id")}), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the request code, result code or data.
        openUrl();
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] args) {
        // Every response is handled as a list load, whatever its request code: refreshing stops
        // and the parsed rows go to the adapter.
        lv.finishRefresh();
        adapter.setItems(JsonUtils.parseListWithKeys(result, new String[]{
                "id", "title", "o_price", "s_info", "number_price", "register_number", "actual_number", "actual_price", "image_url", "status"
        }), true);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_group_purchase_item;
    }

    @Override
    public void convertItem(Object child, ItemViewHolder holder, int groupPosition) {
        View linLayTemp = holder.findView(R.id.lin_temp);
        ViewHelper.setHeights(new View[]{holder.findView(R.id.rl_temp), linLayTemp}, new int[]{665, 100});
        TextView tvOldPrice = (TextView) holder.findView(R.id.tv_old_price);
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        ColorDrawable backgroundDrawable = new ColorDrawable(getResources().getColor(R.color.c_5d6477));
        // An alpha of 229 out of 255 leaves the bottom strip about 90% opaque.
        backgroundDrawable.setAlpha(229);
        linLayTemp.setBackgroundDrawable(backgroundDrawable);

        Map<String, String> map = (Map) child;
        holder.setBackgroundResourceAt(R.id.rl_new_price, R.color.c_19aa6b);
        holder.setBackgroundResById(R.id.iv_new_price, R.drawable.icon_group_purchase_price3);
        // Price range over all quantity tiers
        double maxVal = 0., minVal = 0.;
        // number_price is itself a JSON array; each tier's price is read as a string and parsed to
        // a double.
        List<Map<String, Object>> list = JsonUtils.parseListWithKeys(map.get("number_price"), new String[]{"number", "price"});
        if (!ValueUtils.isListEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                double d = Double.valueOf(String.valueOf(list.get(i).get("price")));
                // The first tier sets both bounds, so prices are not compared against the 0
                // default; for example, prices 12.5, 10 and 15 end with min 10.0 and max 15.0.
                if (i == 0) {
                    maxVal = d;
                    minVal = d;
                }
                if (d > maxVal) {
                    maxVal = d;
                }
                if (d < minVal) {
                    minVal = d;
                }
            }
        }

        // With no tiers, both bounds stay 0 and the row shows ¥ 0.0~0.0; doubles print with a
        // decimal, so a price of 10 shows as 10.0.
        holder.setTextById(R.id.tv_new_price, "¥ " + minVal + "~" + maxVal);
        holder.setTextById(R.id.tv_old_price, "¥ " + map.get("o_price"));
        // The sign-up count comes from register_number and is formatted into the string resource.
        holder.setTextById(R.id.tv_sign_up, getString(R.string.text_f_people_sign_up1, map.get("register_number")));
        holder.setTextById(R.id.tv_describe, map.get("s_info"));
        holder.loadImageById(map.get("image_url"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
    }

}
