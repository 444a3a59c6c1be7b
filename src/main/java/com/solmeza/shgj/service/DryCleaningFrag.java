/*
 * Reuses the shop goods page for a laundry shop whose id is not known up front. While shopId is
 * null, openUrl asks the laundry index endpoint for it with request code 10. On that reply the id
 * is stored, handed to the review and shop-details fragments that sit beside this one under the
 * parent TakeoutShopFrag, and openUrl runs again. Because shopId is now set, that second call
 * falls through to the parent's normal goods request. This fragment must be a child of
 * TakeoutShopFrag, since the parent is cast to that type.
 */
package com.solmeza.shgj.service;

import android.support.v4.app.Fragment;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.takeout.ShopGoodsFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutGoodsReviewFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopDetailsFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.List;

//干洗
public class DryCleaningFrag extends ShopGoodsFrag implements View.OnClickListener{

    @Override
    public void openUrl() {
        if (shopId == null) {
            openUrl(Globals.Session.sessionId + "/service/laundry/index",
                    new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}),
                    10, false);
        } else {
            super.openUrl();
        }
    }

    @Override
    public void onConnComplete(String response, int what, Object[] obj) {
        // Code 10 is this class's own id lookup. Every other reply belongs to ShopGoodsFrag's
        // requests.
        if (what == 10) {
            shopId = JsonUtils.parseMapWithKeys(response, new String[]{"id"}).get("id").toString();
            List<Fragment> fragments = ((TakeoutShopFrag) getParentFragment()).getChildFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof TakeoutGoodsReviewFrag) {
                    TakeoutGoodsReviewFrag reviewFrag = (TakeoutGoodsReviewFrag) f;
                    // The review fragment gets the id as argument "s_shop_id" before it is told to
                    // reload, so its request carries the new shop.
                    reviewFrag.appendArgument(new String[]{"s_shop_id"}, new Object[]{shopId});
                    reviewFrag.openUrl();
                } else if (f instanceof TakeoutShopDetailsFrag) {
                    ((TakeoutShopDetailsFrag) f).updateShopId(shopId);
                }
            }
            // Runs only after shopId has been assigned, so this call takes the super.openUrl
            // branch and does not loop.
            openUrl();
        } else {
            super.onConnComplete(response, what, obj);
        }
    }
}
