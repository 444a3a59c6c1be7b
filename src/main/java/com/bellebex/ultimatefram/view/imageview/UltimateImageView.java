/*
 * Extends RoundedImageView so an image can come from two custom XML attributes, a drawable
 * resource id and a Drawable class name. It also routes setImageResource through ImageLoader. Only
 * the constructors taking an AttributeSet read these attributes; the context-only constructor does
 * not.
 */
package com.bellebex.ultimatefram.view.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Constructor;

public class UltimateImageView extends RoundedImageView {
	public UltimateImageView(Context context) {
		super(context);
	}

	public UltimateImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UltimateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.UltimateImageView);
		// The display attribute is applied only when no drawable is already set; otherwise it is
		// ignored and a warning is logged.
		if (getDrawable()!=null)
			Logger.warn("Suggest use display attr!");
		else
		{
			// Zero is the fallback when the attribute is absent, and is skipped.
			int resId = array.getResourceId(R.styleable.UltimateImageView_display,0);
			if (resId!=0)
				setImageResource(resId);
		}
		String drawableClass = array.getString(R.styleable.UltimateImageView_drawableClass);
		if (drawableClass!=null)
		{
			try {
				// A class with no declared constructors is created with newInstance. Otherwise the
				// first declared constructor is called, with the Context if it takes arguments. A
				// result that is not a Drawable is only logged.
				Class drawable = Class.forName(drawableClass);
				Constructor[] constructors = drawable.getDeclaredConstructors();
				if (ValueUtils.isArrayEmpty(constructors))
				{
					setImageDrawable((Drawable) drawable.newInstance());
				}
				else
				{
					Constructor constructor = constructors[0];
					constructor.setAccessible(true);	//有的drawable会是private修饰
					Object obj = constructor.getParameterTypes().length == 0 ? constructor.newInstance() : constructor.newInstance(getContext());
					if (obj instanceof Drawable)
						setImageDrawable((Drawable) obj);
					else
						Logger.warn("Not match this drawable:"+obj);
				}
			}catch (Exception e)
			{
				// Any failure, such as an unknown class name or a constructor needing other
				// arguments, is printed and leaves the image unchanged.
				e.printStackTrace();
			}
		}
		// Recycled after the try block, so the TypedArray is released even when reflection fails.
		array.recycle();
	}

	@Override
	public void setImageResource(@DrawableRes int resId) {
		// Every resource set this way, including the display attribute above, goes through
		// ImageLoader instead of the stock ImageView path.
		ImageLoader.display(resId,this, ImageLoader.ImageSource.DRAWABLE);
	}
}
