/*
 * Drives the order confirmation page. It reads the raw order preview JSON passed in as s_result
 * and fills in the address, the shop and goods lists, the points and red packet rows, the payment
 * methods and the amount due. It then submits the order to /shop/commonorder/addOrder and routes
 * the reply to the matching payment flow. initEvent parses the preview once and calls its setters
 * in an order that the later ones rely on. currentMoney, redPicketMoney, integralMoney, payType,
 * bonusId and the points switch are shared state, and setCurrentMoney recomputes the total from
 * them whenever one changes. After a submit, isPay locks the discounts and makes Back ask whether
 * to resume payment.
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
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
import com.solmeza.shgj.view.ListPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述: 确定订单Frag
 */
public class ConfirmOrderFrag extends BaseNetFragment implements View.OnClickListener, IOSSwitchView.OnSwitchStateChangeListener,
		IosAlertDialog.OnIOSClickListener, ListPopup.OnDataChangeListener {
	private ListView       lv;
	/** 地址的对应ID号 */
	private String         addressId;
	private TextView       tvPhone;
	private TextView       tvAddress;
	private TextView       tvConsignee;
	private TextView       tvMoney;
	/**
	 * Raw preview JSON from the s_result argument; confirm parses it again to pull shop_list for
	 * submission.
	 */
	private Object         result;
	/** 当前选择的支付方式 */
	private int            payType;
	private TextView       tvIcAlipay;
	private TextView       tvIcWechat;
	private TextView       tvIcDelivery;
	/** 默认地址显示控件 */
	private TextView       tvDefAddress;
	/** 默认地址的容器视图显示控件 */
	private View           linAddress;
	/** 红包的金额文本(默认无金额这里是显示用) , 和后边的相对应<BR/>
	 * 这个id用的是{@link #setCurrentMoney()} */
	private TextView       tvRedPicket;
	private TextView       tvRedPicket1;
	private TextView       tvIcRedPicket;
	/** 点击红包后的时候禁用的Vew */
	private View           linRedPicket;
	/** 禁用使用积分的时候的视图块(如果为0元积分还会隐藏) */
	private View           linIntegral;
	private IOSSwitchView  switchView;
	/** 积分能抵消的现金的文本视图 */
	private TextView       tvIntegralWithMoney;
	private ScrollView     scrollView;
	/** 当前订单需要支付的金额(比如还有优惠就需要在这个基础上计算) */
	private double         currentMoney;
	/**
	 * Points awarded for the order, as given in the submit reply; passed on to BuySuccessFrag or
	 * stored in PayHelper.payHandle.
	 */
	private Object         sendIntegral;
	/** 使用的红包ID,可不传 */
	private String         bonusId;
	/**
	 * Raw bonus_list value from the preview, parsed again each time dialog 5 is built.
	 */
	private Object         bonus;
	/** 红包包括未选择使用红包的现金,上限制提供的数据为目前所能使用的所有红包 */
	private List<Map<String, Object>> bonusList;
	/** 订单是外卖还是堂食 */
	private boolean                   isDelivery;
	/** 左上角返回键点击时候的提示指令,true已经请求过确定订单 */
	private boolean                   isPay;
	/** 是否是从购物车 */
	private boolean                   isShopCart;
	/**
	 * Order list id from the latest submit reply; sent back with each later submit and null on the
	 * first one.
	 */
	private String orderListId;
	/** 选择的红包时候所造成的抵消现金,无红包的使用和不使用都是0 */
	private double                    redPicketMoney;
	/** 积分能够抵消的现金 */
	private double                    integralMoney;
	/**
	 * Labels for the delivery time dialog. The constructor puts the immediate option at index 0
	 * and setDeliveryTime appends the rest, so label i matches deliveryListTime entry i.
	 */
	private List<IosListDialog.Item>  deliveryData = new ArrayList<IosListDialog.Item>();
	/** 配送时刻表,与{@link #deliveryData}互为对应关系,这里存储时间毫秒 */
	private List<Long>    deliveryListTime = new ArrayList<Long>();
	/**
	 * Dismissed in onDestroy if set.
	 */
	private ListPopup                 mListPopup;

	@Override
	public int setContentView() {
		return R.layout.lay_confirm_order;
	}

	@Override
	public void initView() {
		lv = (ListView) findViewById(R.id.lv);
		tvPhone = (TextView) findViewById(R.id.tv_phone_num);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvConsignee = (TextView) findViewById(R.id.tv_consignee);
		tvMoney = (TextView) findViewById(R.id.tv_current_price);
		tvIcAlipay = (TextView) findViewById(R.id.tv_ic_alipay);
		tvIcWechat = (TextView) findViewById(R.id.tv_ic_wechat);
		tvIcDelivery = (TextView) findViewById(R.id.tv_ic_cash_on_delivery);
		tvDefAddress = (TextView) findViewById(R.id.tv_def_address);
		linAddress = findViewById(R.id.lin_address);
		tvRedPicket = (TextView) findViewById(R.id.tv_red_picket);
		tvRedPicket1 = (TextView) findViewById(R.id.tv_red_picket1);
		tvIcRedPicket = (TextView) findViewById(R.id.tv_ic_red_picket);
		linRedPicket = findViewById(R.id.lin_red_picket);
		linIntegral = findViewById(R.id.lin_integral);
		switchView = (IOSSwitchView) findViewById(R.id.switch_view);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		tvIntegralWithMoney = (TextView) findViewById(R.id.tv_integral_with_money);
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_confirm_orders);
		setOnClick(this, new int[] { R.id.tv_confirm, R.id.lin_alipay, R.id.lin_wechat, R.id.lin_delivery, R.id.lin_red_picket,
		           R.id.lin_address_group, R.id.tv_ic_location, R.id.lin_wallet });
		// The two Boolean casts unbox, so both b_isShopCart and b_isDelivery must be supplied.
		Map<String, Object> map = getArgument(new String[] { "s_result", "b_isShopCart", "b_isDelivery" });
		result = map.get("s_result");
		isShopCart = (Boolean) map.get("b_isShopCart");
		isDelivery = (Boolean) map.get("b_isDelivery");
		if (isDelivery) {
			setViewVisible(R.id.lin_delivery_time, View.VISIBLE);
			setOnClick(this, new int[] { R.id.tv_delivery_time });
			setText(R.id.tv_delivery_time, "立即送出");
			// Tag 0 selects the immediate-delivery entry; confirm uses this tag as the index into
			// deliveryListTime.
			setViewTag(R.id.tv_delivery_time, 0);
		} else {
			setViewVisible(R.id.lin_note, View.GONE);
		}
		// Order matters below. setAddress must run before setPayTypeList, which checks the address
		// group's visibility for cash on delivery. setIntegral and setMoney must fill
		// integralMoney and currentMoney before setPayTypeList selects a method and so triggers
		// setCurrentMoney.
		if (!ValueUtils.isAnyEmpty(new Object[] { result })) {
			Map<String, Object> resultMap = JsonUtils.parseMapWithKeys(result, new String[] { "address", "shop_list", "use_integral", "bonus_list", "send_integral", "my_integral",
			                                                           "use_integral", "integral_money", "need_to_paid", "add_address", "is_takeout", "open_time",
			                                                           "close_time", "pay_type" });
			setDeliveryTime(resultMap);
			setAddress(resultMap);
			setListAdapter(resultMap);
			setIntegral(resultMap);
			setMoney(resultMap);
			setPayTypeList(resultMap);
		}
		switchView.setOnSwitchStateChangeListener(this);
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Shows only the payment rows named in pay_type and ignores unknown paynames. It preselects
	 * the first visible row in the order Alipay, WeChat, cash on delivery, wallet, and enables the
	 * confirm button only when some row is shown.
	 */
	private void setPayTypeList(Map<String, Object> resultMap) {
		List<Map<String, Object>> map = JsonUtils.parseListWithKeys(resultMap.get("pay_type"), new String[] { "payname" });
		
		setViewVisible(R.id.lin_alipay, View.GONE);
		setViewVisible(R.id.lin_delivery, View.GONE);
		setViewVisible(R.id.lin_wechat, View.GONE);
		setViewVisible(R.id.lin_wallet, View.GONE);
		
		boolean isVisible = false;
		for (Map<String, Object> m : map) {
			String payname = m.get("payname").toString();
			switch (payname) {
			case "hdpay":
				// hdpay is offered only when the address group is visible, which setAddress has
				// already decided.
				if (TextViewUtils.getVisibility(findViewById(R.id.lin_address_group)) != View.GONE) {
					setViewVisible(R.id.lin_delivery, View.VISIBLE);
					isVisible = true;
				}
				break;
			case "wxpay":
				setViewVisible(R.id.lin_wechat, View.VISIBLE);
				isVisible = true;
				break;
			case "alipay":
				setViewVisible(R.id.lin_alipay, View.VISIBLE);
				isVisible = true;
				break;
			case "walletpay":
				setViewVisible(R.id.lin_wallet, View.VISIBLE);
				isVisible = true;
				break;
			}
		}
		if (isVisible) {
			
			View[] views = { findViewById(R.id.lin_alipay), findViewById(R.id.lin_wechat), findViewById(R.id.lin_delivery), findViewById(R.id.lin_wallet) };
			boolean isFirstLoad = false;
			for (View v : views) {
				// isFirstLoad stops at the first visible row. For example, with only wxpay and
				// walletpay, WeChat gets focus and wallet stays unticked. If cash on delivery is
				// the only row, it is selected directly without the switch prompt of dialog 3.
				if (TextViewUtils.getVisibility(v) == View.VISIBLE && !isFirstLoad) {
					setPayTypeFocus(v);
					isFirstLoad = true;
				}
			}
			setEnable(R.id.tv_confirm, isFirstLoad, new boolean[0]);
		} else {
			setEnable(R.id.tv_confirm, false, new boolean[0]);
		}
		
	}

	/**
	 * Times are built once, when the page opens. Example: opened at 12:00 with close_time 13:10,
	 * delTime is 70 minutes and 70 / 30 gives 2 slots, 12:30 and 13:00, after the immediate entry.
	 * If closing time has passed, delTime is negative and only the immediate entry exists.
	 */
	private void setDeliveryTime(Map<String, Object> resultMap) {
		if (isDelivery) {
			// 从当前时间起每隔30分钟生成一个配送时间点,直到打烊时间
			long endTime = Long.valueOf(resultMap.get("close_time").toString()) * 1000;
			long nowTime = System.currentTimeMillis();
			// Index 0 is the immediate slot and pairs with the label the constructor added, so no
			// label is added here.
			deliveryListTime.add(nowTime);
			long delTime = (endTime - nowTime) / 60000;
			for (int i = 0; i < delTime / 30; i++) {
				long time = 60 * 1000 * ((i + 1) * 30) + nowTime;
				deliveryListTime.add(time);
				deliveryData.add(new IosListDialog.Item(DateUtils2.formatDate(time, "HH:mm"), 0));
			}
		}
	}

	/**
	 * Handles the addOrder reply: it marks the order as submitted, freezes the red packet and
	 * points controls, and dispatches on pay_type. Only ALIPAY waits for a success callback before
	 * showing BuySuccessFrag. OUTLINEPAY and WALLETPAY go there at once, with order types 2 and 6.
	 */
	@Override
	public void onConnComplete(String data, int reqCode, Object[] param) {
		isPay = true;
		enablePickAndIntegral(false);
		Map<String, Object> map = JsonUtils.parseMapWithKeys(data, new String[] { "pay_type", "send_integral", "pay_info", "order_list_id" });
		Object payInfo = map.get("pay_type");
		sendIntegral = map.get("send_integral");
		// order_list_id is required here, since a null value would throw. It is stored so that a
		// later resubmit carries it.
		orderListId = map.get("order_list_id").toString();
		switch (payInfo.toString()) {
		case "ALIPAY":
			PayHelper.payByAlipay(getActivity(), map.get("pay_info").toString(), true, new PayHelper.PayCallback() {
				@Override
				public void onResult(boolean isOK) {
					// A failed Alipay payment leaves the page in the submitted state, so Back
					// offers to resume payment.
					if (isOK) {
						replaceFragment(new BuySuccessFrag().setArgument(new String[] { "s_integral", "i_order_type" },
						                                                 new Object[] { sendIntegral,
						                                                     2 }), true);
					}
				}
			});
			break;
		case "WXPAY":
			// No callback is passed for WeChat, so the points and order type are stashed in
			// PayHelper.payHandle as, e.g., "50/2".
			PayHelper.payHandle = sendIntegral + "/" + 2;
			PayHelper.payByWechat(getActivity(), JsonUtils.parseMapWithKeys(map.get("pay_info"), new String[] { "prepayId" }));
			break;
		case "OUTLINEPAY":
			replaceFragment(new BuySuccessFrag().setArgument(new String[] { "s_integral", "i_order_type", "b_delivery" },
					                                                 new Object[] {sendIntegral, 2, true}), true);
			break;
		case "WALLETPAY":
			replaceFragment(new BuySuccessFrag().setArgument(new String[] { "s_integral", "i_order_type", "b_delivery" },
					                                                 new Object[] { sendIntegral,6, true}), true);
		}
	}

	/***
	 * 启用或禁用红包和是否使用积分的点击事件(确定了订单后禁用)
	 */
	private void enablePickAndIntegral(boolean isEnble) {
		// Flags pair with views by position, so both arrays list eight entries.
		setEnables(new View[] { tvRedPicket1, tvRedPicket, tvIcRedPicket, linRedPicket, switchView, tvIntegralWithMoney, findViewById(R.id.tv_integral_num),
			findViewById(R.id.tv_temp) },
			new boolean[] { isEnble, isEnble, isEnble, isEnble, isEnble, isEnble, isEnble,
			    isEnble });
		// The blue-bordered background marks the red packet row as usable and the grey one as
		// locked.
		if (isEnble) {
			linRedPicket.setBackgroundResource(R.drawable.bg_stroke_18b4ed_1_corner_2_solid_white);
		} else {
			linRedPicket.setBackgroundResource(R.drawable.bg_stroke_c9c9c9_1_corner_4);
		}
	}

	/**
	 * Before a submit the title-bar back simply pops; afterwards it asks before leaving an unpaid
	 * order.
	 */
	@Override
	public void onLeftClickListener() {
		if (isPay) {
			showDialog(1, null, null);
		} else {
			popBackStack();
		}
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id, android.os.Bundle bundle, Object params) {
		Dialog dlg = null;
		switch (id) {
		// Dialogs 1 and 2 are identical: 1 comes from the title bar and 2 from the Back key.
		// Neither carries data, so onIOSClick treats their buttons as resume payment or leave.
		case 1:
			dlg = new IosAlertDialog(getActivity()).setTitle(getString(R.string.text_order_not_complete)).setMessage(getString(R.string.text_confirm_back))
			                                       .setNegativeText(getString(R.string.text_back)).setPositiveText(getString(R.string.text_continue_payment)).setOnIOSClickListener(ConfirmOrderFrag.this);
			break;
		case 2:
			dlg = new IosAlertDialog(getActivity()).setTitle(getString(R.string.text_order_not_complete)).setMessage(getString(R.string.text_confirm_back))
			                                       .setNegativeText(getString(R.string.text_back)).setPositiveText(getString(R.string.text_continue_payment)).setOnIOSClickListener(ConfirmOrderFrag.this);
			break;
		case 3:
			// Carries "change" as data so onIOSClick can tell this prompt apart from dialogs 1 and
			// 2.
			dlg = new IosAlertDialog(getActivity()).setTitle("货到付款不支持使用红包和积分,是否切换?").setOnIOSClickListener(ConfirmOrderFrag.this).setDataAndReturn("change");
			break;
			//时间选择
		case 4:
			// Positions in this dialog index deliveryListTime through DeliveryTimeClickListener.
			dlg = new IosListDialog(getActivity()).addItems(deliveryData).setOnItemClickListener(new DeliveryTimeClickListener());
			break;
			//红包选择dialog
		case 5:
			// Parsed from the raw bonus value each time the dialog is created.
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> bonuss = JsonUtils.parseListWithKeys(bonus, new String[] { "id", "bonus_money", "money_limit", "shop_id" });
			List<IosListDialog.Item> bl = new ArrayList<IosListDialog.Item>();
			// Entry 0 means no red packet, so packet i of the list appears at position i + 1,
			// which BonusClickListener undoes.
			bl.add(new IosListDialog.Item("不使用红包", 0));
			for (int i = 0; i < bonuss.size(); i++) {
				bl.add(new IosListDialog.Item(getString(R.string.text_f_cash_bonus, bonuss.get(i).get("bonus_money")), 0));
			}
			// The parsed list travels as dialog data and comes back as extra in
			// BonusClickListener.
			dlg = new IosListDialog(getActivity()).setOnItemClickListener(new BonusClickListener()).addItems(bl)
					.setData(bonuss);
			break;
		default:
			dlg = super.onCreateDialog(id, bundle, params);
			break;
		}
		return dlg;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is intercepted only after a submit; otherwise the base class handles the key.
		if (isPay && keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(2, null, null);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 验证订单数据是否完成,并提交订单
	 */
	private void confirmOrder() {
		// Nothing can be submitted without a preview. An address is required only when the address
		// group is shown; if setAddress hid it, the order goes out without one.
		if (ValueUtils.isAnyEmpty(new Object[] { result })) {
			sendMessage(null, getString(R.string.text_incomplete_information), null, 94208);
		} else {
			if (TextViewUtils.getVisibility(findViewById(R.id.lin_address_group)) == View.GONE) {
				confirm();
			} else {
				if (isEmpty(addressId)) {
					sendMessage(null, getString(R.string.text_not_have_address_please_add), null, 94208);
				} else {
					confirm();
				}
			}
		}
	}

	/**
	 * 确认订单
	 */
	private void confirm() {
		// shop_list is re-read from the raw preview, so the submitted shops are exactly those the
		// preview held. If parsing fails, shopList stays null.
		Object shopList = null;
		try {
			shopList = JsonUtils.parseObject(result).get("shop_list");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// 如果是外卖,就发时间戳过去,单位秒
		long time = isDelivery ? deliveryListTime.get((Integer) getViewTag(R.id.tv_delivery_time))/1000 : 0;
		// For delivery, the tag holds the chosen dialog position (0 by default); for example,
		// position 2 picks the second half-hour slot, and its milliseconds are divided down to
		// seconds. Dine-in orders send 0. Points go as "1" or "0" from the switch, a missing red
		// packet goes as "0", and payType becomes a channel name via PayHelper.getChannelName.
		JSONObject orderInfo = JsonUtils.toJsonObject(new String[] { "address_id", "shop_list", "is_use_integral", "bonus_id", "pay_type", "delivery_time", "remark" }, 
		                                              new Object[] {addressId, shopList, switchView.isOn() ? "1" : "0",
		                                                  bonusId == null ? "0" : bonusId, PayHelper.getChannelName(payType),
		                                                  String.valueOf(time),
		                                                  getTextViewText(R.id.et_note) });
		// Orders started from the shopping cart carry cart = 1.
		if (isShopCart) {
			try {
				orderInfo.put("cart", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The session id appears both in the path and as the sess_id parameter; orderListId is
		// null until the first reply.
		openUrl(Globals.Session.sessionId + "/shop/commonorder/addOrder", new ParamMap(new String[] { "sess_id", "order_info", "order_list_id"}, 
		                                                                                                    new String[] { getSessId(), orderInfo.toString(), orderListId }));
	}

	@Override
	public boolean isShowProgress(int reqCode) {
		// A progress indicator is shown for every request code.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			confirmOrder();
			break;
		case R.id.lin_alipay:
		case R.id.lin_wechat:
		case R.id.lin_delivery:
		case R.id.lin_wallet:
			setPaytype(v);
			break;
		case R.id.lin_address_group:
			// 2651256 is the request code that onActivityResult checks for the chosen address.
			startFragmentForResult(new MyAddressFrag().setArgument(new String[] { "b_isChoose" }, new Object[] { true }), 2651256);
			break;
		case R.id.lin_red_picket:
			showDialog(5);
			break;
		case R.id.tv_delivery_time:
			showDialog(4);
			break;
		}
	}

	/**
	 * 选择支付方式监听器
	 * @param v
	 */
	private void setPaytype(View v) {
		// A tap on cash on delivery does not apply it. Dialog 3 first asks to drop the red packet
		// and points, and onIOSClick applies the change on confirmation.
		switch (v.getId()) {
		case R.id.lin_delivery:
			showDialog(3, null, null);
			break;
		default:
			setPayTypeFocus(v);
			break;
		}
	}

	/**
	 * 设置支付方式
	 * @param v 支付方式控件
	 */
	private void setPayTypeFocus(View v) {
		// Each case clears all ticks via setDefault, ticks its own row and sets payType: 0 for
		// Alipay, 1 for WeChat, 2 for cash on delivery and 3 for wallet. Online methods re-enable
		// the discounts only while no order has been submitted.
		switch (v.getId()) {
		case R.id.lin_wechat:
			setDefault();
			if (!isPay) {
				enablePickAndIntegral(true);
			}
			tvIcWechat.setText(R.string.text_ic_big_tick);
			tvIcWechat.setTextColor(getResources().getColor(R.color.c_18b4ed));
			payType = 1;
			break;
		case R.id.lin_alipay:
			setDefault();
			if (!isPay) {
				enablePickAndIntegral(true);
			}
			tvIcAlipay.setText(R.string.text_ic_big_tick);
			tvIcAlipay.setTextColor(getResources().getColor(R.color.c_18b4ed));
			payType = 0;
			break;
		case R.id.lin_delivery:
			setDefault();
			tvIcDelivery.setText(R.string.text_ic_big_tick);
			tvIcDelivery.setTextColor(getResources().getColor(R.color.c_18b4ed));
			payType = 2;
			// Cash on delivery turns points off and drops any red packet. This keeps the shown
			// total, which setCurrentMoney computes without discounts for payType 2, in line with
			// the submitted bonus_id and is_use_integral.
			switchView.setOn(false);
			enablePickAndIntegral(false);
			// 货到付款不支持红包和积分
			tvRedPicket.setText(R.string.text_not_use_integral);
			bonusId = null;
			redPicketMoney = 0.0;
			break;
		case R.id.lin_wallet:
			setDefault();
			if (!isPay) {
				enablePickAndIntegral(true);
			}
			setText(R.id.tv_ic_wallet_pay, R.string.text_ic_big_tick);
			setTextColorResource(R.id.tv_ic_wallet_pay, R.color.c_18b4ed);
			payType = 3;
			
			break;
		}
		// Recomputed for every method, because payType 2 changes whether discounts apply.
		setCurrentMoney();
	}

	@Override
	public void onIOSClick(View view, Object params, int which) {
		// params is null for dialogs 1 and 2 and "change" for dialog 3. From 1 or 2, positive
		// resubmits the order with orderListId and negative leaves the page.
		if (params == null) {
			if (view.getId() == R.id.tv_positive) {
				confirmOrder();
			} else {
				popBackStack();
			}
		} else {
			if (view.getId() == R.id.tv_positive) {
				// Same steps as the cash-on-delivery case of setPayTypeFocus, applied once the
				// user accepts dropping the discounts; the negative button of dialog 3 changes
				// nothing.
				setDefault();
				tvIcDelivery.setText(R.string.text_ic_big_tick);
				tvIcDelivery.setTextColor(getResources().getColor(R.color.c_18b4ed));
				payType = 2;
				switchView.setOn(false);
				enablePickAndIntegral(false);
				// 货到付款不支持红包和积分
				tvRedPicket.setText(R.string.text_not_use_integral);
				bonusId = null;
				redPicketMoney = 0.0;
				setCurrentMoney();
			}
		}
	}

	/**
	 * Resets all four payment ticks to the grey hollow circle.
	 */
	private void setDefault() {
		tvIcAlipay.setText(R.string.text_ic_hollow_circle);
		tvIcAlipay.setTextColor(getResources().getColor(R.color.c_999999));
		tvIcWechat.setText(R.string.text_ic_hollow_circle);
		tvIcWechat.setTextColor(getResources().getColor(R.color.c_999999));
		tvIcDelivery.setText(R.string.text_ic_hollow_circle);
		tvIcDelivery.setTextColor(getResources().getColor(R.color.c_999999));
		setText(R.id.tv_ic_wallet_pay, R.string.text_ic_hollow_circle);
		setTextColorResource(R.id.tv_ic_wallet_pay, R.color.c_999999);
	}

	/**
	 * 设置积分
	 * @param resultMap 请求返回对象的Map数据
	 */
	private void setIntegral(Map<String, Object> resultMap) {
		// integral_money must be present. When it is zero or less, the points row is hidden.
		integralMoney = Double.valueOf(resultMap.get("integral_money").toString());
		// A missing send_integral or my_integral shows as 0.
		setText(new int[] { R.id.tv_giving_integral, R.id.tv_integral_num }, new String[] { isEmpty(resultMap.get("send_integral")) ? "0" : resultMap.get("send_integral").toString(),
			isEmpty(resultMap.get("my_integral")) ? "0" : resultMap.get("my_integral").toString() },
			new int[] { R.string.text_f_giving_integral, R.string.text_f_current_integral });
		if (integralMoney <= 0) {
			linIntegral.setVisibility(View.GONE);
		} else {
			tvIntegralWithMoney.setText(getString(R.string.text_f_with_how_many_is_worth_much_integral, resultMap.get("use_integral"), integralMoney));
		}
		// bonus keeps the raw list for dialog 5. bonusList is a separate parsed copy that gives
		// each packet a describe label and adds a no-packet entry at index 0 for onDataChange to
		// render.
		bonus = resultMap.get("bonus_list");
		// With no red packets, lin_red_picket_group and v_temp are both hidden.
		if (isEmpty(resultMap.get("bonus_list"))) {
			setViewVisible(new int[] {R.id.lin_red_picket_group, R.id.v_temp}, new int[] { View.GONE, View.GONE });
		} else {
			bonusList = JsonUtils.parseListWithKeys(resultMap.get("bonus_list"), new String[] { "id", "bonus_money", "money_limit", "shop_id" });
			for (Map<String, Object> map : bonusList) {
				map.put("describe", getString(R.string.text_f_cash_bonus, map.get("bonus_money")));
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("describe", getString(R.string.text_not_use_integral));
			bonusList.add(0, map);
			tvRedPicket.setText(R.string.text_not_use_integral);
		}
	}

	/**
	 * Binds one bonusList entry to a single-line row; every entry needs describe, which
	 * setIntegral supplies.
	 */
	@Override
	public void onDataChange(Object obj, ViewHolder handler, int position) {
		Map<String, Object> map = (Map<String, Object>) obj;
		TextView textView = (TextView) handler.findView(R.id.text1);
		textView.setSingleLine();
		handler.setTextById(R.id.text1, map.get("describe").toString());

	}

	/**
	 * 设置金额(结合优惠券和积分,积分是否使用会在该最后使用)
	 * @param resultMap 请求返回对象的Map数据
	 */
	private void setMoney(Map<String, Object> resultMap) {
		// If need_to_paid is missing, currentMoney stays 0 and the total text is not set here.
		if (!isEmpty(resultMap.get("need_to_paid"))) {
			currentMoney = Double.valueOf(resultMap.get("need_to_paid").toString());
			setCurrentMoney();
		}
	}

	/** 计算当前支付的价格 , 小于等于0的时候直接显示1分钱 */
	private void setCurrentMoney() {
		// 是否是货到付款
		boolean isOnDelivery = payType == 2;
		double money = currentMoney;	//购买商品的金额(总金额)
		if (!isOnDelivery) {	//货到付款不参与红包和积分的计算
			// This test subtracts integralMoney whatever the switch state. Example: 8.00 due, a
			// 5.00 packet and 3.00 of points give 0, so this branch runs. If the switch was last
			// changed by the user, the packet is dropped and 5.00 (switch on) or 8.00 is shown. If
			// a packet was just picked, points are switched off and 3.00 is shown.
			if (currentMoney - redPicketMoney - integralMoney <= 0) {	//购买商品总金额 - 使用优惠券完(积分只有在最后的时候在使用)
				if (switchView.isSwitchByUser()) {	//抵消后的金额已经小于等于0 , 积分开关是由用户切换的
					bonusId = null;	//清空红包ID
					tvRedPicket.setText(R.string.text_not_use_integral);	//赋值
					redPicketMoney = 0.0;	//清空红包抵消的现金
					money -= switchView.isOn() ? integralMoney : 0.0;	//总金额 - 积分能抵消的现金(如果积分开关开启)
				} else {	//选择红包引起的情况
					if (switchView.isOn()) {	//判断积分开关是否开启
						switchView.setOn(false, true);
					}		//总金额 - 红包抵消的现金
					money -= redPicketMoney;
				}
			} else {		//购买商品的金额(总金额) - (积分开关是否开启,抵消金额有区别)  -	红包抵消的现金
				// Example: 20.00 due, a 5.00 packet and 3.00 of points give 12.00 with the switch
				// on and 15.00 with it off.
				money -= (switchView.isOn() ? integralMoney : 0.0) + redPicketMoney;
			}
		}
		// Totals of zero or less display as 0.01.
		tvMoney.setText(PriceFormat.format(money <= 0 ? 0.01 : money));
	}

	@SuppressWarnings("unchecked")
	private void setListAdapter(Map<String, Object> resultMap) {
		// Each shop row is bound by ShopAdapter and gets its own nested goods list.
		if (!isEmpty(resultMap.get("shop_list"))) {
			lv.setAdapter(new ShopAdapter(getActivity(), JsonUtils.parseListWithKeys(resultMap.get("shop_list"), 
			                                                                         new String[] { "shop_id", "shop_name", "shop_logo", "goods_list", "goods_amount", "delivery_price", "order_amount", "bonus_money" }),
			                                                                         R.layout.lay_confirm_order_item));
		}
	}

	/**
	 * @描述: 商家列表Adapter
	 */
	private class ShopAdapter extends ArrayListAdapter {
		public ShopAdapter(Context mContext, List datas, int res) { super(mContext, datas, res); }

		@SuppressWarnings("unchecked")
		@Override
		public void bindView(Object item, ViewHolder handler, int position) {
			Map<String, Object> dataMap = (Map) item;
			handler.loadImageById(dataMap.get("shop_logo"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
			handler.setTextById(R.id.tv_shop_name, dataMap.get("shop_name"));
			List<Map<String, Object>> list = JsonUtils.parseListWithKeys(dataMap.get("goods_list"),
			                                                                            new String[] { "goods_id", "num", "title", 
				                                                                                           "subtitle", "original_price", "now_price", 
				                                                                                           "home_img", "attribute_name" });
			((ListView) handler.findView(R.id.lv)).setAdapter(new GoodsAdapter(getActivity(), list, R.layout.lay_confirm_order_list_item));
			
			// Total quantity across the shop's goods, e.g. nums 2 and 3 give 5; each num must
			// parse as an integer.
			int goodsNum = 0;
			for (Map<String, Object> m : list) {
				goodsNum = Integer.valueOf(m.get("num").toString()) + goodsNum;
			}
			
			// The shop's red packet deduction row shows only when bonus_money is present.
			if (ValueUtils.isAnyEmpty(new Object[] { dataMap.get("bonus_money") }) || ValueUtils.isAnyEmpty(new Object[] { dataMap.get("bonus_money") }) ) {
				handler.setVisibilityById(R.id.rl_integral_deduction, View.GONE);
			} else {
				handler.setVisibilityById(R.id.rl_integral_deduction, View.VISIBLE);
				handler.setTextById(R.id.tv_deduction, "- ¥ " + dataMap.get("bonus_money"));
			}
			
			// Shipping is hidden when missing or equal to the string "0.00".
			if (ValueUtils.isAnyEmpty(new Object[] { dataMap.get("delivery_price") }) || dataMap.get("delivery_price").equals("0.00")) {
				handler.setVisibilityById(R.id.rl_shipping_fee, View.GONE);
			} else {
				handler.setVisibilityById(R.id.rl_shipping_fee, View.VISIBLE);
				handler.setTextById(R.id.tv_shipping_fee, "¥" + dataMap.get("delivery_price"));
			}
			
			handler.setTextById(R.id.tv_money, getString(R.string.text_f_settlement, "¥ " + dataMap.get("order_amount")));
			handler.setTextById(R.id.tv_num_of_goods, getString(R.string.text_f_total_of_goods, goodsNum));
		}
	}

	/**
	 * 商品列表Adapter
	 */
	private class GoodsAdapter extends ArrayListAdapter {
		public GoodsAdapter(Context mContext, List datas, int res) { super(mContext, datas, res); }

		@Override
		public void bindView(Object item, ViewHolder handler, int position) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map) item;
			// Fields are shown as given, with an x prefix on quantity and ¥ on price.
			handler.setTextById(R.id.tv_goods_name, dataMap.get("title"));
			handler.setTextById(R.id.tv_num, "x" + dataMap.get("num"));
			handler.setTextById(R.id.tv_price, "¥" + dataMap.get("now_price"));
			handler.setTextById(R.id.tv_attribute_name, dataMap.get("attribute_name"));
		}
	}

	/**
	 * 根据地址控件初始化
	 * @param resultMap 请求返回对象的Map数据
	 */
	private void setAddress(Map<String, Object> resultMap) {
		// The address group is hidden only when both address and add_address are empty. Cash on
		// delivery is hidden with it, and confirmOrder then skips the address check.
		if (isEmpty(resultMap.get("address")) && isEmpty(resultMap.get("add_address"))) {
			setViewVisible(R.id.lin_delivery, View.GONE);
			setViewVisible(R.id.lin_address_group, View.GONE);
		} else {
			Map<String, Object> addressMap = JsonUtils.parseMapWithKeys(resultMap.get("address"), new String[] { "id", "address", "phone", "consigneename" });
			setText(new int[] {R.id.tv_phone_num}, new String[] {ValueUtils.toSafeString(addressMap.get("phone"))});
			setText(new int[] { R.id.tv_address, R.id.tv_consignee }, new String[] { ValueUtils.toSafeString(addressMap.get("address")), 
				ValueUtils.toSafeString(addressMap.get("consigneename")) }, new int[] { R.string.text_f_shipping_address, R.string.text_f_consignee });
			tvDefAddress.setVisibility(View.GONE);
			linAddress.setVisibility(View.VISIBLE);
			// addressId is what confirmOrder checks and confirm submits.
			addressId = ValueUtils.toSafeString(addressMap.get("id"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replaces the shown address and addressId with the one picked in MyAddressFrag, which
		// arrives as a JSON string in the data extra.
		if (requestCode == 2651256 && resultCode == Activity.RESULT_OK && data != null) {
			Map<String, Object> addressMap = JsonUtils.parseMapWithKeys(data.getStringExtra("data"), new String[] { "id", "phone", "consigneename", "address" });
			tvAddress.setText(getString(R.string.text_f_shipping_address, addressMap.get("address")));
			tvPhone.setText(addressMap.get("phone").toString());
			tvConsignee.setText(getString(R.string.text_f_consignee, addressMap.get("consigneename")));
			tvDefAddress.setVisibility(View.GONE);
			linAddress.setVisibility(View.VISIBLE);
			addressId = addressMap.get("id").toString();
		}
	}

	@Override
	public void onSwitchStateChange(boolean isOn) {
		// Any change of the points switch recomputes the total.
		setCurrentMoney();
	}

	@Override
	public void onDestroy() {
		// Dismissed before teardown only if one was set.
		if (mListPopup != null) {
			mListPopup.dismiss();
		}
		super.onDestroy();
	}
	
	public ConfirmOrderFrag() {
		// Index 0 of deliveryData is immediate delivery; it pairs with the nowTime that
		// setDeliveryTime puts at index 0 of deliveryListTime.
		deliveryData.add(new IosListDialog.Item("立即送出", 0));
	}
	
	
	/**
	 * 配送时间点击
	 */
	private class DeliveryTimeClickListener implements IosListDialog.OnItemClickListener {

		@Override
		public void onIOSItemClick(IosListDialog.Item item, TextView tv_dialog, int position, Object extra) {
			// Stores the position as the tag that confirm uses to look up the time in
			// deliveryListTime.
			setText(R.id.tv_delivery_time, item.getText());
			setViewTag(R.id.tv_delivery_time, position);
			
		}
		
	}
	/**
	 * 使用红包选择
	 */
	private class BonusClickListener implements IosListDialog.OnItemClickListener {
		

		@Override
		public void onIOSItemClick(IosListDialog.Item item, TextView tv_dialog, int position, Object extra) {
			Map<String, Object> b = null;
			// Position 0 maps to an empty map, so bonusId becomes null and redPicketMoney 0; other
			// positions step back one to skip the no-packet row. Clearing the switch flag below
			// makes setCurrentMoney keep this packet and turn points off when the discounts exceed
			// the total.
			if (position == 0) {	//没有选择
				b = new HashMap<String, Object>();
			} else {	//列表的第一个空出来显示不使用红包
				b = ((List<Map<String, Object>>) extra).get(position - 1);
			}
			// 标记积分开关不是由用户切换的
			switchView.setSwitchByUser(false);
			//设置文字
			tvRedPicket.setText(tv_dialog.getText());
			bonusId = isEmpty(b.get("id")) ? null : b.get("id").toString();
			//抵消掉的现金
			redPicketMoney = isEmpty(b.get("bonus_money")) ? 0.0 : Double.valueOf(b.get("bonus_money").toString());
			//重新计算现金
			setCurrentMoney();
			
		}
		
	}
}
