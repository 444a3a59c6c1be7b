/*
 * Shows refund group-buy orders, requesting checked "4" and binding each row with its paid amount
 * and a refund state. Status "6" is labelled as refunding, and every other status as refund
 * processed. The row click behaviour is inherited unchanged.
 */
package com.solmeza.shgj.personal_center.groupOrder;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * 退单
 */
public class GroupRefundSingleFrag extends GroupNotPaymentFrag  {

    @Override
    public void openUrl() {
        // Tag 0 request, so the inherited onConnComplete parses the reply and fills the list.
        openUrl(Globals.Session.sessionId + "/user" + url, 0, new ParamMap(new String[]{"sess_id", "checked"}, new String[]{getSessId(), "4"}), false);
    }

    @Override
    public void convertItem(Object obj, ItemViewHolder holder, int position) {
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 320, 270);
        Map<String, Object> item = ( Map<String, Object>) obj;
        holder.setTextById(R.id.tv_shop_name, item.get("title"));
        holder.setTextById(R.id.tv_num, getString(R.string.text_f_num, item.get("buy_number")));

        holder.setTextById(R.id.tv_price, getString(R.string.text_f_price, item.get("need_to_paid")));
        // Any status other than "6", including an unexpected value, gets the processed label.
        if (item.get("status").equals("6")) {
            holder.setTextById(R.id.tv_status, getString(R.string.text_refunding));
        } else {
            holder.setTextById(R.id.tv_status, getString(R.string.text_refund_processed));
        }
        holder.loadImageById(item.get("image_url"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
    }

}
