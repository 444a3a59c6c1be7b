/*
 * Shows completed group-buy orders by reusing the unpaid-orders fragment and changing only the
 * list request and the row binding. The request sends checked "3", and each row shows the image,
 * title, quantity and paid amount with a fixed completed status. Row taps still use the inherited
 * handler, which opens the order detail for any status other than "0", "1" or "2".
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
 * 已完成
 */
public class GroupCompletedFrag extends GroupNotPaymentFrag {

    @Override
    public void openUrl() {
        // Same request shape and tag 0 as the parent, so the inherited onConnComplete parses the
        // reply into the list.
        openUrl(Globals.Session.sessionId + "/user" + url, 0, new ParamMap(new String[]{"sess_id", "checked"}, new String[]{getSessId(), "3"}), false);
    }

    @Override
    public void convertItem(Object obj, ItemViewHolder holder, int position) {
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 320, 270);
        Map<String, Object> item = ( Map<String, Object>) obj;
        holder.loadImageById(item.get("image_url"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        holder.setTextById(R.id.tv_shop_name, item.get("title"));
        holder.setTextById(R.id.tv_num, getString(R.string.text_f_num, item.get("buy_number")));
        holder.setTextById(R.id.tv_price, getString(R.string.text_f_price, item.get("need_to_paid")));

        holder.setTextById(R.id.tv_status, getString(R.string.text_has_been_completed));
    }

}
