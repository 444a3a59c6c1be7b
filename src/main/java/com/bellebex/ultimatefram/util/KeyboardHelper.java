/*
 * Shows, hides and checks the soft keyboard for a view through one stored InputMethodManager. The
 * manager is a static field set only by the constructor, so getInstance must be called once before
 * any static method. Later getInstance calls keep the manager taken from the first context.
 */
package com.bellebex.ultimatefram.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class KeyboardHelper {
	private static KeyboardHelper instance;

	private static InputMethodManager inputMethodManager;

	private KeyboardHelper(Context context) {
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static KeyboardHelper getInstance(Context context) {
		if (instance == null) {
			instance = new KeyboardHelper(context);
		}
		return instance;
	}

	public static void hideAndClear(View view) {
		hideKeyboard(view);
		// Clearing applies only to TextView and its subclasses; any other view just has the
		// keyboard hidden.
		if (view instanceof TextView) {
			((TextView) view).setText(null);
		}
	}

	public static void hideKeyboard(View view) {
		ValueUtils.checkApplication(inputMethodManager);
		if (view != null) {
			// Uses the view's window token, so any view attached to the window works; a null view
			// does nothing.
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		ValueUtils.checkApplication(inputMethodManager);
		if (view != null) {
			// Focus is taken first so the keyboard targets this view. The keyboard is always shown,
			// whatever the current state.
			view.setFocusable(true);
			view.requestFocus();
			inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void showAndClear(View view) {
		showKeyboard(view);
		if (view instanceof TextView) {
			((TextView) view).setText(null);
		}
	}

	public static boolean isActive(View view) {
		ValueUtils.checkApplication(inputMethodManager);
		return inputMethodManager.isActive(view);
	}
}
