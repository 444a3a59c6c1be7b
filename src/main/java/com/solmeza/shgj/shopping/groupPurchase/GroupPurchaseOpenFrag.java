/*
 * Lists group buys requested with checked set to 2. It reuses GroupPurchaseNotOpenFrag's divider
 * and its reload on any result, and changes the empty message, the request, the row binding and
 * the click target. Rows open GroupPurchaseOpenDetailsFrag for a result; that screen's back key
 * sets a result, so the inherited onActivityResult reloads this list.
 */
package com.solmeza.shgj.shopping.groupPurchase;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class GroupPurchaseOpenFrag extends GroupPurchaseNotOpenFrag {

    @Override
    public void buildEmptyView() {
        super.buildEmptyView();
        TextView tvTemp1 = (TextView) lv.getEmptyView().findViewById(android.R.id.text1);
        tvTemp1.setText("暂无已开团信息");
    }

    @Override
    public void openUrl() {
        // Uses the same path and request code 0 as the parent, with checked 2 instead of 1.
        openUrl(Globals.Session.sessionId + "/shop/groupbuy/index", 0, new ParamMap(
                        new String[]{"sess_id", "checked"},
                        new String[]{getSessId(), "2"}), false
        );
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] args) {
        // Parses with the same keys as the parent, so a row map from either list has the same
        // shape.
        lv.finishRefresh();
        adapter.setItems(JsonUtils.parseListWithKeys(result, new String[]{
                "id", "title", "o_price", "s_info", "number_price", "register_number", "actual_number", "actual_price", "image_url", "status"
        }), true);
    }

    @Override
    public void onRecycleItemClickListener(Object child, View view, int groupPosition, long id, int mPostion) {
        Map<String, String> map = (Map) child;
        // The id is passed as s_id, which the details screen sends to groupInfo.
        startFragmentForResult(new GroupPurchaseOpenDetailsFrag().setArgument(new String[]{"s_id"}, new Object[]{map.get("id")}), 0);
    }

    @Override
    public void convertItem(Object child, ItemViewHolder holder, int groupPosition) {
        // Row layout setup matches the parent's: fixed heights, a struck-through old price and a
        // bottom strip with alpha 229.
        View linLayTemp = holder.findView(R.id.lin_temp);
        ViewHelper.setHeights(new View[]{holder.findView(R.id.rl_temp), linLayTemp}, new int[]{665, 100});
        TextView tvOldPrice = (TextView) holder.findView(R.id.tv_old_price);
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        ColorDrawable backgroundDrawable = new ColorDrawable(getResources().getColor(R.color.c_5d6477));
        backgroundDrawable.setAlpha(229);
        linLayTemp.setBackgroundDrawable(backgroundDrawable);

        Map<String, String> map = (Map) child;
        holder.setBackgroundResourceAt(R.id.rl_new_price, R.color.c_f72862);
        holder.setBackgroundResById(R.id.iv_new_price, R.drawable.icon_group_purchase_price1);
        // Rows here show the single actual_price instead of the parent's min~max range over the
        // number_price tiers.
        holder.setTextById(R.id.tv_new_price, "¥ " + map.get("actual_price"));
        holder.setTextById(R.id.tv_old_price, "¥ " + map.get("o_price"));
        // The count here is actual_number under the sold string, where the parent shows
        // register_number as sign-ups.
        holder.setTextById(R.id.tv_sign_up, getString(R.string.text_f_sold, map.get("actual_number")));
        holder.setTextById(R.id.tv_describe, map.get("s_info"));
        holder.loadImageById(map.get("image_url"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
    }
}
