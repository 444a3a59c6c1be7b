/*
 * Reuses the spending-order list for refund orders: it requests status "3" and replaces the
 * per-row styling, labelling tv_type by the row's own order_status ("3" or "4").
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.view.View;

import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;

import java.util.Map;

//退款成功和退款中
public class ShoppingRefundSingleFrag extends ShoppingSpendingFrag {

    @Override
    protected String getOrderStatus() {
        return "3";
    }

    @Override
    protected void processOrder(ItemViewHolder holder, Map<String, Object> data) {
        // The action button is hidden, so refund rows offer no action.
        holder.setVisibilityById(R.id.tv_order_status, View.GONE);
        holder.setBackgroundResourceAt(R.id.tv_type, R.drawable.bg_corner_4_solid_999999);
        if (data.get("order_status").equals("3")) {
            holder.setTextById(R.id.tv_type, getString(R.string.text_refund_processed));
        } else if (data.get("order_status").equals("4")) {
            holder.setTextById(R.id.tv_type, getString(R.string.text_refunding1));
        }
    }
}
