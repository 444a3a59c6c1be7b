/*
 * Lists life-supermarket shops by reusing TakeoutFrag and replacing its URL, click target and
 * empty text. Tapping a shop opens TakeoutShopFrag with that row's id as s_shop_id.
 */
package com.solmeza.shgj.shopping;

import android.view.View;
import android.widget.TextView;

import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.takeout.TakeoutFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.Map;

/**
 * 生活超市
 */
public class LifeSupermarketFrag extends TakeoutFrag {

    @Override
    public String getUrl() {
        // Returns only the path appended to Globals.Session.sessionId; TakeoutFrag builds and
        // sends the request.
        return Globals.Session.sessionId + "/shop/Market/index";
    }

    @Override
    public void onRecycleItemClickListener(Object item, View v, int pos,
                                           long id, int tag) {
        Map map = (Map) item;
        replaceFragment(new TakeoutShopFrag().setArgument(
                new String[]{"s_shop_id"}, new Object[]{map.get("id")}), true);
    }

    @Override
    public void buildEmptyView() {
        // super builds the empty view first, and then only its text is replaced.
        super.buildEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1))
                .setText("暂无生活超市店铺");
    }
}
