/*
 * Builds a search bar in code: a rounded white box holding a search glyph, a single-line input and
 * a clear glyph, followed by a cancel label. Text typed into the input reaches onTextChanged
 * through a SearchTextWatcher, which shows or hides the clear glyph. Tapping that glyph empties
 * the input, and tapping cancel calls the registered OnCancelListener. The setters and getText
 * only forward to the input, the cancel label or the box, so they can be used at any time after
 * construction.
 */
package com.bellebex.ultimatefram.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.bellebex.ultimatefram.view.textview.SearchTextWatcher;
import com.bellebex.ultimatefram.view.textview.TypefaceTextView;

/**
 * 搜索栏
 * 
 */
public class SearchBar extends LinearLayout implements View.OnClickListener,
		SearchTextWatcher.TextChangeListener {

	private EditText searchInput;

	private TextView cancelButton;

	private TypefaceTextView clearIcon;

	private OnCancelListener cancelListener;

	private LinearLayout searchContainer;

	public SearchBar(Context context) {
		this(context, null);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.HORIZONTAL);
		// The bar fills the parent's width and has a fixed height of 163 converted by
		// ViewHelper.dipToPx. The 11dp side padding keeps the box and the cancel label off the
		// screen edges.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewHelper
				.dipToPx(163)));
		setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		setPadding((int) ScreenInfo.dpToPx(11f), 0,
				(int) ScreenInfo.dpToPx(11f), 0);
		setGravity(Gravity.CENTER_VERTICAL);

		searchContainer = new LinearLayout(getContext());
		// Width 0 with weight 1 lets the box take whatever width the cancel label leaves. The
		// input uses the same setting inside the box, between the two glyphs.
		searchContainer.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1));
		searchContainer.setOrientation(LinearLayout.HORIZONTAL);
		searchContainer.setGravity(Gravity.CENTER_VERTICAL);
		searchContainer.setPadding((int) ScreenInfo.dpToPx(7f), 0,
				(int) ScreenInfo.dpToPx(7f), 0);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.WHITE);
		shape.setStroke(1, getResources().getColor(R.color.c_c9c9c9));
		shape.setCornerRadius(ScreenInfo.dpToPx(5f));
		searchContainer.setBackgroundDrawable(shape);

		TypefaceTextView icon = new TypefaceTextView(getContext());
		// Both glyphs are characters from a bundled icon font, so they are sized with setTextSize
		// the same way as text.
		icon.setTypefaceAsset("ultimateIconfont/iconfont.ttf");
		icon.setText(R.string.text_icon_search);
		icon.setTextColor(getResources().getColor(R.color.c_999999));
		icon.setTextSize(50f);

		clearIcon = new TypefaceTextView(getContext());
		clearIcon.setTypefaceAsset("ultimateIconfont/iconfont.ttf");
		clearIcon.setText(R.string.xe6b4);
		clearIcon.setTextColor(getResources().getColor(R.color.c_999999));
		clearIcon.setTextSize(50f);
		clearIcon.setOnClickListener(new ClearTextListener());

		searchInput = new EditText(getContext());
		searchInput.setHint(android.R.string.search_go);
		searchInput.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1));
		// An empty BitmapDrawable replaces the default EditText background, so the input draws no
		// underline of its own inside the box.
		searchInput.setBackgroundDrawable(new BitmapDrawable());
		// The size is given in raw pixels from ViewHelper.dipToPx, so the input text is not scaled
		// a second time by an sp conversion.
		searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ViewHelper.dipToPx(40f));
		// This watcher drives onTextChanged below. It stays attached alongside any watcher added
		// later through addTextWatcher.
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setSingleLine();
		searchInput.setTextColor(getResources().getColor(R.color.c_343434));
		searchInput.setHintTextColor(getResources().getColor(R.color.c_999999));
		searchInput.requestFocus();
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setGravity(Gravity.CENTER_VERTICAL);
		searchInput.setPadding((int) ScreenInfo.dpToPx(10.5f),
				(int) ScreenInfo.dpToPx(8.5f),
				(int) ScreenInfo.dpToPx(10.5f),
				(int) ScreenInfo.dpToPx(8.5f));

		searchContainer.addView(icon);
		searchContainer.addView(searchInput);
		searchContainer.addView(clearIcon);

		addView(searchContainer);

		cancelButton = new CompatTextView(getContext());
		cancelButton.setTextSize(45f);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setPadding((int) ScreenInfo.dpToPx(11f), 0, 0, 0);
		addView(cancelButton);
	}

	@Override
	public void onClick(View v) {
		if (cancelListener != null) {
			cancelListener.onCancel();
		}
	}

	@Override
	public void onTextChanged(Editable editable, boolean isEmpty) {
		// INVISIBLE rather than GONE keeps the glyph's space, so the input keeps its width when
		// the text is cleared.
		if (!isEmpty) {
			clearIcon.setVisibility(View.VISIBLE);
		} else {
			clearIcon.setVisibility(View.INVISIBLE);
		}
	}

	public void setCancelListener(OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setEditorActionListener(TextView.OnEditorActionListener listener) {
		searchInput.setOnEditorActionListener(listener);
	}

	public void addTextWatcher(TextWatcher watcher) {
		searchInput.addTextChangedListener(watcher);
	}

	public void setText(String text) {
		searchInput.setText(text);
	}

	public void setHint(String text) {
		searchInput.setHint(text);
	}

	public String getText() {
		return searchInput.getText().toString();
	}

	public void setCancelVisibility(int visibility) {
		cancelButton.setVisibility(visibility);
	}

	public void setCancelTextColor(int color) {
		cancelButton.setTextColor(color);
	}

	public void setSearchViewBackgroundResource(int resId) {
		searchContainer.setBackgroundResource(resId);
	}

	private class ClearTextListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Passing null sets empty text, which goes through the attached watchers like any
			// other edit.
			searchInput.setText(null);
		}

	}

	public interface OnCancelListener {
		public void onCancel();
	}
}
