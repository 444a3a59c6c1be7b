/*
 * Shows the completed-orders list using its parent's list logic, hides the status label, and
 * offers a review button on orders not yet reviewed.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.view.View;

import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;

import java.util.Map;

/**
 * 购物("已完成")
 */
public class ShoppingCompletedFrag extends ShoppingSpendingFrag {
	@Override
	protected String getOrderStatus() {
		// Parent's list uses this status value to load completed orders.
		return "2";
	}

	@Override
	protected void processOrder(ItemViewHolder holder, Map<String, Object> item) {
		holder.setVisibilityById(R.id.tv_order_status, View.GONE);

		// 如果未评论，则需要显示
		if (item.get("is_comment").equals("0")) {
			holder.setVisibilityById(R.id.lin_type, View.VISIBLE);
			holder.setTextById(R.id.tv_type, "评价");
			holder.setBackgroundResourceAt(R.id.tv_type,
					R.drawable.bg_primary_status_corner_4_selector);
			holder.findView(R.id.tv_type).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startFragmentForResult(new ReviewGoodsFrag()
							               .setArgument(new String[]{"s_order_id"},
									               new Object[]{item.get("order_id")}), 0);
				}
			});
		} else
			holder.setVisibilityById(R.id.lin_type, View.GONE);
	}
}
