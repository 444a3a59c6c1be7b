/*
 * Sets view widths and heights given in dip, either on views directly or on views found by id
 * under one root, whose lookups are cached. Every size path ends in setWidthAndHeight, which
 * converts explicit sizes to pixels with ScreenInfo's scale and applies the layout params. Batch
 * methods pair arrays by index, so size arrays must be at least as long as the view or id arrays.
 */
package com.bellebex.ultimatefram.util;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class ViewHelper {
	private View				root;

	/**
	 * Maps a resource id to the view found for it; filled by findView.
	 */
	private SparseArray<View>	viewCache;

	private ViewHelper(View source) {
		if (source == null)
			throw new NullPointerException("source == null");
		viewCache = new SparseArray<View>();
		this.root = source;
	}

	public static ViewHelper from(View view) {
		return new ViewHelper(view);
	}

	/**
	 * 统一设置组件宽度
	 **/
	public void setWidths(int[] resIds, int width) {
		for (int resId : resIds) {
			setWidth(resId, width);
		}
	}

	/**
	 * 设置组件宽度
	 **/
	public void setWidth(int resId, int width) {
		setWidth(findView(resId), width);
	}

	/**
	 * 设置组件宽度
	 **/
	public static void setWidth(View view, int width) {
		setWidthAndHeight(view, width, getLayoutParams(view).height);
	}

	/**
	 * 统一设置组件高度
	 **/
	public void setHeights(int[] resIds, int height) {
		for (int resId : resIds) {
			setHeight(findView(resId), height);
		}
	}

	/**
	 * 设置组件高度
	 **/
	public void setHeight(int resId, int height) {
		setHeight(findView(resId), height);
	}
	
	/**
	 * 分别设置组件高度
	 **/
	public void setHeights(int[] resIds, int[] sizes) {
		for (int i = 0;i < resIds.length;i++) {
			setHeight(findView(resIds[i]), sizes[i]);
		}
	}

	/**
	 * 分别设置组件高度
	 **/
	public static void setHeights(View[] views, int[] sizes) {
		for (int i = 0;i < views.length;i++) {
			setHeight(views[i], sizes[i]);
		}
	}
	
	/**
	 * 统一设置组件高度
	 **/
	public static void setHeights(View[] views, int height) {
		for (View view : views) {
			setHeight(view, height);
		}
	}

	/**
	 * 设置组件高度
	 **/
	public static void setHeight(View view, int height) {
		setWidthAndHeight(view, getLayoutParams(view).width, height);
	}
	
	/**
	 * 分别设置组件尺寸
	 **/
	public static void setSizes(View[] views, int[] sizes) {
		// The same array supplies both widths and heights, so each view becomes square.
		setWidthsAndHeights(views, sizes, sizes);
	}

	/**
	 * 分别设置组件尺寸
	 **/
	public void setSizes(int[] resIds, int[] sizes) {
		setWidthsAndHeights(resIds, sizes, sizes);
	}
	
	/**
	 * 分别设置组件宽和高
	 **/
	public void setWidthsAndHeights(int[] resIds, int[] widths, int[] heights) {
		View[] views = new View[resIds.length];
		for (int i = 0;i < resIds.length;i++) {
			views[i] = findView(resIds[i]);
		}
		setWidthsAndHeights(views, widths, heights);
	}

	/**
	 * 设置组件宽和高
	 **/
	public void setWidthAndHeight(int resId, int width, int height) {
		setWidthAndHeight(findView(resId), width, height);
	}
	
	/**
	 * 设置组件尺寸
	 **/
	public void setSize(int resId, int size) {
		setSize(findView(resId), size);
	}
	
	/**
	 * 分别设置组件宽和高
	 **/
	public static void setWidthsAndHeights(View[] views, int[] widths, int[] heights) {
		for (int i = 0;i < views.length;i++) {
			setWidthAndHeight(views[i], widths[i], heights[i]);
		}
	}
	
	/**
	 * 设置组件尺寸
	 **/
	public static void setSize(View view, int size) {
		setWidthAndHeight(view, size, size);
	}

	/**
	 * 设置组件宽和高
	 **/
	public static void setWidthAndHeight(View v, int width, int height) {
		ViewGroup.LayoutParams lp = getLayoutParams(v);
		// FILL_PARENT and WRAP_CONTENT pass through unchanged; any other value is treated as dip,
		// so 48 at scale 2 becomes 96 pixels.
		lp.width = isExplicitSize(width) ? dipToPx(width) : width;
		lp.height = isExplicitSize(height) ? dipToPx(height) : height;
		v.setLayoutParams(lp);
	}

	private static boolean isExplicitSize(int size) {
		return size != ViewGroup.LayoutParams.FILL_PARENT && size != ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public static ViewGroup.LayoutParams getLayoutParams(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view without params gets new wrap-content params, which reach the view only through
		// setLayoutParams in setWidthAndHeight.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return lp;
	}

	public static int dipToPx(int dip) {
		float scale = ScreenInfo.getScale();
		float value = dip * scale;
		// Results at or below zero become 1, so an explicit 0 dip still gives a 1-pixel size.
		return value > 0 ? (int) value : 1;
	}

	public static int dipToPx(float dip) {
		float scale = ScreenInfo.getScale();
		// Subtracts 0.5 before truncating; for example, 10 dip at scale 1.5 gives 14.5 and then
		// 14.
		double value = (dip * scale) - 0.5;
		return (int) value;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		View view = viewCache.get(id);
		// A miss stores null, so an id that is not found is searched again on every call.
		if (view == null) {
			view = root.findViewById(id);
			viewCache.put(id, view);
		}
		return (T) view;
	}
}
