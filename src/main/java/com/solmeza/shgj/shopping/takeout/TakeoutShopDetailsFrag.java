/*
 * Shows one shop's details fetched from the server: name, hours, description, address, service
 * phone, favourite state, delivery terms and discount activities. initEvent binds the views and
 * reads the shop id; openUrl requests the detail endpoint chosen by the shop type argument.
 * onConnComplete handles both that detail reply and the favourite add/delete replies (flags 3 and
 * 4). The reply fills the mobile, coordinate and isCollect fields that onClick later reads. A text
 * watcher on the description collapses it to one line once it wraps, and the "more" label toggles
 * it back.
 */
package com.solmeza.shgj.shopping.takeout;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.LocationPickerFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.textview.SearchTextWatcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.GoodsReviewFrag;

import java.util.List;
import java.util.Map;

public class TakeoutShopDetailsFrag extends BaseNetFragment implements View.OnClickListener, SearchTextWatcher.TextChangeListener {

	private TextView tvShopDescribe;
	private TextView tvAddress;
	private TextView tvCollect;
	private TextView tvMore;
	/**
	 * Service phone from the last detail reply; an empty string when the reply has none, and null
	 * until the first reply.
	 */
	private String mobile;
	/**
	 * Kept as strings; "0" when the reply has no value, null until the first detail reply arrives.
	 */
	private String latitude;
	private String longitude;
	private String shopId;

	/**
	 * Mirrors the server's favourite state and picks which request the favourite tap sends: add
	 * when false, delete when true.
	 */
	private boolean isCollect;

	@Override
	protected boolean getFlexibleVisibility() {
		return false;
	}

	@Override
	public int setContentView() {
		return R.layout.lay_shop_details;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		tvShopDescribe = (TextView) findViewById(R.id.tv_shop_describe);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvCollect = (TextView) findViewById(R.id.tv_collect);
		tvMore = (TextView) findViewById(R.id.tv_more);
		// Every view here routes its tap to onClick, which dispatches on the view id.
		setOnClick(this, tvCollect, tvMore, tvCollect, findViewById(R.id.rl_service_phone),
				findViewById(R.id.lin_address_group), findViewById(R.id.tv_collect));
		// The watcher calls onTextChanged, which collapses a description that wraps onto several
		// lines.
		tvShopDescribe.addTextChangedListener(new SearchTextWatcher(this));
		mCompatible.setSize(R.id.iv_img, 278);
		// The argument must hold "s_shop_id"; toString is called on it, so an absent id throws
		// here.
		shopId = getArgument("s_shop_id").get("s_shop_id").toString();
		setViewVisible(R.id.tv_comments, View.GONE);

		// Called after the views and shopId are set, so they are ready before the base class
		// continues.
		super.initEvent(savedInstanceState);
	}

	@Override
	public void openUrl() {
		// The type argument must be an Integer. For example, type 2 gives sessionId +
		// "/shop/TakeOut/shopDetail", sent with sess_id and the current shopId.
		openUrl(Globals.Session.sessionId + "/shop" + getShopUrlByType((Integer) getArgument("i_shop_type").get("i_shop_type")),
				new ParamMap(new String[]{"sess_id", "id"}, new String[]{getSessId(), shopId}), false);
	}

	/**
	 * Switches to another shop and reloads its details with the same endpoint type.
	 */
	public void updateShopId(String shopId) {
		this.shopId = shopId;
		openUrl();
	}

	@NonNull
	private String getShopUrlByType(int type) {
		String url;
		switch (type) {
			case 1:
				url = "/Nearby/shopDetail";
				break;
			case 2:
				url = "/TakeOut/shopDetail";
				break;
			default:
				url = "/Market/shopDetail";
				break;
		}
		return url;
	}

