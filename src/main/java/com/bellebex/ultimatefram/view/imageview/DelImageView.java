/*
 * Builds an image tile with a small delete icon over its top-right corner. The constructor creates
 * both children in code: an UltimateImageView that fills the layout, centred, with centre-crop
 * scaling and square corners, and an icon loaded through ImageLoader. Clicks on the icon reach the
 * caller's OnDeleteListener only after setOnDeleteListener has been called.
 */
package com.bellebex.ultimatefram.view.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ScreenInfo;

/**
 * <pre>
 *
 * 带删除功能的ImageView
 * </pre>
 */
public class DelImageView extends RelativeLayout {
	private UltimateImageView image;
	private ImageView delButton;
	private final Context context;
	private OnDeleteListener deleteListener;

	public DelImageView(Context context) {
		this(context, null);
	}

	public DelImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews();
	}

	private void initViews() {
		image = new UltimateImageView(context);
		delButton = new ImageView(context);
		LayoutParams ImageParams =
		new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setLayoutParams(ImageParams);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setBorderRadius(0);

		// Each side is 53 multiplied by ScreenInfo.getScale(), truncated to int; a scale of 2
		// gives a 106-pixel square.
		LayoutParams params =
		new LayoutParams((int) (53 * ScreenInfo.getScale()), (int) (53 * ScreenInfo.getScale()));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) ScreenInfo.dpToPx(2F);
		params.rightMargin = (int) ScreenInfo.dpToPx(2F);
		delButton.setLayoutParams(params);
		ImageLoader.display(R.drawable.icon_x, delButton, ImageLoader.ImageSource.DRAWABLE);
		// Added after the image so the icon is drawn over it.
		addView(image);
		addView(delButton);
	}

	public ImageView getImageView() {
		return image;
	}

	public void setDelViewVisibility(int status) {
		delButton.setVisibility(status);
	}

	public void setImageResource(int drawable) {
		image.setImageResource(drawable);
	}

	public void setBorderRadius(float radius)
	{
		image.setCornerRadius(radius);
	}

	public void setBorderType(boolean oval)
	{
		image.setOval(oval);
	}

	/**
	 * Each call replaces the stored listener and installs a new click handler on the icon; passing
	 * null leaves clicks doing nothing.
	 */
	public void setOnDeleteListener(OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		delButton.setOnClickListener(new DeleteClickListener());
	}

	private class DeleteClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (deleteListener!=null)
			{
				// The callback receives the delete icon, not the image view.
				deleteListener.onDelete(delButton);
			}
		}
	}

	public interface OnDeleteListener{
		void onDelete(ImageView view);
	}
}
