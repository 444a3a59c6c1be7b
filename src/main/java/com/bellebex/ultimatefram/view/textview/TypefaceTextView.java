/*
 * Applies a font loaded from assets, chosen by XML attributes. A typefaceModify asset path takes
 * priority; otherwise typefaceSelect picks an entry of typefaceList, and it defaults to 0, so a
 * list alone selects its first entry. setTypefaceSelect and setTypefaceAsset both end in
 * loadTypeface, which opens the asset first. If the asset fails to open, loadTypeface prints the
 * IOException and leaves the typeface unchanged.
 */
package com.bellebex.ultimatefram.view.textview;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.bellebex.ultimatefram.R;

import java.io.IOException;
import java.io.InputStream;

public class TypefaceTextView extends CompatTextView {
	/**
	 * The initializer runs after the superclass constructor has called initAttributes, so an index
	 * stored during inflation is reset to -1. typefaces has no initializer and keeps the list read
	 * there.
	 */
	private int selectedIndex = -1;
	private CharSequence[] typefaces;

	public TypefaceTextView(Context context) {
		super(context);
	}

	public TypefaceTextView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public TypefaceTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public TypefaceTextView(Context context, AttributeSet attr, int defStyle,
			int defStyleResId) {
		super(context, attr, defStyle, defStyleResId);
	}

	@Override
	void initAttributes(Context context, AttributeSet attr, int defStyle,
			int defStyleResId) {
		super.initAttributes(context, attr, defStyle, defStyleResId);

		TypedArray array = context.obtainStyledAttributes(attr,
				R.styleable.TypefaceTextView, defStyle, defStyleResId);

		String typefaceAsset = null;
		int typefaceSelect = 0;

		int n = array.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attriIndex = array.getIndex(i);

			if (attriIndex == R.styleable.TypefaceTextView_typefaceList) {
				typefaces = array.getTextArray(attriIndex);
			} else if (attriIndex == R.styleable.TypefaceTextView_typefaceModify) {
				typefaceAsset = array.getString(attriIndex);
			} else if (attriIndex == R.styleable.TypefaceTextView_typefaceSelect) {
				typefaceSelect = array.getInt(attriIndex, 0);
			}
		}

		array.recycle();
		if (typefaceAsset != null) {
			setTypefaceAsset(typefaceAsset);
		} else {
			// A negative index is rejected during inflation, and without a typefaceList the index
			// is ignored.
			if (typefaceSelect < 0) {
				throw new IllegalArgumentException(
						"The typefaceSelect num must > 0");
			} else if (typefaces != null)
				setTypefaceSelect(typefaceSelect);
		}
	}

	public void setTypefaceSelect(int typefaceSelect) {
		// The index must be within typefaces, and typefaces must have been set from XML, or this
		// call throws.
		setTypefaceAsset(typefaces[typefaceSelect].toString());
		if (typefaceSelect != selectedIndex) {
			selectedIndex = typefaceSelect;
			invalidate();
		}
	}

	public void setTypefaceAsset(String typefaceAsset) {
		loadTypeface(typefaceAsset);

	}

	private void loadTypeface(String assetPath) {
		AssetManager mgr = getContext().getAssets();
		try {
			// AssetManager.open throws IOException for a missing asset, so opening acts as an
			// existence check. The stream is closed in finally whether or not createFromAsset
			// succeeds.
			InputStream inputStream = mgr.open(assetPath);
			if (inputStream != null) {
				try {
					Typeface tf = Typeface.createFromAsset(mgr, assetPath);
					setTypeface(tf);
				} finally {
					inputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