	@Override
	public void onConnComplete(String data, int flag, Object... result) {
		// Flags 3 and 4 are the favourite add/delete replies sent from onClick. They return early
		// so their body is never parsed as shop data.
		switch (flag) {
			case 3:
				isCollect = true;
				tvCollect.setText(R.string.text_have_collect);
				tvCollect.setSelected(true);
				return;
			case 4:
				isCollect = false;
				tvCollect.setText(R.string.text_collect);
				tvCollect.setSelected(false);
				return;
		}

		// Any other flag is treated as a shop detail reply.
		Map<String, Object> shop = JsonUtils.parseMapWithKeys(data, "id", "shop_name", "shop_logo", "address", "mobile"
				, "open_time", "close_time", "longitude", "latitude", "exchange_rate", "shop_money"
				, "total_money", "score", "is_delivery", "delivery_price", "send_price", "delivery_info"
				, "goods_total", "shop_info", "is_collect", "shop_discount");
		longitude = ValueUtils.isAnyEmpty(shop.get("longitude")) ? "0" : shop.get("longitude").toString();
		latitude = ValueUtils.isAnyEmpty(shop.get("latitude")) ? "0" : shop.get("latitude").toString();
		mobile = ValueUtils.isAnyEmpty(shop.get("mobile")) ? "" : shop.get("mobile").toString();

		setText(R.id.tv_shop_name, shop.get("shop_name"));
		setText(R.id.tv_operation_time, shop.get("open_time") + "~" + shop.get("close_time"));
		setText(tvShopDescribe, shop.get("shop_info"));
		setText(tvAddress, shop.get("address"));
		setText(R.id.tv_service_phone, getString(R.string.text_f_shop_service, mobile));
		// equals(1) compares with a boxed Integer, so only a parsed integer 1 counts as collected;
		// any other value or type leaves it false.
		isCollect = shop.get("is_collect").equals(1);
		setText(tvCollect, isCollect ? getString(R.string.text_have_collect) : getString(R.string.text_collect));
		tvCollect.setSelected(isCollect);

		// Delivery terms show only when is_delivery equals "on". INVISIBLE rather than GONE keeps
		// the row's space in the layout.
		if (shop.get("is_delivery").equals("on")) {
			setViewVisible(R.id.lin_delivery_info, View.VISIBLE);
			setText(R.id.tv_up_to_send, getString(R.string.text_f_money_send, shop.get("send_price")));
			setText(R.id.tv_distribution_money, getString(R.string.text_f_shipping_fee, shop.get("delivery_price")));
		} else {
			setViewVisible(R.id.lin_delivery_info, View.INVISIBLE);
		}


		ImageLoader.displayNoListener(shop.get("shop_logo").toString(), (ImageView) findViewById(R.id.iv_img), ImageLoader.ImageSource.HTTP);

		// Each discount carries a type: "1" adds full-reduction tiers, "2" adds a free-delivery
		// threshold, "3" adds gifts. Other types are ignored.
		List<Map<String, Object>> activities = JsonUtils.parseListWithKeys(shop.get("shop_discount"), "content", "type");
		StringBuilder reduction = new StringBuilder();
		StringBuilder send = new StringBuilder();
		StringBuilder free = new StringBuilder();
		for (Map<String, Object> item : activities) {
			switch (item.get("type").toString()) {
				case "1":
					List<Map<String, Object>> list = JsonUtils.parseListWithKeys(item.get("content"), "full", "cut");
					for (Map<String, Object> activity : list) {
						// The first tier is prefixed with the resource string and a space; later
						// tiers are joined with ";". For example, tiers (20,5) and (50,15) give
						// the prefix + " 满20减5;满50减15".
						if (reduction.length() <= 0) {
							reduction.append(getString(R.string.text_ic_full_reduction_1)).append(" ");
						} else {
							reduction.append(";");
						}
						reduction.append(String.format("满%s减%s", activity.get("full"), activity.get("cut")));
					}
					break;
				case "2":
					List<Map<String, Object>> frees = JsonUtils.parseListWithKeys(item.get("content"), "full", "free");
					// Only the first entry of a free-delivery list is shown; an empty list leaves
					// the builder empty.
					if (!ValueUtils.isListEmpty(frees)) {
						free.append(getString(R.string.text_ic_full_free_1)).append(" ");
						free.append(String.format("满%s免配送费", frees.get(0).get("full")));
					}
					break;
				case "3":
					List<Map<String, Object>> sendList = JsonUtils.parseListWithKeys(item.get("content"), "full", "goods_name");

					for (Map<String, Object> activity : sendList) {
						if (send.length() <= 0) {
							send.append(getString(R.string.text_ic_full_send_1)).append(" ");
						} else {
							send.append(";");
						}
						send.append(String.format("满%s赠送%s", activity.get("full"), activity.get("goods_name")));
					}
					break;
			}
		}
		// With no activity of any type, the whole activities block is hidden.
		if (ValueUtils.isAllEmpty(reduction, send, free)) {
			setViewVisible(R.id.lin_shop_activities, View.GONE);
		} else {
			setViewVisible(R.id.lin_shop_activities, View.VISIBLE);
			if (reduction.length() > 0) {
				setViewVisible(R.id.tv_reduction, View.VISIBLE);
				// Character 0 (the first character of the prefix string) gets the accent colour at
				// size 50, and characters 1 to the end get grey at size 40. This relies on the
				// builder starting with that prefix.
				TextViewUtils.applySpans(findViewById(R.id.tv_reduction), reduction
						, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, reduction.length()}
								, new int[]{getResources().getColor(R.color.c_ff635b), getResources().getColor(R.color.c_999999)}
								, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE})
						, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, reduction.length()}
								, new int[]{50, 40}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
			} else {
				setViewVisible(R.id.tv_reduction, View.GONE);
			}
			if (send.length() > 0) {
				setViewVisible(R.id.tv_send, View.VISIBLE);
				TextViewUtils.applySpans(findViewById(R.id.tv_send), send
						, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, send.length()}
								, new int[]{getResources().getColor(R.color.c_18b4ed), getResources().getColor(R.color.c_999999)}
								, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE})
						, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, send.length()}
								, new int[]{50, 40}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
			} else {
				setViewVisible(R.id.tv_send, View.GONE);
			}
			if (free.length() > 0) {
				setViewVisible(R.id.tv_free, View.VISIBLE);
				TextViewUtils.applySpans(findViewById(R.id.tv_free), free
						, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, free.length()}
								, new int[]{getResources().getColor(R.color.c_2aae84), getResources().getColor(R.color.c_999999)}
								, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE})
						, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, free.length()}
								, new int[]{50, 40}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
			} else {
				setViewVisible(R.id.tv_free, View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Taps before the first detail reply are ignored because both coordinates are still
			// null. After it, the picker opens in navigation mode with the shown address.
			case R.id.lin_address_group:
				if (latitude != null && longitude != null) {
					replaceFragment(new LocationPickerFragment().setArgument(
							new String[]{"s_baidu_map_type", "d_latitude", "d_longitude", "s_address"}
							, new Object[]{"s_map_type_navi", latitude, longitude, tvAddress.getText().toString()})
					, true);
				}
				break;
			case R.id.tv_collect:
				if (!isCollect) {
					openUrl(Globals.Session.sessionId + "/shop/Collect/add"
							, new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), shopId}), 3);
				} else {
					openUrl(Globals.Session.sessionId + "/shop/Collect/delete"
							, new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), shopId}), 4);
				}
				// The flag changes only when the reply arrives, so the next tap sends the
				// opposite request.
				break;
			case R.id.tv_more:
				TextView tv=(TextView)v;
				// The current label text decides the direction: the "more" label expands the
				// description, any other label collapses it.
				if(tv.getText().equals(getString(R.string.text_more))){
					tvShopDescribe.setSingleLine(false);
					tvShopDescribe.setEllipsize(null);
					tv.setText(getString(R.string.text_shrink));
				}else {
					tvShopDescribe.setEllipsize(TextUtils.TruncateAt.END);
					tvShopDescribe.setSingleLine(true);
					tv.setText(getString(R.string.text_more));
				}
				break;
			case R.id.rl_service_phone:
				// mobile may be empty if the shop sent no number.
				CameraUtils.callPhone(getActivity(), mobile);
				break;

			case 110:
				replaceFragment(new GoodsReviewFrag().setArgument(new String[]{"s_shop_id"}, new Object[]{shopId}), true);
				break;
		}
	}

	@Override
	public void onTextChanged(Editable s, boolean changed) {
		// Once the description wraps past one line, the "more" label appears and the text is cut
		// to one ellipsized line.
		if(tvShopDescribe.getLineCount()>1){
			tvMore.setVisibility(View.VISIBLE);
			tvShopDescribe.setEllipsize(TextUtils.TruncateAt.END);
			tvShopDescribe.setSingleLine(true);
		}
	}
}
