/*
 * Shows the result screen after an order or a payment, and decides where the user goes next.
 * initEvent reads the order type from the "i_order_type" argument into mCurrentOrderType, and
 * picks the message from it. onClick, onLeftClickListener and onKeyDown all branch on that field,
 * so the back key, the flexible bar's left button and tv_continue_shopping share one exit path.
 * Under WXPayEntryActivity or OwnActivity, tv_look_order finishes everything above MainActivity
 * and opens a screen chosen by order type. Under any other host it returns the order type and a
 * delivery bundle as an activity result instead.
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.ActivityStack;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;
import com.solmeza.shgj.personal_center.shopOutOrder.TakeoutOrderInfoFrag;
import com.solmeza.shgj.service.PropertyFeeFrag;
import com.solmeza.shgj.service.ServiceActivity;
import com.solmeza.shgj.wxapi.WXPayEntryActivity;

import java.util.Map;

/**
 * @explain 购买成功
 */
public class BuySuccessFrag extends BaseFragment implements OnClickListener {
	/**
	 * Set once in initEvent. It selects the message there, the target screen in onClick and the
	 * exit path in onLeftClickListener.
	 */
	private int mCurrentOrderType;

	@Override
	public int setContentView() {
		return R.layout.lay_buy_success;
	}

	@Override
	public void initView() {
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		getFlexibleBar().setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		setFlexLeftTextSize(80);
		setFlexLeftText(getString(R.string.text_ic_x));
		getFlexibleBar().setLeftTextColor(getResources().getColor(R.color.c_ff0018));
		setOnFlexibleClickListener();
		mCompatible.setWidthAndHeight(R.id.iv_img, 743, 470);
		mCompatible.setHeights(new int[] { R.id.tv_continue_shopping, R.id.tv_look_order }, 136);
		setOnClick(this, R.id.tv_continue_shopping, R.id.tv_look_order);

		Map<String, Object> argument = getArgument("s_integral", "i_order_type");
		// The cast unboxes the argument, so "i_order_type" must be passed as an Integer.
		mCurrentOrderType = (Integer) argument.get("i_order_type");

		// Types 4 and 5 get fixed messages. Every other type shows the text_f_buy_success text
		// with the s_integral value highlighted.
		if (mCurrentOrderType == 4) {
			setText(R.id.tv_congratulation, getString(R.string.text_congratulation_place_an_order_suceess));
		} else if (mCurrentOrderType == 5) {
			setText(R.id.tv_congratulation, getString(R.string.text_congratulation_pay_suceess));
		} else {
			// A missing or empty s_integral shows as "0", so the span below always covers at least
			// one character.
			String s_integral = ValueUtils.isAnyEmpty(argument.get("s_integral")) ? "0" : argument.get("s_integral")
					.toString();
			String info = getString(R.string.text_f_buy_success, s_integral);
			TextView tv_congratulation = (TextView) findViewById(R.id.tv_congratulation);
			SpannableStringBuilder builder = new SpannableStringBuilder(info);
			ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed));
			// The span starts at character 15 of the formatted text and covers exactly the
			// integral string. For example, "120" colours characters 15 to 17, so the format must
			// put the value at that offset.
			builder.setSpan(span, 15, 15 + s_integral.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_congratulation.setText(builder);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_look_order:
			// Holds s_position "0" when b_delivery is true and "1" otherwise, plus the order id.
			// Types 2 and 6 and the result path below use it.
			Bundle B_delivery = new Bundle();
			Map<String, Object> orderInfo = getArgument("b_delivery", "s_order_id");
			boolean b_delivery = (Boolean) orderInfo.get("b_delivery");
			B_delivery.putString("s_position", b_delivery ? "0" : "1");
			String order_id = (String) orderInfo.get("s_order_id");
			B_delivery.putString("s_order_id", order_id);

			// Clearing the stack down to MainActivity first leaves the new screen directly above
			// the main screen. The key arrays name the fragment class that the host activity
			// should show.
			if (getActivity() instanceof WXPayEntryActivity || getActivity() instanceof OwnActivity) { // 跳转到特定订单
				ActivityStack.getInstance().finishOtherActivities(MainActivity.class);
				switch (mCurrentOrderType) {
				// Type 1 opens TakeoutOrderInfoFrag for this order id.
				case 1:
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class",
							"s_order_id" }, new Object[] { "key_ultimate_frag_jump", TakeoutOrderInfoFrag.class,
							order_id }, false);
					break;
				case 2:
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class",
							"s_name", "B_delivery" }, new Object[] { "key_ultimate_frag_jump", OrderFrag.class,
							getString(R.string.text_ordinary_order), B_delivery }, false);
					break;
				// Types 3 and 4 open OrderFrag with a title and a relative list path instead of
				// the delivery bundle.
				case 3:
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class",
							"s_name", "s_url" }, new Object[] { "key_ultimate_frag_jump", OrderFrag.class,
							getString(R.string.text_group_purchase_order), "/groupbuyorder/index" }, false);
					break;
				case 4:
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class",
							"s_name", "s_url" }, new Object[] { "key_ultimate_frag_jump", OrderFrag.class,
							getString(R.string.text_integral_order), "/Myorder/integral" }, false);
					break;
				case 5:
					startActivity(ServiceActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class" },
							new Object[] { "key_ultimate_frag_jump", PropertyFeeFrag.class }, false);
					break;
				// Type 6 matches type 2, but it also passes a top-level s_position "1" beside the
				// one inside the bundle.
				case 6:
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class",
							"s_name", "B_delivery", "s_position" }, new Object[] { "key_ultimate_frag_jump",
							OrderFrag.class, getString(R.string.text_ordinary_order), B_delivery, "1" }, false);
					break;
				default:
					break;
				}
			} else {
				// Type 5 leaves the same way as the left button. Other types hand i_order_type and
				// the bundle to the caller before the stack is cleared.
				if (mCurrentOrderType == 5) {
					onLeftClickListener();
				} else {
					Intent intent = new Intent();
					intent.putExtra("i_order_type", mCurrentOrderType);
					intent.putExtra("B_delivery", B_delivery);
					setActivityResult(Activity.RESULT_OK, intent);
					ActivityStack.getInstance().finishOtherActivities(MainActivity.class);
				}
			}
			break;
		case R.id.tv_continue_shopping:
			onLeftClickListener();
			break;
		}

	}

	@Override
	public void onLeftClickListener() {
		// After a type 5 payment under WXPayEntryActivity, the property fee screen reopens on a
		// fresh stack. Other hosts return through setResult.
		if (mCurrentOrderType == 5) {
			if (getActivity() instanceof WXPayEntryActivity){
				ActivityStack.getInstance().finishOtherActivities(MainActivity.class);
				startActivity(ServiceActivity.class,
						new String[] { "what_ultimate_key", "ultimate_jump_class" },
						new Object[] { "key_ultimate_frag_jump", PropertyFeeFrag.class }, false);
			} else
				setResult(100, Activity.RESULT_OK, null, null, 1);
		} else {
			// Under OwnActivity the host activity gets buy_success = 1 before it is finished, so
			// its own caller receives that result.
			if (getActivity() instanceof OwnActivity) {
				Intent intent = new Intent();
				intent.putExtra("buy_success", 1);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			ActivityStack.getInstance().finishOtherActivities(MainActivity.class);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed. Returning true stops the default back
		// handling, so exiting goes through onLeftClickListener.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onLeftClickListener();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
