/*
 * A TextView that acts as a Checkable and flips its checked state on each click. Each change adds
 * or removes state_checked in the drawable state and rewrites the text through the on or off
 * format string with textOn or textOff. It also notifies the registered OnToggleListener.
 */
package com.bellebex.ultimatefram.view.textview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Checkable;

import com.bellebex.ultimatefram.R;

public class ToggleTextView extends TypefaceTextView implements Checkable {
	private OnToggleListener listener;
	private CharSequence textOn;
	private CharSequence textOff;

	public ToggleTextView(Context context) {
		super(context);
	}

	public ToggleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void initAttributes(Context context, AttributeSet attr, int defStyle,
			int defStyleResId) {
		super.initAttributes(context, attr, defStyle, defStyleResId);
		setClickable(true);
		updateText();
	}

	/**
	 * If textOn or textOff is empty, it is filled from the current text, so the first call during
	 * construction captures the XML text as both labels before it is replaced by the formatted
	 * text.
	 */
	private void updateText() {
		boolean checked = isChecked();
		if (TextUtils.isEmpty(textOn))
			textOn = getText();
		if (TextUtils.isEmpty(textOff))
			textOff = getText();
		if (checked)
			setText(getResources().getString(R.string.text_f_toggle_on, textOn));
		else
			setText(getResources().getString(R.string.text_f_toggle_off,
					textOff));
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick lets a click listener already see the new checked
		// state.
		toggle();
		boolean handled = super.performClick();
		if (!handled) {
			// View only makes a sound effect if the onClickListener was
			// called, so we'll need to make one here instead.
			playSoundEffect(SoundEffectConstants.CLICK);
		}
		return handled;
	}

	/**
	 * This field has no initializer, so the false it holds when initAttributes runs from the
	 * superclass constructor is not reset. textOn and textOff keep the values captured there for
	 * the same reason.
	 */
	private boolean checked;

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value does nothing, so the listener only hears real changes and the
		// text is not rebuilt.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
			updateText();
			if (this.listener != null)
				this.listener.onToggle(this, this.checked);
		}
	}

	private static final int[] checkedState = { android.R.attr.state_checked };

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, checkedState);
		}
		return drawableState;
	}

	public interface OnToggleListener {
		public void onToggle(ToggleTextView sp, boolean on);
	}

	public void setOnToggleListener(OnToggleListener listener) {
		this.listener = listener;
	}

	/**
	 * This only stores the label; refresh or the next toggle shows it.
	 */
	public void setTextOn(CharSequence charSequence) {
		textOn = charSequence;
	}

	public void setTextOff(CharSequence charSequence) {
		textOff = charSequence;
	}

	public void refresh() {
		updateText();
	}
}
