/*
 * Shows one order as a shop header, a list of goods rows and a footer with totals, payment,
 * contact and date. initEvent reads sn and s_type before calling super and then adds the header
 * and footer views. openUrl sends both values to cdKeyInfo. onConnComplete fills the header and
 * footer from the reply and hides the shipping, red packet and points lines when their amount is
 * empty or zero. It also stores the first goods row's shop_id in sId, which the header click uses
 * to open that shop, or ignores while sId is null.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.ShopCenterFrag;

import java.util.List;
import java.util.Map;

public class OrderDetailFrag extends BaseRecyclerFragment implements View.OnClickListener {

	@Override
	public void initEvent(Bundle intent) {
		// Both arguments must be present, because a missing one throws NullPointerException on
		// toString; they are set before super.initEvent so openUrl has them for any request.
		Map<String, Object> args = getArgument(new String[] { "sn", "s_type" });
		mSn = args.get("sn").toString();
		mType = args.get("s_type").toString();
		super.initEvent(intent);
		setListBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		// The footer and header are inflated against the recycler without being attached;
		// onConnComplete finds them again as the first entries of getFooterViewList and
		// getHeaderViewList.
		View footView = LayoutInflater.from(getActivity()).inflate(
				R.layout.lay_order_detail_footer, getRecyclerView(), false);
		addFooterView(footView);
		View headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.lay_order_detail_header, getRecyclerView(), false);
		// Only the lin_header area gets the click handler.
		setOnClick(this, new View[] { headView.findViewById(R.id.lin_header) });
		addHeaderView(headView);
		removeCurrentItemDecoration();
	}

	private String mSn;
	private String mType;

	@Override
	public void onConnComplete(String data, int method, Object... params) {
		Map<String, Object> map = JsonUtils
				.parseMapWithKeys(
						data,
						new String[] { "id", "photo", "title", "order_amount",
								"bonus_money", "shipping_fee", "goodslist",
								"order_id", "order_sn", "add_time",
								"pay_type", "goods_total", "nickname",
								"address", "phone", "order_amount",
								"total_integral" });
		View header = getHeaderViewList().get(0);
		ImageLoader.display(map.get("photo"),
				(ImageView) header.findViewById(R.id.iv_img));
		setText(header.findViewById(R.id.tv_name_of_shop), map.get("title"));
		View footer = getFooterViewList().get(0);
		// An empty order_amount shows "¥ 0"; any other value is shown unchanged after the yen
		// sign.
		setText(footer.findViewById(R.id.tv_total), isEmpty(map
				.get("order_amount")) ? "¥ 0" : "¥ " + map.get("order_amount"));
		setText(footer.findViewById(R.id.tv_number), map.get("order_sn"));
		setText(footer.findViewById(R.id.tv_payment), map.get("pay_type"));
		setText(footer.findViewById(R.id.tv_goods_name), map.get("nickname"));
		setText(footer.findViewById(R.id.tv_phone_number), map.get("phone"));
		setText(footer.findViewById(R.id.tv_shipping_address),
				map.get("address"));
		// add_time is read as seconds; an empty value is replaced by "0" so Long.valueOf never
		// gets an empty string.
		setText(
				footer.findViewById(R.id.tv_order_date),
				DateUtils2.formatSeconds(Long.valueOf(isEmpty(map
						.get("add_time")) ? "0" : map.get("add_time")
						.toString()), "yyyy-MM-dd HH:mm:ss"));

		Object postage = map.get("shipping_fee");
		Object redPic = map.get("bonus_money");
		Object integral = map.get("total_integral");
		// Each line is hidden when its value is empty or parses to 0, so a shipping_fee of "0.00"
		// hides the shipping row; a non-numeric value throws NumberFormatException.
		boolean postageGone = isEmpty(postage)
				|| Double.valueOf(postage.toString()) == 0;
		boolean picketGone = isEmpty(redPic)
				|| Double.valueOf(redPic.toString()) == 0;
		boolean integralGone = isEmpty(integral)
				|| Double.valueOf(integral.toString()) == 0;
		if (postageGone) {
			setViewVisible(footer.findViewById(R.id.rl_shipping_fee), View.GONE);
		} else {
			setViewVisible(footer.findViewById(R.id.rl_shipping_fee),
					View.VISIBLE);
			setText(footer.findViewById(R.id.tv_shipping_fee),
					String.format("¥%s", postage));
		}
		if (picketGone) {
			setViewVisible(footer.findViewById(R.id.rl_red_envelope), View.GONE);
		} else {
			setViewVisible(footer.findViewById(R.id.rl_red_envelope),
					View.VISIBLE);
			setText(footer.findViewById(R.id.tv_red_envelope),
					String.format("-¥%s", redPic));
		}
		if (integralGone) {
			setViewVisible(footer.findViewById(R.id.rl_integral), View.GONE);
		} else {
			setViewVisible(footer.findViewById(R.id.rl_integral), View.VISIBLE);
			// total_integral is divided by 100 before PriceFormat, so 250 becomes 2.5 and is shown
			// as a deduction.
			setText(footer.findViewById(R.id.tv_integral), String.format(
					"-¥%s", PriceFormat.format(Double.valueOf(integral
							.toString()) / 100)));
		}

		List<?> goods = JsonUtils.parseListWithKeys(map.get("goodslist"),
				new String[] { "goods_id", "goods_name", "goods_number",
						"goods_price", "home_img", "shop_id", "attribute_id",
						"attribute_name" });
		// The header opens the shop of the order's first goods row.
		sId = null;
		// goods may be null or empty; then sId stays null, and the header click never opens the
		// shop of an earlier reply.
		if (goods != null && !goods.isEmpty()) {
			Object shopId = ((Map<String, Object>) goods.get(0)).get("shop_id");
			sId = shopId == null ? null : shopId.toString();
		}
		insertAllData(goods);
	}

	@Override
	public void initFlexibleBar() {
		setFlexTitle("订单详情");
		setOnFlexibleClickListener();
	}

	@Override
	public void openUrl() {
		openUrl(
				Globals.Session.sessionId + "/user/index/cdKeyInfo",
				new ParamMap(new String[] { "sess_id", "order_sn", "order_type" },
						new String[] { getSessId(), mSn, mType }));
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_order_detail_item;
	}

	@Override
	public void convertItem(Object item, ItemViewHolder helper, int position) {
		Map<String, Object> data = (Map<String, Object>) item;
		helper.setTextById(R.id.tv_name, data.get("goods_name"));
		helper.setTextById(R.id.tv_attribute_name, data.get("attribute_name"));
		// An empty goods_number shows 0, and any other value gets a × prefix; an empty goods_price
		// shows "¥ 0".
		helper.setTextById(
				R.id.tv_num,
				isEmpty(data.get("goods_number")) ? 0 : "×" + data
						.get("goods_number"));
		helper.setTextById(R.id.tv_price, isEmpty(data.get("goods_price")) ? "¥ 0"
				: ("¥ " + data.get("goods_price")));
	}

	private String sId;

	@Override
	public void onClick(View v) {
		// Ignores clicks before any goods have loaded, or when the first goods row had no shop_id.
		if (sId == null) {
			return;
		}
		replaceFragment(new ShopCenterFrag().setArgument(new String[] { "s_id" },
				new Object[] { sId }), true);
	}
}
