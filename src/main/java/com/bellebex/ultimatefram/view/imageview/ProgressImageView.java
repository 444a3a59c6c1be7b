/*
 * Stacks an image, a spinner and a percentage label at the centre of a layout so progress can be
 * shown over the image. The spinner and label start hidden. setTextProgress reveals them and
 * updates the label until progress reaches 100, then hides them again. hideProgress removes both
 * with GONE.
 */
package com.bellebex.ultimatefram.view.imageview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;

/**
 * <pre>
 *
 * 带进度条功能的ImageView
 * </pre>
 */
public class ProgressImageView extends RelativeLayout {
	private ImageView imageView;
	private ProgressBar progressBar;
	private TextView textView;

	public ProgressImageView(Context context) {
		this(context,null);
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		Context context = getContext();
		imageView = new ImageView(context);
		progressBar = new ProgressBar(context, null,android.R.attr.progressBarStyleInverse);
		textView = new TextView(context);
		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
		LayoutParams.WRAP_CONTENT);
		// All three children share the centre.
		imageParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
		imageView.setLayoutParams(imageParams);
		// With adjustViewBounds, the image keeps its aspect ratio while held within 160dp wide and
		// 350dp tall.
		imageView.setAdjustViewBounds(true);
		imageView.setMaxHeight((int) ScreenInfo.dpToPx(350));
		imageView.setMaxWidth((int) ScreenInfo.dpToPx(160));
		LayoutParams textParams =
		new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
		textView.setLayoutParams(textParams);
		textView.setTextSize(ViewHelper.dipToPx(13));
		textView.setTextColor(Color.WHITE);
		textView.setText("0%");
		textView.setVisibility(View.INVISIBLE);

		LayoutParams progressParams =
		new LayoutParams((int) ScreenInfo.dpToPx(35), (int) ScreenInfo.dpToPx(35));
		progressParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressBar.setLayoutParams(progressParams);
		progressBar.setVisibility(INVISIBLE);

		// Order of adding sets drawing order: the label, added last, is drawn above the spinner,
		// which is drawn above the image.
		addView(imageView);
		addView(progressBar);
		addView(textView);
	}

	public void setTextProgress(int progress)
	{
		// These checks only match INVISIBLE, so after hideProgress has set GONE, later calls still
		// update the label text but leave both views hidden.
		if (progressBar.getVisibility()==View.INVISIBLE)
			progressBar.setVisibility(View.VISIBLE);
		if (textView.getVisibility()==View.INVISIBLE)
			textView.setVisibility(View.VISIBLE);
		// Example: 42 shows "42%"; 100 or more hides both views; values below 0 are shown as
		// given, such as "-5%".
		if (progress<100)
			textView.setText(progress+"%");
		else
		{
			textView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void hideProgress()
	{
		progressBar.setVisibility(GONE);
		textView.setVisibility(GONE);
	}
}
