/*
 * Caches the child views of a RecyclerView row by id and binds text, colours, text sizes,
 * backgrounds, visibility, padding, images, enabled state and click listeners to them. Most
 * id-based setters resolve the view through findView and then delegate to a view-based overload,
 * so the cache fills lazily on the first lookup of each id. The image overloads add null options
 * and a null listener in turn until they reach ImageLoader.display. The adapter from the
 * constructor is read only by getCount, which isLastItem uses to spot the final row.
 */
package com.bellebex.ultimatefram.view.recycleview.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ImageLoader.ImageSource;
import com.bellebex.ultimatefram.util.ImageLoader.ThumbnailSize;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.TextViewUtils.SpanConfig;
import com.bellebex.ultimatefram.util.TextViewUtils.SpanType;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;

//使用自定义的ItemViewHolder ，因为可以支持view findview
//将SparseArray<View> views 与 view 关联
public class ItemViewHolder extends UltimateRecyclerviewViewHolder implements
		ViewHolder{
	/**
	 * Cache of views keyed by view id, kept for the life of the holder as it is rebound to new
	 * rows. When findViewById finds nothing, null is stored, get returns null again next time, and
	 * the lookup repeats on every call for that id.
	 */
	private final SparseArray<View> views = new SparseArray<View>();
	private final RecyclerView.Adapter adapter ;
	public ItemViewHolder(View itemView,RecyclerView.Adapter adapter) {
		super(itemView);
		this.adapter = adapter;
	};

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T findView(int id) {
		// The generic cast is not checked here, so asking for the wrong view type fails with a
		// ClassCastException at the caller's assignment rather than inside this method.
		View view = views.get(id);
		if (null == view) {
			view = itemView.findViewById(id);
			views.put(id, view);
		}
		return (T) view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T getRootView() {
		return (T) itemView;
	}

	/** The row's root view, as a plain View (the framework's adapters set click listeners on it). */
	public View getItemView() {
		return itemView;
	}

	@Override
	public void setTextById(int id, Object value) {
		setText(findView(id), value);
	}

	@Override
	public void setText(View view, Object value) {
		((TextView) view).setText(ValueUtils.toSafeString(value));
	}

	@Override
	public void setTextByName(int id, String resourceName) {
		setTextByResourceName(findView(id), resourceName);
	}

	/**
	 * An empty name and a name with no matching resource both give empty text. Otherwise the text
	 * is a string resource looked up in the app's own package. For example, "&app_name;" is
	 * stripped to "app_name" before the lookup, and getIdentifier returns 0 when no such string
	 * exists.
	 */
	public void setTextByResourceName(View view, String resourceName) {
		if (ValueUtils.isAnyEmpty(new Object[]{resourceName})) {
			setText(view, "");
		} else {

			// remove '&', '#' and ';' so the text can be looked up as a string resource name
			resourceName = resourceName.replaceAll("&", "");
			resourceName = resourceName.replaceAll("#", "");
			resourceName = resourceName.replaceAll(";", "");


			int resId = view.getResources().getIdentifier(resourceName,
					"string", view.getContext().getPackageName());
			if (resId == 0) {
				setText(view, "");
			} else
				((TextView) view).setText(resId);
		}

	}

	public void setSpanTextAt(int viewId, Object text, int[] startPosArr,
			int[] endPosArr, int[] colorArr, int[] sizeArr) {
		setSpanText(findView(viewId), text, startPosArr, endPosArr, colorArr,
				sizeArr);
	}

	public void setSpanText(View textView, Object text, int[] startPosArr,
			int[] endPosArr, int[] colorArr, int[] sizeArr) {
		// The four arrays are wrapped in a single SpanConfig of type ForegroundColorSpan and
		// passed to the same applySpans path that setFormattedTextById uses.
		SpanConfig spanSizeConfig = new SpanConfig(
				SpanType.ForegroundColorSpan, startPosArr, endPosArr, colorArr,
				sizeArr);
		applySpans(textView, text, spanSizeConfig);
	}

	@Override
	public void setFormattedTextById(int id, Object text,
			SpanConfig... spanSizeConfig) {
		applySpans(findView(id), text, spanSizeConfig);
	}

	public void applySpans(View textView, Object text,
			SpanConfig... spanSizeConfig) {
		TextViewUtils.applySpans(textView, text, spanSizeConfig);
	}

	@Override
	public void setTextColorByName(int id, String stringColor) {
		setColorByName(findView(id), stringColor);
	}

	@Override
	public void setTextColorById(int id, int replacedColor) {
		setTextColor(findView(id), replacedColor);
	}

	public void setColorByName(View view, String stringColor) {
		// An empty string leaves the colour unchanged. Otherwise Color.parseColor reads forms such
		// as "#FF0000" or "#80FF0000" and throws IllegalArgumentException for a string it does not
		// recognise.
		if (!ValueUtils.isAnyEmpty(new Object[]{stringColor}))
			setTextColor(view, Color.parseColor(stringColor));
	}

	@Override
	public void setTextColor(View view, int replacedColor) {
		((TextView) view).setTextColor(replacedColor);

	}

	@Override
	public void setTextSizeById(int id, float size) {
		setTextSize(findView(id), size);
	}

	@Override
	public void setTextSize(View view, float size) {
		// CompatTextView overrides setTextSize(int, float) and converts dp itself, so it is given
		// the raw dp value to avoid a double conversion. Any other TextView has the dp value
		// converted here and applied as pixels.
		if (view instanceof CompatTextView)// CompatTextView converts the size itself
			((TextView) view).setTextSize(size);
		else
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ViewHelper.dipToPx(size));

	}

	@Override
	public void setBackgroundResById(int id, int resourceId) {
		setBackgroundResource(findView(id), resourceId);
	}

	/**
	 * The drawable goes through ImageLoader with the DRAWABLE source and no thumbnail size, not
	 * through ImageView.setImageResource, so it shares the loader's display path with remote
	 * images.
	 */
	public void setImageResource(View view, int resourceId) {
		 this.loadImage(resourceId,  (ImageView) view, ImageSource.DRAWABLE, null);
	}


	public void setBackgroundResourceAt(int id, int backGroundSourceId) {
		setBackgroundResource(findView(id), backGroundSourceId);
	}

	@Override
	public void setBackgroundResource(View view, int backGroundSourceId) {
		view.setBackgroundResource(backGroundSourceId);

	}

	public void setBackgroundColorAt(int id, int color) {
		setBackgroundColor(findView(id), color);
	}

	@Override
	public void setBackgroundColor(View view, int color) {
		view.setBackgroundColor(color);
	}

	@Override
	public void setVisibilityById(int id, int visibility) {
		setVisibility(findView(id), visibility);
	}

	/**
	 * Visibility is only written when it actually changes, so rebinding a row with the same value
	 * skips a redundant set.
	 */
	public void setVisibility(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	@Override
	public void setBackgroundById(int id, Drawable drawable) {
		setBackground(findView(id), drawable);
	}

	@SuppressWarnings("deprecation")
	public void setBackground(View view, Drawable drawable) {
		// setBackgroundDrawable is the deprecated call that exists on every API level;
		// setBackground only exists from API 16.
		view.setBackgroundDrawable(drawable);

	}

	public void setBitmapAt(int id, Bitmap bitmap) {
		setBitmap(findView(id), bitmap);
	}

	public void setBitmap(View view, Bitmap bitmap) {
		((ImageView) view).setImageBitmap(bitmap);

	}

	@Override
	public void setPaddingById(int id, int left, int top, int right, int bottom) {
		setPaddingDp(findView(id), left, top, right, bottom);
	}

	public void setPaddingDp(View view, int leftDp, int topDp, int rightDp,
			int bottomDp) {
		// Values arrive in dp, and each is converted by ScreenInfo.dpToPx and truncated by the int
		// cast, so 1.5 px becomes 1.
		view.setPadding((int) ScreenInfo.dpToPx(leftDp),
				(int) ScreenInfo.dpToPx(topDp),
				(int) ScreenInfo.dpToPx(rightDp),
				(int) ScreenInfo.dpToPx(bottomDp));

	}

	@Override
	public void loadImageById(Object path, int viewId, ImageSource fromWeb,
			ThumbnailSize smallSize) {
		// The id-based and ImageView-based overloads add a null options value and then a null
		// listener until they reach the six-argument loadImage.
		loadImageAt(path, viewId, fromWeb, smallSize, null);

	}

	@Override
	public void loadImage(Object path, ImageView imageView, ImageSource fromWeb,
			ThumbnailSize smallSize) {
		loadImage(path, imageView, fromWeb, smallSize, null);
	}

	public void loadImageAt(Object path, int viewId, ImageSource fromWeb,
			ThumbnailSize smallSize, DisplayImageOptions options) {
		loadImageAt(path, viewId, fromWeb, smallSize, options, null);
	}

	public void loadImage(Object path, ImageView imageView, ImageSource fromWeb,
			ThumbnailSize smallSize, DisplayImageOptions options) {
		loadImage(path, imageView, fromWeb, smallSize, options, null);

	}

	public void loadImageAt(Object path, int viewId, ImageSource fromWeb,
			ThumbnailSize smallSize, DisplayImageOptions options,
			ImageLoadingListener listener) {
		// The cached view is cast to ImageView, so the id must name an ImageView.
		loadImage(path, (ImageView) findView(viewId), fromWeb, smallSize,
				options, listener);

	}

	public void loadImage(Object path, ImageView view, ImageSource fromWeb,
			ThumbnailSize smallSize, DisplayImageOptions options,
			ImageLoadingListener listener) {
		ImageLoader.display(path, view, fromWeb, smallSize, options, listener);
	}

	@Override
	public void setOnClickListenerById(int id, View.OnClickListener clickListener) {
		setClickListener(findView(id), clickListener);
	}

	public void setClickListener(View view, View.OnClickListener clickListener) {
		view.setOnClickListener(clickListener);

	}

	public boolean isLastItem(int curItemPosition) {
		// With zero items getCount() - 1 is -1, so no valid position counts as the last one.
		return curItemPosition == getCount() - 1;
	}

	public int getCount() {
		// For a HeaderFooterListAdapter the count comes from getAdapterItemCount instead of
		// getItemCount.
		if (adapter instanceof HeaderFooterListAdapter)
			return ((HeaderFooterListAdapter) adapter).getAdapterItemCount();
		return adapter.getItemCount();
	}

	public void setEnabledAt(int viewId, boolean enabled) {
		setViewEnabled(findView(viewId), enabled);
	}

	public void setViewEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
	}

}
