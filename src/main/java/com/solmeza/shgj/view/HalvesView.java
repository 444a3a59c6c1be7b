/*
 * Builds the price items of a horizontal row and places each one by its position among size items.
 * createPriceItem returns a vertical column with a thin grey divider above a price-and-currency
 * line. It does not add the column to this view, so the caller does that.
 */
package com.solmeza.shgj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.solmeza.shgj.R;

public class HalvesView extends LinearLayout {

	/**
	 * Kept to construct the child views in createPriceItem.
	 */
	private final Context context;

	public HalvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setHorizontalOrientation();
	}

	private void setHorizontalOrientation() {
		setOrientation(HORIZONTAL);
	}

	public View createPriceItem(String price, int index, int size) {

		LinearLayout hLl = new LinearLayout(context);
		hLl.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(context);
		tv.setTextColor(getResources().getColor(R.color.c_ff7800));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(40));
		tv.setText(price);

		TextView tvMoney = new TextView(context);
		tvMoney.setTextColor(getResources().getColor(R.color.c_676767));
		tvMoney.setText(R.string.text_money);
		tvMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(28));

		LinearLayout vllayout = new LinearLayout(context);
		vllayout.setOrientation(HORIZONTAL);
		vllayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		vllayout.addView(tv);
		vllayout.addView(tvMoney);

		View splitter = new View(context);
		// The divider is 1dp wide and 3dp tall, and sits above the price line.
		splitter.setLayoutParams(new ViewGroup.LayoutParams((int) ScreenInfo.dpToPx(1), (int) ScreenInfo.dpToPx(3)));
		splitter.setBackgroundResource(R.color.c_c9c9c9);

		// Items before the middle index (size / 2) take equal weight and align left, and items
		// after it align right. The middle item wraps and centers unless it is also the last. E.g.
		// with size 3, 0 is left, 1 is centered and 2 is right; with size 2, index 1 is the middle
		// and the last, so it goes right.
		if (size / 2 != index) {
			hLl.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
			if (size / 2 > index) {
				hLl.setGravity(Gravity.LEFT);
			} else {
				hLl.setGravity(Gravity.RIGHT);
			}
		} else {
			if (index == size - 1) {
				hLl.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
				hLl.setGravity(Gravity.RIGHT);
			} else {
				hLl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				hLl.setGravity(Gravity.CENTER);
			}
		}
		hLl.addView(splitter);
		hLl.addView(vllayout);
		return hLl;
	}
}
