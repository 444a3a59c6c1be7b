/*
 * Draws a red circular badge near the top right of the text, with the count in white when it is
 * positive, and enlarges the measured size by the badge radius to make room for it. The badge
 * setters store their value and call refreshBadge, which invalidates and requests layout, so
 * onMeasure can resize the radius and onDraw can repaint. setBadgeCount also makes a hidden badge
 * visible.
 */
package com.bellebex.ultimatefram.view.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import com.bellebex.ultimatefram.bitmap.BitmapUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;

public class BadgeTextView extends TypefaceTextView {
	private int badgeCount = 0;
	private float badgeRadius = ScreenInfo.dpToPx(4f);
	/**
	 * initAttributes runs from the superclass constructor before this class's field initializers
	 * do. paint has no initializer, so the Paint created there survives, while badgeRadius and
	 * badgeVisible are reset to their initial values afterwards.
	 */
	private Paint paint;
	private float badgeTextSize = 0;
	private boolean badgeVisible = true;

	public BadgeTextView(Context context) {
		super(context);
	}

	@Override
	void initAttributes(Context context, AttributeSet attr, int defStyle,
			int defStyleResId) {
		super.initAttributes(context, attr, defStyle, defStyleResId);
		paint = new Paint();
		setGravity(Gravity.CENTER_VERTICAL);
	};

	@Override
	protected void onDraw(Canvas canvas) {
		if (badgeVisible) {
			paint.setColor(Color.RED);
			// A set badgeTextSize is treated as dp; otherwise the badge text is two fifths of the
			// view's text size, e.g. 40 px text gives 16 px badge text.
			paint.setTextSize(badgeTextSize != 0 ? ViewHelper
					.dipToPx(badgeTextSize) : (getTextSize() * 2.0f / 5));
			float startX;
			float startY;
			// The centre sits one radius in from the right padding edge. The ascent is negative,
			// so baseline plus ascent is about the top of the text, and the extra 3 px moves the
			// centre down from there.
			startX = getWidth() - getPaddingRight() - badgeRadius;
			startY = getBaseline()
					+ getPaint().getFontMetricsInt().ascent
					+ 3.0f;
			canvas.drawCircle(startX, startY, badgeRadius, paint);
			if (badgeCount > 0) {
				paint.setColor(Color.WHITE);
				Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
				// This places the text baseline so the glyphs are vertically centred on startY.
				// For example, with startY 20, top -12 and bottom 3, (20 + 20 - 3 + 12) / 2 gives
				// 24.5.
				float startXY = (startY
						+ startY
						- fontMetricsInt.bottom - fontMetricsInt.top) / 2.0f;
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(String.valueOf(badgeCount), startX, startXY,
						paint);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (badgeVisible) {
			float textWidth = BitmapUtils.getTextWidth(paint,
					String.valueOf(badgeCount));
			float textHeight = BitmapUtils.getTextHeight(paint);
			float textMaxCount = Math.max(textWidth, textHeight);

			// The radius becomes half of the larger of the current diameter and the count text's
			// width or height, truncated to an int. It is compared with its own doubled value, so
			// it can grow across measures but never shrinks; radius 6 with text 20 wide becomes
			// 10.
			badgeRadius = (int) (Math.max(badgeRadius * 2, textMaxCount) / 2);

			// Both measured width and height grow by one radius, which gives the circle drawn at
			// the top right room outside the text.
			setMeasuredDimension(
					(int) (getMeasuredWidth() + badgeRadius),
					(int) (getMeasuredHeight() + badgeRadius));
		}
	}

	public void setBadgeRadius(int radius) {
		badgeRadius = ViewHelper.dipToPx(radius);
		refreshBadge();
	}

	public void setBadgeCount(int count) {
		this.badgeCount = count;
		if (!isBadgeVisible())
			setBadgeVisible(true);
		else
			refreshBadge();
	}

	public int getBadgeCount() {
		return badgeCount;
	}

	public void setBadgeTextSize(int dp) {
		this.badgeTextSize = dp;
		refreshBadge();
	}

	private void setBadgeGravity(int gravity) {
	}

	@Override
	public void setGravity(int gravity) {
		// CENTER_VERTICAL is ORed into every gravity. A gravity with no vertical part, such as
		// LEFT, ends up vertically centred, while TOP (0x30) and BOTTOM (0x50) already contain
		// that bit and stay unchanged.
		super.setGravity(gravity | Gravity.CENTER_VERTICAL);
	}

	public void setBadgeVisible(boolean visible) {
		this.badgeVisible = visible;
		refreshBadge();
	}

	private void refreshBadge() {
		invalidate();
		requestLayout();
	}

	/**
	 * Whether the badge is drawn and taken into account when measuring.
	 * */
	public boolean isBadgeVisible() {
		return badgeVisible;
	}
}
