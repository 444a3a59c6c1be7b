package com.bellebex.ultimatefram.view.listview.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.TextViewUtils;

/**
 * 
 * Model class for holding a recycled view for an adapter
 *
 */
public interface ViewHolder {

	<T extends View> T getRootView();

	/**
	 * Find view with given id
	 *
	 * @return view
	 */
	<T extends View> T findView(int id);

	/**
	 * Set text size
	 *
	 * @param id
	 *            id of view to set text in
	 */
	void setTextSizeById(int id, float size);

	/**
	 * Set text color
	 *
	 * @param id
	 *            id of view to set text color in
	 */
	void setTextColorById(int id, int color);

	/**
	 * Set padding of view with given id
	 *
	 * @param id
	 *            id of view to set padding in
	 */
	void setPaddingById(int id, int left, int top, int right, int bottom);

	/**
	 * Set background drawable of view with given id
	 *
	 * @param id
	 *            id of view to set background in
	 */
	void setBackgroundById(int id, Drawable background);

	/**
	 * Listener is set on the view with the given id; null clears it.
	 */
	void setOnClickListenerById(int id, View.OnClickListener listener);

	/**
	 * Set the text of the view with the given id
	 *
	 * @param id
	 *            id of view to set text in
	 */
	void setTextById(int id, Object value);
    /**
     * Set the style text of the view with the given id
     *
     * @param id          id of view to set text in
     * @param value       value to set in text
     */
    void setFormattedTextById(int id, Object value, TextViewUtils.SpanConfig... formatConfigs);
	/**
	 * Set string attribute with the name to a TextView
	 * this name is string resource in xml
	 * @param id  textViewId
	 * @param name tag use as search condition to find the string among the string resources
	 * */
	void setTextByName(int id, String name);

    /**
     * Set text to given text view
     */
    void setText(View view, Object value);

    /**
     * Set text size to given text view
     */
    void setTextSize(View view, float size);

    /**
     * Set text color to given text view
     */
    void setTextColor(View view, int color);

	/**
	 * How item is read depends on imageSource. Size may be null, as CommonViewHolder passes for
	 * drawables.
	 */
	void loadImageById(Object item, int viewId, ImageLoader.ImageSource imageSource, ImageLoader.ThumbnailSize size);

    void loadImage(Object item, ImageView imageView, ImageLoader.ImageSource imageSource, ImageLoader.ThumbnailSize size);

	void setBackgroundResById(int id, int resId);

    /**
     * Color is a string read by Color.parseColor. An empty value leaves the text color unchanged.
     */
    void setTextColorByName(int id, String color);

    void setBackgroundResource(View view, int resid);

    void setBackgroundColor(View view, int color);

	/**
	 * Set the visibility of the view with the given id
	 *
	 * @param id
	 *            id of view to set visibility in
	 */
	void setVisibilityById(int id, int visibility);
}
