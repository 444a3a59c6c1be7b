/*
 * Fills the inherited order-detail screen for a points order. The first header view gets the shop
 * photo and title, the first footer view gets totals, buyer details and the date, and the goods
 * list becomes the rows. Amounts are shown with the unit 积分, and the optional fee rows are hidden
 * when the fee is empty or zero.
 */
package com.solmeza.shgj.personal_center;

import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;

import java.util.Map;

/**
 * @description 积分订单详情
 */
public class IntegralOrderDetailFrag extends OrderDetailFrag {

	@Override
	public void onConnComplete(String resultJson, int tag, Object... values) {
		Map<String, Object> dataMap = JsonUtils.parseMapWithKeys(resultJson,
			"photo", "title","order_amount", "bonus_money", "shipping_fee",
			"goodslist","order_id", "order_sn", "add_time", "pay_type","goods_total", 
			"nickname", "address", "phone","order_amount");
		// This relies on the base screen having added at least one header view and one footer
		// view.
		View headerView = getHeaderViewList().get(0);
		ImageLoader.display(dataMap.get("photo"), (ImageView)headerView.findViewById(R.id.iv_img));
		setText(headerView.findViewById(R.id.tv_name_of_shop), dataMap.get("title"));
		
		View footerView = getFooterViewList().get(0);
		setText(footerView.findViewById(R.id.tv_total),
			isEmpty(dataMap.get("order_amount"))?"0 积分":dataMap.get("order_amount")+" 积分");
		setText(footerView.findViewById(R.id.tv_number), dataMap.get("order_sn"));
		setText(footerView.findViewById(R.id.tv_payment), dataMap.get("pay_type"));
		setText(footerView.findViewById(R.id.tv_goods_name), dataMap.get("nickname"));
		setText(footerView.findViewById(R.id.tv_phone_number), dataMap.get("phone"));
		setText(footerView.findViewById(R.id.tv_shipping_address), dataMap.get("address"));
		// add_time is read as seconds and shown with both date and time.
		setText(footerView.findViewById(R.id.tv_order_date), DateUtils2
				.formatSeconds(Long.valueOf(dataMap.get("add_time").toString()), "yyyy-MM-dd HH:mm:ss"));
		
		Object shippingFee=dataMap.get("shipping_fee"),bonusMoney=dataMap.get("bonus_money");
		// A fee counts only when it is present and not zero: "0.00" parses to 0 and hides the row,
		// while "5" shows "5积分". A non-numeric value throws.
		boolean hasShippingFee=!(isEmpty(shippingFee)||Double.valueOf(shippingFee.toString())==0),
				hasBonus=!(isEmpty(bonusMoney)||Double.valueOf(bonusMoney.toString())==0);
		if(!hasShippingFee){
			setViewVisible(footerView.findViewById(R.id.rl_shipping_fee), View.GONE);
		}else{
			setViewVisible(footerView.findViewById(R.id.rl_shipping_fee), View.VISIBLE);
			setText(footerView.findViewById(R.id.tv_shipping_fee),
					String.format("%s积分", shippingFee));
		}
		if(!hasBonus){
			setViewVisible(footerView.findViewById(R.id.rl_red_envelope), View.GONE);
		}else{
			setViewVisible(footerView.findViewById(R.id.rl_red_envelope), View.VISIBLE);
			setText(footerView.findViewById(R.id.tv_red_envelope),
					String.format("%s积分", bonusMoney));
		}
		// Goods rows keep only these keys; convertItem reads the name, number and price from them.
		insertAllData(JsonUtils.parseListWithKeys(
				dataMap.get("goodslist"), "goods_id", "goods_name",
				"goods_number", "goods_price","home_img","shop_id"));
	}

	@Override
	public void convertItem(Object data, ItemViewHolder holder, int position) {
		Map<String, Object> map = (Map<String, Object>) data;
		holder.setTextById(R.id.tv_name, map.get("goods_name"));
		// An empty goods_number shows 0; otherwise "×" is followed by the count, as in "×3".
		holder.setTextById(
				R.id.tv_num,
				isEmpty(map.get("goods_number"))?0:
				"×" + map.get("goods_number")
		);
		holder.setTextById(
				R.id.tv_price,
				isEmpty(map.get("goods_price"))?"0 积分":map.get("goods_price")+" 积分"
		);
	}
}
