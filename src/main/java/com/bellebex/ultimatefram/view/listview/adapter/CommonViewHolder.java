/*
 * Wraps one inflated row view, stores itself as that view's tag so a recycled row gives back the
 * same holder, and caches child lookups by view id. An adapter calls get with the list's
 * convertView and then binds data through the id-based setters. Each of those finds the child
 * through findView and forwards to the matching view-based setter, which makes the actual Android
 * or ImageLoader call.
 */
package com.bellebex.ultimatefram.view.listview.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class CommonViewHolder implements ViewHolder {

    private final View view;
    /**
     * Maps a view id to the child found under the root view. findView fills it lazily, and it
     * lasts as long as the row view does, because the holder lives in that view's tag.
     */
    private final SparseArray<View> views;
    private final BaseAdapter adapter;

    public CommonViewHolder(LayoutInflater inflater, ViewGroup parent,int layout, BaseAdapter adapter) {
        this(inflater.inflate(layout,parent,false),adapter);
    }

    public CommonViewHolder(View rootView, BaseAdapter adapter) {
        view = rootView;
        // Tagging the root is what lets get recover this holder from a recycled convertView; an
        // untagged view would make get return null.
        view.setTag(this);
        views = new SparseArray<>();
        this.adapter = adapter;
    }

    /**
     * Get the root view of the holder
     * @return root view
     */
    @Override
    public <T extends View> T getRootView() {
        // Unchecked cast: the caller's target type decides the type, and a mismatch throws
        // ClassCastException at the caller's assignment.
        return (T) view;
    }

    /**
     * A new row is inflated from layout only when convertView is null. Otherwise layout and
     * adapter are ignored and the holder stored in the tag is reused, so convertView must be a
     * view this class created.
     */
    public static CommonViewHolder get(LayoutInflater inflater, final View convertView, ViewGroup parent,
                                               final int layout, BaseAdapter adapter) {
        return convertView == null ? new CommonViewHolder(inflater, parent, layout, adapter)
                : (CommonViewHolder) convertView.getTag();
    }

    @Override
    public <T extends View> T findView(final int viewId) {
        // On a miss the root is searched once and the result stored. A null result is stored too
        // but reads back as a miss, so an id that is not in the layout is searched again on every
        // call.
        View view = views.get(viewId);
        if (view == null) {
            view = this.view.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    @Override
    public void setTextById(int viewId, Object value) {
        View view = findView(viewId);
        setText(view, value);
    }

    @Override
    public void setText(View view, Object value) {
        ((TextView) view).setText(ValueUtils.toSafeString(value));
    }



    @Override
    public void setTextByName(int viewId, String tag) {
        View view = findView(viewId);
        setTextByName(view, tag);
    }

    /**
     * 显示TextView 值为string tag
     *
     * @param view TextView
     * @param tag  string
     */
    public void setTextByName(View view, String tag) {
        // A null or empty tag clears the text, so a recycled row does not keep the previous item's
        // text.
        if (ValueUtils.isAnyEmpty(tag)) {
            setText(view, "");
        } else {
            // tag like     &#27425;&#26085;
            int id = view.getResources()
                    .getIdentifier(tag.replaceAll("&", "").replaceAll("#", "").replaceAll(";", ""),
                            "string", view.getContext().getPackageName());
            // The name looked up is the tag with every '&', '#' and ';' removed, searched as a
            // string resource in the app's own package; for example "a&b;" becomes "ab".
            // getIdentifier returns 0 when no such resource exists, and the text is then cleared.
            if (id == 0) {
                setText(view, "");
            } else {
                ((TextView) view).setText(id);
            }
        }

    }

    @Override
    public void setFormattedTextById(int viewId, Object value, TextViewUtils.SpanConfig... formatConfigs) {
        View view = findView(viewId);
        setFormattedText(view, value, formatConfigs);
    }

    /**
     * Applies the given value with the given span parts to the given view
     *
     * @param value         value that can be converted to string to set in text view
     * @param formatConfigs span parts to apply to value
     * @see TextViewUtils#applySpans(View, Object, com.bellebex.ultimatefram.util.TextViewUtils.SpanConfig...)
     */
    public void setFormattedText(View view, Object value, TextViewUtils.SpanConfig... formatConfigs) {
        TextViewUtils.applySpans(view, value, formatConfigs);
    }

    @Override
    public void setTextColorByName(int viewId, String colorName) {
        View view = findView(viewId);
        setTextColorByString(view, colorName);
    }

    public void setTextColorByString(View view, String colorName) {
        // A null or empty name leaves the current color as it is, so a recycled row keeps the
        // previous item's color. A non-empty name must be in a form Color.parseColor accepts, such
        // as "#FF0000", or parseColor throws IllegalArgumentException.
        if (!ValueUtils.isAnyEmpty(colorName)) {
            setTextColor(view, Color.parseColor(colorName));
        }
    }

    @Override
    public void setTextColorById(int viewId, int color) {
        View view = findView(viewId);
        setTextColor(view, color);
    }

    @Override
    public void setTextColor(View view, int color) {
        ((TextView) view).setTextColor(color);
    }


    @Override
    public void setTextSizeById(int viewId, float size) {
        View view = findView(viewId);
        setTextSize(view, size);
    }

    @Override
    public void setTextSize(View view, float size) {
        // A CompatTextView gets size through the one-argument setter unchanged. Any other TextView
        // has size treated as dip, converted by ViewHelper.dipToPx and applied in raw pixels.
        if (view instanceof CompatTextView) {
            ((TextView) view).setTextSize(size);
        } else {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(size));
        }
    }

    @Override
    public void setBackgroundResById(int viewId, int resId) {
        // The resource is set as the view's background, so any view type is accepted.
        setBackgroundResource(findView(viewId),resId);
    }

    public void setImageResource(View view, int resId){
        // The resource goes through ImageLoader with the DRAWABLE source and no thumbnail size
        // instead of being set on the ImageView directly. The view must be an ImageView or the
        // cast throws.
        loadImage(resId, (ImageView) view, ImageLoader.ImageSource.DRAWABLE, null);
    }

    @Override
    public void setBackgroundResource(View view, int resid) {
        view.setBackgroundResource(resid);
    }

    @Override
    public void setBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }


    @Override
    public void setBackgroundById(int viewId, Drawable background) {

       setBackgroundDrawable(findView(viewId),background);
    }
    public void setBackgroundDrawable(View view, Drawable background) {
        view.setBackgroundDrawable(background);
    }

    @Override
    public void setVisibilityById(int viewId, int visibility) {

        setVisibility(findView(viewId),visibility);
    }
    public void setVisibility(View view, int visibility){
        // Skips the call when the view already has the requested visibility.
        if (view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    @Override
    public void setPaddingById(int viewId, int left, int top, int right,
                               int bottom) {

       setPadding(findView(viewId),left,top,right,bottom);
    }

    public void setPadding(View view,int left, int top, int right,
                           int bottom){
        // Each side is taken in dp and converted by ScreenInfo.dpToPx; the int cast truncates, so
        // a converted 10.5 px becomes 10.
        view.setPadding((int)ScreenInfo.dpToPx(left), (int) ScreenInfo.dpToPx(top), (int)ScreenInfo.dpToPx(right),
                (int)ScreenInfo.dpToPx(bottom));
    }


    @Override
    public void loadImageById(Object item, int viewId, ImageLoader.ImageSource imageSource,
                              ImageLoader.ThumbnailSize size) {
        // The shorter load overloads fill in null, first for display options and then for the
        // listener, so every path ends in ImageLoader.display with those nulls.
        loadImageById(item,viewId,imageSource,size,null);
    }

    @Override
    public void loadImage(Object item, ImageView imageView, ImageLoader.ImageSource imageSource,
                            ImageLoader.ThumbnailSize size) {
        loadImage(item,imageView,imageSource,size,null);
    }

    public void loadImageById(Object item, int viewId, ImageLoader.ImageSource imageSource,
                              ImageLoader.ThumbnailSize size, DisplayImageOptions displayImageOptions) {
        loadImageById(item,viewId,imageSource,size,displayImageOptions,null);
    }

    public void loadImage(Object item, ImageView imageView, ImageLoader.ImageSource imageSource,
                          ImageLoader.ThumbnailSize size, DisplayImageOptions displayImageOptions) {
        loadImage(item,imageView,imageSource,size,displayImageOptions,null);
    }

    public void loadImageById(Object item, int viewId, ImageLoader.ImageSource imageSource,
                              ImageLoader.ThumbnailSize size, DisplayImageOptions displayImageOptions, ImageLoadingListener imageListener) {
        // findView's generic result is assigned to ImageView here, so an id that names another
        // view type fails with ClassCastException.
        ImageView view = findView(viewId);
        loadImage(item,view,imageSource,size,displayImageOptions,imageListener);
    }

    public void loadImage(Object item, ImageView imageView, ImageLoader.ImageSource imageSource,
                          ImageLoader.ThumbnailSize size, DisplayImageOptions displayImageOptions, ImageLoadingListener imageListener) {
        // The only place in this class where an image load is started; every other image method
        // funnels here.
        ImageLoader.display(item, imageView, imageSource, size, displayImageOptions, imageListener);
    }


    @Override
    public void setOnClickListenerById(int viewId, View.OnClickListener listener) {
        setOnClickListener(findView(viewId),listener);
    }

    public void setOnClickListener(View view, View.OnClickListener listener) {
        // Passing null removes any click listener the recycled view had from an earlier bind.
        view.setOnClickListener(listener);
    }




}
