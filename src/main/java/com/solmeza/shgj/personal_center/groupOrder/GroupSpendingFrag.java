/*
 * Shows group-buy orders awaiting consumption, requested with checked "2". Rows with status "3"
 * get a refund button that opens ApplyRefundFrag for a result under request code 20. That call
 * passes the order number, the bound row position and the refund endpoint. When the refund screen
 * returns success, onActivityResult removes the row at the position it reports.
 */
package com.solmeza.shgj.personal_center.groupOrder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.shopOutOrder.ApplyRefundFrag;

import java.util.Map;

/**
 * 	待消费
 */
public class GroupSpendingFrag extends GroupNotPaymentFrag {

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/user" + url, 0, new ParamMap(new String[]{"sess_id", "checked"}, new String[]{getSessId(), "2"}), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 20 with RESULT_OK removes a row, and that code comes from the refund
        // screen started in convertItem. The index comes from the "position" extra and defaults to
        // 0 when the extra is absent.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            adapter.removeItem(data.getIntExtra("position", 0));
        }
    }

    @Override
    public void convertItem(Object obj, ItemViewHolder holder, final int position) {
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 320, 270);
        final Map<String, Object> item = (Map<String, Object>) obj;
        holder.setTextById(R.id.tv_shop_name, item.get("title"));
        holder.setTextById(R.id.tv_num, getString(R.string.text_f_num, item.get("buy_number")));
        holder.setTextById(R.id.tv_price, getString(R.string.text_f_price, item.get("need_to_paid")));
        holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_ff9106_1_corner_4_solid_white);
        holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_ff9106));
        // Clears the listener from an earlier binding of this recycled row, so only status "3"
        // rows react to taps on the action.
        holder.findView(R.id.tv_status_action).setOnClickListener(null);
        if (item.get("status").equals("3")) {
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_apply_for_refund));
            holder.findView(R.id.tv_status_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound position goes out as "i_position", and onActivityResult later
                    // takes the row to remove from the "position" extra.
                    startFragmentForResult(new ApplyRefundFrag().setArgument(new String[]{"s_id", "i_position", "s_url"}, new Object[]{item.get("order_sn"), position, Globals.Session.sessionId + "/user/Groupbuyorder/refund"}), 20);
                }
            });
        } else if (item.get("status").equals("4")) {
            // Status "4" shows a label but has no click action.
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_for_the_goods));
        }
        holder.loadImageById(item.get("image_url"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
    }
}
