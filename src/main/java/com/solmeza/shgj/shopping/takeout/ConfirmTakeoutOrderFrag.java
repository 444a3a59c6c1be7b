/*
 * Drives the takeout checkout screen. It reads the server's order preview passed in as "s_result"
 * and fills in the address, the shops and goods, points, the red-picket bonus, delivery time slots
 * and the available pay types. It keeps the shown payable amount current as the user picks a
 * bonus, toggles points or changes pay type, then posts the order to addOrder. onConnComplete
 * routes the response into the matching payment flow. initEvent calls the setup helpers in a fixed
 * order that later steps rely on. From then on, updateOrderMoney and confirm both read the shared
 * fields mNeedToPaid, integralMoney, redPicketMoney, mIsCashDelivery, payType and bonusId.
 */
package com.solmeza.shgj.shopping.takeout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.IOSSwitchView;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;
import com.solmeza.shgj.shopping.BuySuccessFrag;
import com.solmeza.shgj.shopping.EditReceiptFrag;
import com.solmeza.shgj.view.ListPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTakeoutOrderFrag extends BaseNetFragment implements
		View.OnClickListener, IOSSwitchView.OnSwitchStateChangeListener,
		IosAlertDialog.OnIOSClickListener,
		com.solmeza.shgj.view.ListPopup.OnDataChangeListener {
	/**
	 * Id of the chosen delivery address. setAddress sets it from the preview and the address
	 * chooser result replaces it. confirm refuses to submit while the address row is visible and
	 * this is empty.
	 */
	private String addressId;
	/**
	 * Raw preview payload. confirm parses it again so that shop_list is sent back exactly as the
	 * server gave it.
	 */
	private Object result;

	private ShopAdapter mOrderAdapter;
	/**
	 * Sum of now_price × num over every good of every shop, plus each shop's delivery_price. It is
	 * shown as the order total and is the amount charged under cash on delivery.
	 */
	private double mTotalMoney;
	/**
	 * Sum of discount_sum.full_cut and discount_sum.full_free. updateOrderMoney adds it to the
	 * bonus and points deductions to form the discount label.
	 */
	private double mCouponsMoney;
	private TextView tvRedPicket;
	private boolean isShopCart;
	private IOSSwitchView switchView;
	private TextView tvIntegralWithMoney;
	/**
	 * Money value of the user's points, taken from integral_money. It is deducted only while the
	 * switch is on.
	 */
	private double integralMoney;
	/**
	 * Null until the first addOrder response. After that it is sent back with any later addOrder
	 * call, such as the one made from the continue-payment prompt.
	 */
	private String orderListId;
	private boolean isDelivery;
	/**
	 * Kept index-aligned with deliveryData. Index 0 is the moment setDeliveryTime ran and index i
	 * is that moment plus 30·i minutes. The tag on tv_delivery_time holds the chosen index.
	 */
	private List<Long> deliveryListTime = new ArrayList<Long>();
	private List<IosListDialog.Item> deliveryData = new ArrayList<>();
	/**
	 * True while cash on delivery is selected. updateOrderMoney then charges mTotalMoney and shows
	 * a zero discount, and ShopAdapter hides the shop activity rows.
	 */
	private boolean mIsCashDelivery;
	private String bonusId;
	private Object bonus;
	private double redPicketMoney;
	/**
	 * 0 for Alipay, 1 for WeChat, 2 for cash on delivery and 3 for wallet. confirm converts it
	 * with PayHelper.getChannelName.
	 */
	private int payType;
	private Object sendIntegral;
	/**
	 * Set once an addOrder response arrives. From then on, back navigation asks before leaving,
	 * and picking a pay type no longer re-enables the bonus and points controls.
	 */
	private boolean isPayed;
	/**
	 * The server's need_to_paid. It is the base from which the bonus and points are subtracted;
	 * mTotalMoney is not used for this.
	 */
	private double mNeedToPaid;
	/**
	 * An is_takeout value of 0 becomes order type 2 and any other value becomes 1, both in the
	 * success screen arguments and in the WeChat handle.
	 */
	private int isTakeout;

	/**
	 * Seeds the first delivery option so that it lines up with index 0 of deliveryListTime.
	 */
	public ConfirmTakeoutOrderFrag() {
		deliveryData.add(new IosListDialog.Item("立即送出", 0));
	}

	@Override
	public int setContentView() {
		return R.layout.lay_confirm_takeout_order;
	}

	@Override
	public void initView() {
		tvRedPicket = (TextView) findViewById(R.id.tv_red_picket);
		switchView = (IOSSwitchView) findViewById(R.id.switch_view);
		tvIntegralWithMoney = (TextView) findViewById(R.id.tv_integral_with_money);
	}

	/**
	 * Reads the arguments, shows or hides the delivery-time and note rows, then builds the screen
	 * from the parsed preview.
	 */
	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_confirm_orders);
		setOnClick(this, R.id.tv_confirm, R.id.lin_alipay, R.id.lin_wechat,
				R.id.lin_delivery, R.id.lin_red_picket, R.id.lin_address_group,
				R.id.lin_receipt, R.id.lin_wallet);
		Map<String, Object> argument = getArgument("s_result", "b_isShopCart",
				"b_isDelivery");
		result = argument.get("s_result");
		isShopCart = (boolean) argument.get("b_isShopCart");
		isDelivery = (boolean) argument.get("b_isDelivery");
		// Tag 0 selects the immediate slot, which is the first entry of deliveryListTime.
		if (isDelivery) {
			setViewVisible(R.id.lin_delivery_time, View.VISIBLE);
			setOnClick(this, R.id.lin_delivery_time);
			setText(R.id.tv_delivery_time, "立即送出");
			setViewTag(R.id.tv_delivery_time, 0);
		} else {
			setViewVisible(R.id.lin_note, View.GONE);
		}
		if (!ValueUtils.isAnyEmpty(result)) {
			Map<String, Object> map = JsonUtils.parseMapWithKeys(
					result,
					"address",
					"shop_list",
					"use_integral",
					"bonus_list",
					"send_integral",
					"my_integral",
					"use_integral",
					"integral_money",
					"need_to_paid",
					"add_address",
					"is_takeout",
					"open_time",
					"close_time",
					"discount_sum",
					"pay_type"
				);
			// Order matters. setShopInfo computes the amount before integralMoney is set, and
			// setPayTypeList then selects a pay type, which recomputes it with the integral
			// included. setPayTypeList also runs after setAddress, so it keeps cash on delivery
			// hidden when setAddress hid the address row.
			setDeliveryTime(map);
			setAddress(map);
			setShopInfo(map);
			setIntegral(map);
			setPayTypeList(map);
			// is_takeout must be present and numeric, or this line throws.
			isTakeout=Integer.valueOf(map.get("is_takeout").toString());
		}
		mCompatible.setWidthAndHeight(R.id.tv_confirm, (int) (40 * 9.25), (int) (18 * 9.35));
		compatTextSize(R.id.et_note);
		switchView.setOnSwitchStateChangeListener(this);

		// Assumes the content view's first child is the ScrollView, and scrolls it back to the top
		// after the lists are filled.
		ScrollView scrollView = (ScrollView) ((ViewGroup) getContentView())
				.getChildAt(0);
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Hides all four pay rows, then shows each row whose payname the server lists. Cash on
	 * delivery ("hdpay") is shown only if the address row is still visible. The first visible row,
	 * in the order Alipay, WeChat, cash on delivery, wallet, becomes selected. For example,
	 * [wxpay, hdpay] with an address selects WeChat. If no row is shown, the confirm button is
	 * disabled.
	 */
	private void setPayTypeList(Map<String, Object> map) {
		List<Map<String, Object>> payTypes = JsonUtils.parseListWithKeys(map.get("pay_type"), "payname");
		
		setViewVisible(R.id.lin_alipay,View.GONE);
		setViewVisible(R.id.lin_delivery,View.GONE);
		setViewVisible(R.id.lin_wechat,View.GONE);
		setViewVisible(R.id.lin_wallet,View.GONE);
		boolean atLeastOne=false;
		for (Map<String, Object> _map : payTypes) {
			switch (_map.get("payname").toString()) {
			case "alipay":
				setViewVisible(R.id.lin_alipay, View.VISIBLE);
				atLeastOne=true;
				break;
			case "hdpay":
				// Depends on setAddress having run first, since that is where the address row may
				// have been hidden.
				if (TextViewUtils.getVisibility(findViewById(R.id.lin_address_group)) != View.GONE) {
					setViewVisible(R.id.lin_delivery, View.VISIBLE);
					atLeastOne=true;
				}
				break;
			case "wxpay":
				setViewVisible(R.id.lin_wechat, View.VISIBLE);
				atLeastOne=true;
				break;
			case "walletpay":
				setViewVisible(R.id.lin_wallet, View.VISIBLE);
				atLeastOne=true;
				break;
			default:
				break;
			}
		}
		if(atLeastOne){
			View[] views = {findViewById(R.id.lin_alipay), findViewById(R.id.lin_wechat), findViewById(R.id.lin_delivery),findViewById(R.id.lin_wallet)};
			boolean isActive=false;
			// isActive lets only the first visible row be selected. Selecting cash on delivery
			// here calls setPayTypeFocus directly, so the switch prompt of dialog 3 is skipped.
			for (View v : views) {
				int vis=TextViewUtils.getVisibility(v);
				if(vis == View.VISIBLE && !isActive){
					setPayTypeFocus(v);
					isActive=true;
				}
			}
			setEnable(R.id.tv_confirm, isActive);
		}else{
			setEnable(R.id.tv_confirm, false);
		}
	}

	/**
	 * Builds the delivery time list, only when delivering. close_time is in seconds. Slots are
	 * added every 30 minutes after now, while they fit before closing time.
	 */
	private void setDeliveryTime(Map<String, Object> map) {
		if (isDelivery) {
			long closeTime = Long.valueOf(map.get("close_time").toString()) * 1000;
			long time = System.currentTimeMillis();
			deliveryListTime.add(time);
			// Integer division truncates. For example, now 12:00 and close 13:10 gives 70 minutes
			// and 70/30 = 2, so the slots are 12:30 and 13:00. A closing time already past makes
			// this negative, and only the immediate slot remains.
			long minute = (closeTime - time) / 60000;
			// one selectable slot every 30 minutes until closing time
			for (int i = 0; i < minute / 30; i++) {
				long t = time + 30 * 60 * 1000 * (i + 1);
				deliveryListTime.add(t);
				deliveryData.add(new IosListDialog.Item(DateUtils2.formatDate(t,
						"HH:mm"), 0));
			}
		}
	}

	/**
	 * Handles the addOrder response, which is the only request this screen opens. The order is
	 * marked placed and the bonus and points controls are locked before the response is routed by
	 * pay_type.
	 */
	@Override
	public void onConnComplete(String resultStr, int returnCode, Object[] params) {
		isPayed = true;
		enablePickAndIntegral(false);
		final Map<String, Object> orderMap = JsonUtils.parseMapWithKeys(resultStr, "pay_type",
				"send_integral", "pay_info", "order_list_id", "order_id");
		sendIntegral = orderMap.get("send_integral");
		// Stored so that a later resubmission reuses the same order list.
		orderListId = orderMap.get("order_list_id").toString();
		switch (orderMap.get("pay_type").toString()) {
		case "ALIPAY":
			// Only a successful Alipay result moves on to the success screen. On failure the
			// screen stays, with isPayed set, so leaving prompts first.
			PayHelper.payByAlipay(getActivity(),orderMap.get("pay_info").toString(),true,new PayHelper.PayCallback() {
				@Override
				public void onResult(boolean isSuccess) {
					if (isSuccess) {
						replaceFragment(
								new BuySuccessFrag().setArgument(new String[] {
										"s_integral", "i_order_type",
										"s_order_id" }, new Object[] {
										sendIntegral,
										isTakeout == 0 ? 2 : 1,
										orderMap.get("order_id") }), true);
					}
				}
			});
			break;
		// Offline and wallet payments need no further step and go straight to the success screen,
		// with b_delivery set.
		case "OUTLINEPAY":
		case "WALLETPAY":
			replaceFragment(
					new BuySuccessFrag().setArgument(new String[] {
							"s_integral", "i_order_type", "b_delivery",
							"s_order_id" }, new Object[] { sendIntegral,
							isTakeout == 0 ? 2 : 1, true,
							orderMap.get("order_id") }), true);
			break;
		case "WXPAY":
			// WeChat pay gets no callback here. The success-screen values are joined as
			// "integral/type/orderId" into the static PayHelper.payHandle before launching it.
			PayHelper.payHandle = sendIntegral + "/"+(isTakeout==0?2:1)+"/"+ orderMap.get("order_id");
			PayHelper.payByWechat(getActivity(),JsonUtils.parseMapWithKeys(orderMap.get("pay_info"), "prepayId"));
			break;
		default:
			break;
		}
	}

	/**
	 * Applies one enabled state to the bonus text, the bonus row, the points switch and both
	 * points labels.
	 */
	private void enablePickAndIntegral(boolean enable) {
		View[] views = { tvRedPicket, findViewById(R.id.lin_red_picket),
				switchView, tvIntegralWithMoney,
				findViewById(R.id.tv_integral_num) };
		boolean[] enables = { enable, enable, enable, enable, enable };
		setEnables(views, enables);
	}

	/**
	 * Before an order is placed the title-bar back button just pops. After that it shows the
	 * leave-or-continue prompt.
	 */
	@Override
	public void onLeftClickListener() {
		if (isPayed) {
			showDialog(1, null, null);
		} else {
			popBackStack();
		}
	}

	/**
	 * Dialog ids are 1 and 2 for the leave-or-continue prompt (this fragment is the listener), 3
	 * for the cash-on-delivery confirmation, 4 for the delivery time list and 5 for the bonus
	 * list. Any other id is left to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object data) {
		Dialog dialog;
		switch (id) {
		case 2:
		case 1:
			dialog = new IosAlertDialog(getActivity())
					.setTitle(getString(R.string.text_order_not_complete))
					.setMessage(getString(R.string.text_confirm_back))
					.setNegativeText(getString(R.string.text_back))
					.setPositiveText(getString(R.string.text_continue_payment))
					.setOnIOSClickListener(this);
			break;
		case 3:
			dialog = new IosAlertDialog(getActivity())
					.setTitle("货到付款不支持红包,积分和优惠活动,是否切换?").setOnIOSClickListener(
							new CashDeliveryListener());
			break;
		case 4:
			dialog = new IosListDialog(getActivity()).addItems(deliveryData)
					.setOnItemClickListener(new DeliveryTimeListener());
			break;
		case 5:
			// Item 0 is the "no bonus" choice, so list item i+1 maps to bonusList entry i. setData
			// passes bonusList to BonusListener as its data argument.
			List<Map<String, Object>> bonusList = JsonUtils.parseListWithKeys(bonus, "id",
					"bonus_money", "money_limit", "shop_id");
			List<IosListDialog.Item> items = new ArrayList<>();
			items.add(new IosListDialog.Item("不使用红包", 0));
			for (int i = 0; i < bonusList.size(); i++) {
				items.add(new IosListDialog.Item(getString(R.string.text_f_cash_bonus,
						bonusList.get(i).get("bonus_money")), 0));
			}
			dialog = new IosListDialog(getActivity())
					.setOnItemClickListener(new BonusListener()).addItems(
							items).setData(bonusList);
			break;
		default:
			dialog = super.onCreateDialog(id, args, data);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After an order is placed, the back key opens the leave-or-continue prompt and is
		// consumed.
		if (isPayed && keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(2, null, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Shows a message instead of submitting when the preview is empty.
	 */
	private void confirmOrder() {
		if (ValueUtils.isAnyEmpty(result)) {
			sendMessage(null, getString(R.string.text_incomplete_information), null, 94208);
		} else {
			confirm();
		}
	}

	/**
	 * Blocks submission while the address row is visible but no address is chosen. Otherwise it
	 * builds order_info and posts it with the session id and orderListId.
	 */
	private void confirm() {
		if (TextViewUtils.getVisibility(findViewById(R.id.lin_address_group)) != View.GONE && isEmpty(addressId)) {
			sendMessage(null,
					getString(R.string.text_not_have_address_please_add), null,
					94208);
		} else {
			Object shopList = null;
			try {
				JSONObject obj = JsonUtils.parseObject(result);
				shopList = obj.get("shop_list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The tag is the index chosen in dialog 4. Dividing by 1000 sends the slot in seconds,
			// and 0 is sent for orders that are not delivered.
			long deliveryTime = isDelivery ? deliveryListTime
					.get((int) getViewTag(R.id.tv_delivery_time)) / 1000 : 0;
			JSONObject orderInfo=JsonUtils.toJsonObject(
					new String[] { "address_id", "shop_list",
							"is_use_integral", "bonus_id","pay_type", "delivery_time",
							"remark", "invoice_info", },
					new Object[] {
							addressId,
							shopList,
							switchView.isOn() ? "1" : "0",
							bonusId == null ? "0" : bonusId,
							PayHelper.getChannelName(payType),
							String.valueOf(deliveryTime),
							getTextViewText(R.id.et_note),
							getTextViewText(R.id.tv_receipt) }
					);
			// cart=1 is added only when the order came from the shopping cart.
			if(isShopCart){
				try {
					orderInfo.put("cart", 1);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			ParamMap params = new ParamMap(new String[] {"sess_id", "order_info", "order_list_id"},new String[]{getSessId(), String.valueOf(orderInfo), orderListId});
			openUrl(Globals.Session.sessionId+"/shop/commonorder/addOrder", params);
		}
	}

	@Override
	public boolean isShowProgress(int returnCode) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			confirmOrder();
			break;
		case R.id.lin_delivery_time:
			showDialog(4);
			break;
		case R.id.lin_address_group:
			// The request codes used here must match the cases in onActivityResult, which read the
			// returned "data" extra.
			startFragmentForResult(new MyAddressFrag().setArgument(new String[] { "b_isChoose" },
					new Object[] { true }), 2651256);
			break;
		case R.id.lin_receipt:
			startFragmentForResult(new EditReceiptFrag().setArgument(new String[] { "text" },
					new Object[] { getTextViewText(R.id.tv_receipt) }), 0b1101111);
			break;
		case R.id.lin_red_picket:
			showDialog(5);
			break;
		case R.id.lin_alipay:
		case R.id.lin_wechat:
		case R.id.lin_delivery:
		case R.id.lin_wallet:
			setPayType(v);
			break;
		}
	}

	/**
	 * Cash on delivery asks for confirmation first through dialog 3, because it drops the bonus
	 * and points. The other rows are selected at once.
	 */
	private void setPayType(View v) {
		switch (v.getId()) {
		case R.id.lin_delivery:
			showDialog(3, null, null);
			break;
		default:
			setPayTypeFocus(v);
		}
	}

	/**
	 * Marks one pay row as selected and records payType. Each non-cash row unlocks the bonus and
	 * points controls unless an order was already placed. Cash on delivery turns the switch off,
	 * locks the controls and clears the bonus. Afterwards the amount is recomputed and the shop
	 * list is redrawn, since its activity rows depend on mIsCashDelivery.
	 */
	private void setPayTypeFocus(View v) {
		switch (v.getId()) {
		case R.id.lin_alipay:
			setDefault();
			if (!isPayed) {
				enablePickAndIntegral(true);
			}
			setText(R.id.tv_ic_alipay, R.string.text_ic_big_tick);
			setTextColorResource(R.id.tv_ic_alipay, R.color.c_18b4ed);
			payType = 0;
			mIsCashDelivery = false;
			break;
		case R.id.lin_wechat:
			setDefault();
			if (!isPayed) {
				enablePickAndIntegral(true);
			}
			setText(R.id.tv_ic_wechat, R.string.text_ic_big_tick);
			setTextColorResource(R.id.tv_ic_wechat, R.color.c_18b4ed);
			payType = 1;
			mIsCashDelivery = false;
			break;
		case R.id.lin_delivery:
			mIsCashDelivery = true;
			setDefault();
			setText(R.id.tv_ic_cash_on_delivery, R.string.text_ic_big_tick);
			setTextColorResource(R.id.tv_ic_cash_on_delivery, R.color.c_18b4ed);
			payType = 2;
			switchView.setOn(false);
			enablePickAndIntegral(false);
			tvRedPicket.setText(R.string.text_not_use_integral);
			bonusId = null;
			redPicketMoney = 0;
			break;
		case R.id.lin_wallet:
			setDefault();
			if(!isPayed){
				enablePickAndIntegral(true);
			}
			setText(R.id.tv_ic_wallet_pay, R.string.text_ic_big_tick);
			setTextColorResource(R.id.tv_ic_wallet_pay, R.color.c_18b4ed);
			payType = 3;
			mIsCashDelivery = false;
			break;
		}
		updateOrderMoney();
		if (mOrderAdapter != null) {
			mOrderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Serves the leave-or-continue prompt. The positive button resubmits the order and the other
	 * button leaves the screen.
	 */
	@Override
	public void onIOSClick(View v, Object data, int which) {
		if (data == null) {
			if (v.getId() == R.id.tv_positive) {
				confirmOrder();
			} else {
				popBackStack();
			}
		}
	}

	/**
	 * Resets all four pay markers to the unselected icon and grey.
	 */
	private void setDefault() {
		setText(R.id.tv_ic_alipay, R.string.text_ic_hollow_circle);
		setTextColorResource(R.id.tv_ic_alipay, R.color.c_999999);
		setText(R.id.tv_ic_wechat, R.string.text_ic_hollow_circle);
		setTextColorResource(R.id.tv_ic_wechat, R.color.c_999999);
		setText(R.id.tv_ic_cash_on_delivery, R.string.text_ic_hollow_circle);
		setTextColorResource(R.id.tv_ic_cash_on_delivery, R.color.c_999999);
		setText(R.id.tv_ic_wallet_pay, R.string.text_ic_hollow_circle);
		setTextColorResource(R.id.tv_ic_wallet_pay, R.color.c_999999);
	}

	/**
	 * On the positive button, applies the same cash-on-delivery selection as setPayTypeFocus. Any
	 * other button keeps the current pay type.
	 */
	private class CashDeliveryListener implements IosAlertDialog.OnIOSClickListener {
		@Override
		public void onIOSClick(View v, Object data, int which) {
			if (v.getId() == R.id.tv_positive) {
				mIsCashDelivery = true;
				setDefault();
				setText(R.id.tv_ic_cash_on_delivery, R.string.text_ic_big_tick);
				setTextColorResource(R.id.tv_ic_cash_on_delivery,
						R.color.c_18b4ed);
				payType = 2;
				switchView.setOn(false);
				enablePickAndIntegral(false);
				tvRedPicket.setText(R.string.text_not_use_integral);
				bonusId = null;
				redPicketMoney = 0;
				updateOrderMoney();
				if (mOrderAdapter != null) {
					mOrderAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the clicked position as the tag. This works because deliveryData and deliveryListTime
	 * were filled in the same order, so confirm can use it as an index.
	 */
	private class DeliveryTimeListener implements IosListDialog.OnItemClickListener {
		@Override
		public void onIOSItemClick(IosListDialog.Item item, TextView v,
				int which, Object data) {
			setText(R.id.tv_delivery_time, item.getText());
			setViewTag(R.id.tv_delivery_time, which);
		}
	}

	/**
	 * Position 0 means no bonus and uses an empty map, which gives a null bonusId and a value of
	 * 0. Marking the switch as not changed by the user makes updateOrderMoney keep the bonus and
	 * turn points off if the two together would cover the whole amount.
	 */
	private class BonusListener implements IosListDialog.OnItemClickListener {
		@Override
		public void onIOSItemClick(IosListDialog.Item item, TextView v,
				int which, Object data) {
			Map<String, Object> map;
			if (which == 0) {
				map = new HashMap<String, Object>();
			} else {
				List<Map<String, Object>> list = (List<Map<String, Object>>) data;
				map = list.get(which - 1);
			}
			switchView.setSwitchByUser(false);
			tvRedPicket.setText(v.getText());
			bonusId = isEmpty(map.get("id")) ? null : map.get("id").toString();
			redPicketMoney = isEmpty(map.get("bonus_money")) ? 0 : Double
					.valueOf(map.get("bonus_money").toString());
			updateOrderMoney();
		}
	}

	/**
	 * Binds one shop row: its goods list, the shipping fee row (hidden when delivery_price is 0)
	 * and the discount activity rows.
	 */
	private class ShopAdapter extends ArrayListAdapter {
		public ShopAdapter(Context context, List data, int layoutId) {
			super(context, data, layoutId);
		}

		@Override
		public void bindView(final Object data, ViewHolder h, int position) {
			Map<String, Object> shop = (Map<String, Object>) data;
			h.setTextById(R.id.tv_shop_name, shop.get("shop_name"));
			ListView lv = (ListView) h.findView(R.id.lv);
			List<Map<String, Object>> goodsList = JsonUtils.parseListWithKeys(
					shop.get("goods_list"), "goods_id", "num", "title",
					"subtitle", "original_price", "now_price", "home_img",
					"attribute_name");
			lv.setAdapter(new GoodsAdapter(getActivity(), goodsList, R.layout.lay_confirm_order_goods_item));
			if (Double.valueOf(shop.get("delivery_price").toString()) == 0) {
				h.setVisibilityById(R.id.lin_extra, View.GONE);
			} else {
				h.setVisibilityById(R.id.lin_extra, View.VISIBLE);
				h.setTextById(R.id.tv_shipping_fee,
						"\u00A5" + shop.get("delivery_price"));
			}
			Map<String, Object> discount = JsonUtils.parseMapWithKeys(shop.get("discount"),
					"full_free", "full_cut", "full_give");
			boolean noFullCut = ValueUtils.isAnyEmpty(discount.get("full_cut"));
			boolean noFullGive = ValueUtils.isAnyEmpty(discount.get("full_give"));
			boolean noFullFree = ValueUtils.isAnyEmpty(discount.get("full_free"));
			// All activity rows are hidden under cash on delivery, or when the shop has none of
			// the three discounts.
			if (mIsCashDelivery || (noFullCut && noFullGive && noFullFree)) {
				h.setVisibilityById(R.id.lin_shop_activities, View.GONE);
			} else {
				h.setVisibilityById(R.id.lin_shop_activities, View.VISIBLE);
				if (noFullCut) {
					h.setVisibilityById(R.id.rl_reduction, View.GONE);
				} else {
					Map<String, Object> cut = JsonUtils.parseMapWithKeys(discount.get("full_cut"), "full", "cut");
					h.setVisibilityById(R.id.rl_reduction, View.VISIBLE);
					String reductionContent = getString(R.string.text_ic_full_reduction_1) + " 满减优惠";
					// Span ranges cover [0,1), the icon character, and [1,end), the label, at
					// sizes 55 and 48.
					h.setFormattedTextById(R.id.tv_reduction, reductionContent, new TextViewUtils.SpanConfig(
								TextViewUtils.SpanType.ForegroundColorSpan, new int[] { 0, 1 },
								new int[] { 1, reductionContent.length() },
								new int[] { getResources().getColor(R.color.c_ff635b),
										getResources().getColor(R.color.c_999999) },
								new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }),
							new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[] { 0, 1 },
									new int[] { 1, reductionContent.length() },
									new int[] { 55, 48 }, new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }));
					h.setTextById(R.id.tv_reduction_money, "- \u00A5"
							+ cut.get("cut"));
				}
				if (noFullGive) {
					h.setVisibilityById(R.id.rl_send, View.GONE);
				} else {
					h.setVisibilityById(R.id.rl_send, View.VISIBLE);
					Map<String, Object> give = JsonUtils.parseMapWithKeys(discount.get("full_give"),
							"full", "give", "goods_name");
					String sendContent = getString(R.string.text_ic_full_send_1) + " 满送活动";
					h.setFormattedTextById(R.id.tv_send, sendContent, new TextViewUtils.SpanConfig(
								TextViewUtils.SpanType.ForegroundColorSpan, new int[] { 0, 1 },
								new int[] { 1, sendContent.length() },
								new int[] { getResources().getColor(R.color.c_18b4ed),
										getResources().getColor(R.color.c_999999) },
								new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }),
							new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[] { 0, 1 },
									new int[] { 1, sendContent.length() },
									new int[] { 55, 48 }, new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }));
					h.setTextById(R.id.tv_send_content, "赠送"+ give.get("goods_name"));
				}
				if (noFullFree) {
					h.setVisibilityById(R.id.rl_free, View.GONE);
				} else {
					h.setVisibilityById(R.id.rl_free, View.VISIBLE);
					String freeContent = getString(R.string.text_ic_full_free_1) + " 满免配送费";
					h.setFormattedTextById(R.id.tv_free, freeContent, new TextViewUtils.SpanConfig(
								TextViewUtils.SpanType.ForegroundColorSpan, new int[] { 0, 1 },
								new int[] { 1, freeContent.length() },
								new int[] { getResources().getColor(R.color.c_2aae84),
										getResources().getColor(R.color.c_999999) },
								new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }),
							new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[] { 0, 1 },
									new int[] { 1, freeContent.length() },
									new int[] { 55, 48 }, new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }));
					h.setTextById(R.id.tv_free_money, "- \u00A5"
							+ shop.get("delivery_price"));
				}
			}
		}

	}

	/**
	 * Binds one goods line showing unit price × quantity and the line total. num must arrive as an
	 * Integer because of the cast.
	 */
	private class GoodsAdapter extends ArrayListAdapter {
		public GoodsAdapter(Context context, List data, int layoutId) {
			super(context, data, layoutId);
		}

		@Override
		public void bindView(final Object data, ViewHolder h, int position) {
			Map<String, Object> goods = (Map<String, Object>) data;
			h.setTextById(R.id.tv_goods_name, goods.get("title"));
			int num = (int) goods.get("num");
			Double price = Double.valueOf(goods.get("now_price").toString());
			h.setTextById(R.id.tv_num, "\u00A5" + price + "*" + num);
			h.setTextById(R.id.tv_price, "\u00A5" + PriceFormat.format(num * price));
			if (ValueUtils.isAnyEmpty(goods.get("attribute_name"))) {
				h.setVisibilityById(R.id.tv_specifications, View.GONE);
			} else {
				h.setVisibilityById(R.id.tv_specifications, View.VISIBLE);
				h.setTextById(R.id.tv_specifications,
						goods.get("attribute_name"));
			}
		}

	}

	/**
	 * Reads integral_money and shows the points to be given and the user's current points, using
	 * "0" when a value is missing. The points row is hidden when the value is 0 or less. The bonus
	 * group is hidden when bonus_list is empty.
	 */
	private void setIntegral(Map<String, Object> map) {
		integralMoney = Double.valueOf(map.get("integral_money").toString());
		setText(
			new int[] { R.id.tv_giving_integral, R.id.tv_integral_num },
			new String[] {
				isEmpty(map.get("send_integral")) ? "0" : map.get("send_integral")
						.toString(),
				isEmpty(map.get("my_integral")) ? "0" : map.get("my_integral").toString() },
			new int[] { R.string.text_f_giving_integral, R.string.text_f_current_integral }
		);
		if (integralMoney <= 0.00) {
			setViewVisible(R.id.lin_integral, View.GONE);
		} else {
			tvIntegralWithMoney.setText(getString(
					R.string.text_f_with_how_many_is_worth_much_integral, map
							.get("use_integral"), integralMoney));
		}
		// Kept so that dialog 5 can build its list on demand.
		bonus = map.get("bonus_list");
		if (isEmpty(bonus)) {
			setViewVisible(R.id.lin_red_picket_group, View.GONE);
		} else {
			tvRedPicket.setText(R.string.text_not_use_integral);
		}
	}

	/**
	 * Sets a row's text to its "describe" value on a single line.
	 */
	@Override
	public void onDataChange(Object item, ViewHolder holder, int poi) {
		Map<String, String> map = (Map<String, String>) item;
		TextView view = (TextView) holder.findView(R.id.text1);
		view.setSingleLine();
		holder.setTextById(R.id.text1, map.get("describe").toString());
	}

	/**
	 * Binds the shop list and computes mTotalMoney, mNeedToPaid and mCouponsMoney. For example,
	 * goods 12.5×2 and 8×1 with a delivery fee of 3 give a total of 36. The receipt row is hidden
	 * when the first shop's invoice is 0.
	 */
	private void setShopInfo(Map<String, Object> map) {
		if (!isEmpty(map.get("shop_list"))) {
			ListView lv = (ListView) findViewById(R.id.lv);
			List<Map<String, Object>> shopList = JsonUtils.parseListWithKeys(map.get("shop_list"),
					"shop_id", "shop_name", "shop_logo", "goods_list",
					"goods_amount", "delivery_price", "order_amount",
					"bonus_money", "discount", "invoice");
			mOrderAdapter = new ShopAdapter(getActivity(), shopList, R.layout.lay_confirm_order_take_out_item);
			lv.setAdapter(mOrderAdapter);
			if ((int) shopList.get(0).get("invoice") == 0) {
				setViewVisible(R.id.lin_receipt, View.GONE);
			}
			for (Map<String, Object> shop : shopList) {
				List<Map<String, Object>> goodsList = JsonUtils.parseListWithKeys(shop.get("goods_list"), "now_price",
								"num");
				for (Map<String, Object> goods : goodsList) {
					mTotalMoney += Double.valueOf(goods.get("now_price")
							.toString()) * Integer.valueOf(goods.get("num").toString());
				}
				mTotalMoney += Double.valueOf(shop.get("delivery_price").toString());
			}
			mNeedToPaid = Double.valueOf(map.get("need_to_paid").toString());
			Map<String, Object> discountSum = JsonUtils.parseMapWithKeys(
							map.get("discount_sum"), "full_cut", "full_free");
			mCouponsMoney = Double.valueOf(discountSum.get("full_cut")
					.toString());
			mCouponsMoney += Double.valueOf(discountSum.get("full_free")
					.toString());
			setText(R.id.tv_order_total,
					String.format("总计 \u00A5%s", PriceFormat.format(mTotalMoney)));
			// Runs before setIntegral, so integralMoney is still 0 here. setPayTypeList later
			// recomputes with the points included.
			updateOrderMoney();
		}
	}

	/**
	 * Computes the payable amount and discount shown. With cash on delivery it is mTotalMoney.
	 * Otherwise it is need_to_paid minus the selected bonus and, if the switch is on, the points.
	 * A non-positive result is shown as 0.01.
	 */
	private void updateOrderMoney() {
		double multipleMoney = 0.00;
		String money;
		if (mIsCashDelivery) {
			double d = mTotalMoney > 0 ? mTotalMoney : 0.01;
			money = PriceFormat.format(d);
		} else {
			// Checks whether the bonus and points together would cover the whole amount. For
			// example, need 20, bonus 15 and points 10 gives -5, so only one of them can apply.
			double substructionMoney = mNeedToPaid - redPicketMoney- integralMoney;
			if (substructionMoney <= 0) {
				// If the user just turned points on, the bonus is dropped and the amount is 20-10
				// = 10. If a bonus was just chosen, points are turned off and the amount is 20-15
				// = 5.
				if (switchView.isSwitchByUser()) {
					bonusId = null;
					tvRedPicket.setText(R.string.text_not_use_integral);
					redPicketMoney = 0;
					multipleMoney = switchView.isOn() ? integralMoney : 0;
					double d = mNeedToPaid - multipleMoney;
					money = PriceFormat.format(d > 0 ? d : 0.01);
				} else {
					if (switchView.isOn()) {
						switchView.setOn(false, true);
					}
					multipleMoney = redPicketMoney;
					double d = mNeedToPaid - multipleMoney;
					money = PriceFormat.format(d > 0 ? d : 0.01);
				}
			} else {
				multipleMoney = switchView.isOn()?integralMoney:0;
				multipleMoney += redPicketMoney;
				double d = mNeedToPaid - multipleMoney;
				money = PriceFormat.format(d > 0 ? d : 0.01);
			}
		}
		// The spans color the two-character label and the amount differently. The waiting line
		// below uses a three-character label.
		String textActually = String.format("实付 \u00A5%s", money);
		TextViewUtils.applySpans(findViewById(R.id.tv_order_actually_paid),
				textActually, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[] {
						0, 2 },
						new int[] { 2, textActually.length() }, new int[] {
								getResources().getColor(R.color.c_343434),
								getResources().getColor(R.color.c_ff635b) },
						new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }));
		String waitText = String.format("待支付 \u00A5%s", money);
		TextViewUtils.applySpans(findViewById(R.id.tv_actually_paid), waitText,
				new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[] { 0, 3 },
						new int[] { 3, waitText.length() }, new int[] {
								getResources().getColor(R.color.c_343434),
								getResources().getColor(R.color.c_ff635b) },
						new int[] { Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE }));
		// The discount equals the shop discounts plus the deducted bonus or points. It reads 0.00
		// under cash on delivery.
		String tv = PriceFormat.format(mCouponsMoney + multipleMoney);
		setText(R.id.tv_order_coupons, String.format("优惠 \u00A5%s",mIsCashDelivery?"0.00":tv ));
		setText(R.id.tv_coupons, String.format("已优惠 \u00A5%s",mIsCashDelivery?"0.00":tv));
	}

	/**
	 * When the preview has neither address nor add_address, the address and cash-on-delivery rows
	 * are hidden, which also lifts the address check in confirm. With no address text, a prompt to
	 * add one is shown instead.
	 */
	private void setAddress(Map<String, Object> result) {
		if (isEmpty(result.get("address")) && isEmpty(result.get("add_address"))) {
			setViewVisible(R.id.lin_delivery, View.GONE);
			setViewVisible(R.id.lin_address_group, View.GONE);
		} else {
			Map<String, Object> map = JsonUtils.parseMapWithKeys(result.get("address"),
					"id", "address", "phone", "consigneename");
			if (isEmpty(map.get("address"))) {
				setText(R.id.tv_consignee,
						R.string.text_not_have_address_please_add);
				setViewVisible(R.id.tv_address, View.GONE);
			} else {
				setText(new int[] { R.id.tv_address, R.id.tv_consignee,
						R.id.tv_phone_num }, new Object[] {
						map.get("address"), map.get("consigneename"),
						map.get("phone") });
			}
			addressId = ValueUtils.toSafeString(map.get("id"));
		}
	}

	/**
	 * Takes the chosen address, as JSON, or the receipt text from the "data" extra. Any result
	 * other than OK is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2651256:
				// The address text may have been hidden by setAddress when there was no address.
				setViewVisible(R.id.tv_address, View.VISIBLE);
				Map<String, Object> map = JsonUtils.parseMapWithKeys(data.getStringExtra("data"),
						"id", "phone", "consigneename", "address");
				addressId = map.get("id").toString();
				setText(R.id.tv_phone_num, map.get("phone"));
				setText(R.id.tv_address, map.get("address"));
				setText(R.id.tv_consignee, map.get("consigneename"));
				break;
			case 0b1101111:
				setText(R.id.tv_receipt, data.getStringExtra("data"));
				break;
			}
		}
	}

	/**
	 * Any change of the points switch recomputes the payable amount.
	 */
	@Override
	public void onSwitchStateChange(boolean isOpen) {
		updateOrderMoney();
	}

}
