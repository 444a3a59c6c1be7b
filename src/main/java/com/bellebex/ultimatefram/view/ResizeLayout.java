/*
 * Linear layout that reports its bounds to an optional listener after every layout pass. onLayout
 * lets the parent class place the children first, then passes l, t, r and b on, whether or not
 * changed is set.
 */
package com.bellebex.ultimatefram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 布局大小监视层
 * 
 */
public class ResizeLayout extends LinearLayout {

	private OnResizeListener resizeListener;

	public interface OnResizeListener {
		void OnResize(int l, int t, int r, int b);
	}

	public void setResizeListener(OnResizeListener l) {
		resizeListener = l;
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (resizeListener != null) {
			resizeListener.OnResize(l, t, r, b);
		}
	}
}
