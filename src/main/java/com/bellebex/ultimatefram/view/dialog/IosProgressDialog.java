/*
 * Progress dialog that shows an animated indicator and can switch between a loading style and a
 * download style. Each change of type builds a new indicator and window background, and stops the
 * previous indicator. The indicator runs only while the dialog is showing: show() starts it and
 * detaching from the window stops it. Optional message and progress text sit beside it.
 */
package com.bellebex.ultimatefram.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.graphics.indicator.DownloadIndicator;
import com.bellebex.ultimatefram.graphics.indicator.IndicatorDrawable;
import com.bellebex.ultimatefram.graphics.indicator.LoadingIndicator;
import com.bellebex.ultimatefram.graphics.indicator.ProgressIndicator;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;

public class IosProgressDialog extends BaseDialog {

    public IosProgressDialog(Context context) {
        super(context, R.style.DialogThemeCompat);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.lay_ios_progress_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.tv_message);
        progressView = (TextView) findViewById(R.id.tv_progress);
        imageView = (ImageView) findViewById(R.id.iv_img);
        // The type field starts as null, so this first call always builds the loading indicator
        // and its background.
        setType(ProgressType.LOADING);
    }

    public void setType(ProgressType type) {
        // Setting the current type again does nothing, so the running indicator is not rebuilt.
        if(this.type != type) {
            this.type = type;
            updateIndicator();
        }
    }

    private void updateIndicator() {
        ProgressIndicator indicator = null;
        final Context context = getContext();
        switch (type) {
            case LOADING:
                indicator = new LoadingIndicator(context);
                break;
            case DOWNLOAD:
                indicator = new DownloadIndicator(context);
                // Only the download style changes the progress text color; switching back to
                // loading leaves it as it was.
                progressView.setTextColor(getResources().getColor(R.color.c_343434));
                break;
            default: break;
        }
        // The background is rebuilt even when no indicator matches the type.
        updateBackground();
        if(indicator != null) {
            // The old indicator is stopped before it is replaced. The new one starts at once only
            // if the dialog is visible; otherwise show() starts it.
            releaseIndicator();
            imageView.setImageDrawable(new IndicatorDrawable(this.indicator = indicator));
            if(isShowing())
                startIndicator();
        }
    }

    private void updateBackground() {
        float oval = ScreenInfo.dpToPx(3F);
        // Eight values give an x and a y radius for each of the four corners, all 3dp here.
        float[] outerR = new float[]{ oval, oval, oval, oval, oval, oval, oval, oval };
        RoundRectShape mShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(mShape);
        switch (type) {
            case LOADING:
                drawable.getPaint().setColor(Color.BLACK);
                // An alpha of 127 out of 255 makes the black loading background about half
                // transparent; the download background stays opaque white.
                drawable.setAlpha(127);
                break;
            case DOWNLOAD:
                drawable.getPaint().setColor(Color.WHITE);
                break;
            default: break;
        }
        // Set on the decor view, so it serves as the whole window's background.
        getDecorView().setBackgroundDrawable(drawable);
    }

    private void releaseIndicator() {
        stopIndicator();
        indicator = null;
    }

    private void startIndicator() {
        if(indicator != null)
            indicator.start();
    }

    private void stopIndicator() {
        if(indicator != null)
            indicator.stop();
    }

    public IosProgressDialog setMessage(String message) {
        // An empty message hides the view.
        if(!ValueUtils.isAnyEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        return this;
    }

    public IosProgressDialog setProgressText(String progressText) {
        progressView.setText(progressText); return this;
    }

    @Override
    public void show() {
        // The indicator is started after the window is shown.
        super.show();
        startIndicator();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The message is hidden when the dialog leaves the window, so the next showing needs
        // setMessage again to display one.
        messageView.setVisibility(View.GONE);
        stopIndicator();
    }

    private TextView messageView;
    private TextView progressView;
    private ImageView imageView;
    private ProgressType type;
    private ProgressIndicator indicator;

    public enum ProgressType {
        DOWNLOAD,
        LOADING
    }

}
