/*
 * A TextView that treats every size given to setTextSize as dp, converts it with
 * ViewHelper.dipToPx and applies it as pixels, whatever unit the caller passed. The constructors
 * chain down to initAttributes, which subclasses override and extend by calling super first. That
 * call runs from this class's constructor, before any subclass field initializers.
 */
package com.bellebex.ultimatefram.view.textview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ViewHelper;

/**
 * TextView whose text sizes are always passed through
 * {@link ViewHelper#dipToPx} and applied as pixels.
 */
public class CompatTextView extends TextView {

	/**
	 * The one- and two-argument constructors chain to the three-argument one with the default
	 * textViewStyle, so every constructor reaches initAttributes.
	 */
	public CompatTextView(Context context) {
		this(context, null);
	}

	public CompatTextView(Context context, AttributeSet attr) {
		this(context, attr, android.R.attr.textViewStyle);
	}

	public CompatTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initAttributes(context, attr, defStyle, 0);
	}

	@TargetApi(21)
	public CompatTextView(Context context, AttributeSet attr, int defStyle,
			int defStyleResId) {
		super(context, attr, defStyle, defStyleResId);
		initAttributes(context, attr, defStyle, defStyleResId);
	}

	void initAttributes(Context context, AttributeSet attr, int defStyle,
			int defStyleResId) {
		TypedArray array = context.obtainStyledAttributes(attr,
				R.styleable.CompatTextView, defStyle, defStyleResId);

		// The default of 15 doubles as the "not set" marker: only a value other than 15 is
		// applied, so an explicit 15 in XML keeps the inherited text size.
		float size = array.getDimension(R.styleable.CompatTextView_compatSize,
				15);
		array.recycle();
		if (size != 15) {
			setTextSize(size);
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		// The unit argument is ignored. TextView.setTextSize(float) also calls this method, so
		// every size set by code goes through the dp conversion.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(size));
	}

}
