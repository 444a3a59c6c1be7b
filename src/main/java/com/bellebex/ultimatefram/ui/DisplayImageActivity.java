/*
 * Full-screen image pager that shows a caller-supplied list of image sources, one zoomable page
 * each, with a spinner on each page while its image loads. It runs in one of two modes. In "load"
 * mode it shows a page counter and a download icon that saves the current image to the public
 * Pictures directory. In "review" mode a top bar toggles each image in or out of a selection,
 * which is returned as the activity result. initData relies on the pager that initView creates.
 */
package com.bellebex.ultimatefram.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.graphics.indicator.DownloadIndicator;
import com.bellebex.ultimatefram.graphics.indicator.IndicatorDrawable;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.FlexibleBar;
import com.bellebex.ultimatefram.view.viewpager.ViewListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示图片
 */
public class DisplayImageActivity extends UltimateActivity implements View.OnClickListener, FlexibleBar.OnFlexibleClickListener {

    /**
     * Pager created in code by initView rather than inflated from the layout.
     */
    private ViewPager pager;
    private TextView indicator;

    /**
     * Defaults to "load" when absent; "review" switches on the selection bar and done button
     * instead of the counter and download icon.
     */
    private String displayMode;
    /**
     * Ordinal of ImageLoader.ImageSource, used both to display pages and to save the current
     * image.
     */
    private int loadType;
    /**
     * Image sources in page order; page index i shows data.get(i).
     */
    private List<String> data;

    private TextView doneView;
    private FlexibleBar flexibleBar;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    /**
     * Review-mode selection returned under "pickImage"; it stays null in load mode.
     */
    private ArrayList<String> selectedImages;
    /**
     * Index of the page on screen, kept current by PageChangeListener and read by the selection
     * toggle and updateRightText.
     */
    private int position;
    /**
     * Whether the review bars are on screen; toggleBars flips it and picks the slide direction
     * from it.
     */
    private boolean barVisible = true;

    @Override
    public int getLayoutId() {
        return R.layout.lay_display_image;
    }

    @Override
    public void initView() {
        ((ViewGroup) findViewById(R.id.frame_content)).addView(pager = new ZoomViewPager(this));
        indicator = (TextView) findViewById(R.id.tv_indicator);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 获取参数
        Map<String, Object> param = getParams(new String[]{"i_load_type", "s_data_type", "i_position", "s_display_mode"});

        // An empty or missing s_display_mode falls back to "load".
        displayMode = ValueUtils.isAnyEmpty(param.get("s_display_mode")) ? "load" : param.get("s_display_mode").toString();

        // i_load_type is unboxed without a check, so callers must supply it.
        loadType = (int) param.get("i_load_type");

        // s_data_type picks how c_data is read: "data_list" takes it as a ready List, and
        // "data_json" parses it from JSON. Any other value leaves data null, while data.size() is
        // called further down.
        if (param.get("s_data_type").equals("data_list")) {
            data = ((List) getParams(new String[]{"c_data"}).get("c_data"));
        } else if (param.get("s_data_type").equals("data_json")) {
            data = JsonUtils.parseStringList(getParams(new String[]{"c_data"}).get("c_data"));
        }

        // Viewer options start from the shared ImageLoader builder with the loading placeholder
        // removed, since each page shows its own spinner instead.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoader.createOptionsBuilder();
        builder.showImageOnLoading((Drawable) null);
        builder.showImageOnLoading(0);
        displayOptions = builder.build();

        // The adapter gets no view list; it inflates every page itself from data.
        pager.setAdapter(new ImagePagerAdapter(null));
        // The listener is attached before setCurrentItem below, so that jumping to a start page
        // fires onPageSelected.
        pager.addOnPageChangeListener(new PageChangeListener());
        // Load mode shows the download icon, drawn with a glyph from the bundled icon font.
        if (displayMode.equals("load")) {
            TextView iconTv = (TextView) findViewById(R.id.tv_ic_download);
            iconTv.setVisibility(View.VISIBLE);
            bindListener(this, iconTv);
            iconTv.setTypeface(Typeface.createFromAsset(getAssets(), "ultimateIconfont/iconfont.ttf"));
        } else if (displayMode.equals("review")) {
            ((ViewGroup) getWindow().getDecorView()).removeView(findViewById(R.id.rl_load));
            ((ViewGroup) getWindow().getDecorView()).removeView(indicator);
            // The review bar and done button take the place of the load-mode controls removed just
            // above.
            findViewById(R.id.rl_review).setVisibility(View.VISIBLE);
            doneView = (TextView) findViewById(R.id.tv_done);
            doneView.setOnClickListener(this);
            flexibleBar = (FlexibleBar) findViewById(R.id.flexible);
            flexibleBar.setOnFlexibleClickListener(this);
            // The right slot of the bar shows a selection glyph from the icon font at a large text
            // size.
            flexibleBar.getRightView().setTypeface(Typeface.createFromAsset(getAssets(), "ultimateIconfont/iconfont.ttf"));
            flexibleBar.setRightTextSize(70f);
            // Every image starts selected, so a caller passing N images gets all N back unless the
            // user deselects some.
            selectedImages = new ArrayList<>();
            selectedImages.addAll(data);
        }

        // A missing start position means the first page.
        position = ValueUtils.isAnyEmpty(param.get("i_position")) ? 0 : (int) param.get("i_position");
        // At position 0 the pager is already on that page, so setCurrentItem would not call
        // onPageSelected, and the indicator and glyph are filled in by hand. For any other start,
        // e.g. 3, setCurrentItem(3) triggers onPageSelected, which updates both.
        if (position == 0) {
            updateIndicator(position);
            updateRightText();
        } else {
            pager.setCurrentItem(position);
        }

        pager.setPageTransformer(true, new com.ToxicBakery.viewpager.transforms.DepthPageTransformer());

        // With nine or fewer images every page is kept alive, so swiping back never reloads; e.g.
        // 5 images give an offscreen limit of 5. Longer lists keep the pager's default limit.
        if (data.size() <= 9) {
            pager.setOffscreenPageLimit(data.size());
        }
    }

    @Override
    public void onClick(View v) {
        // Saves the current page's image to the public Pictures directory under the current time
        // in milliseconds plus ".png". The image is read through the same ImageSource used for
        // display.
        if (v.getId() == R.id.tv_ic_download) {
            FileUtils.saveImageFromSource(data.get(pager.getCurrentItem()), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png", ImageLoader.ImageSource.fromOrdinal(loadType));
        } else if (v.getId() == R.id.tv_done) {
            // Done returns the current selection with RESULT_OK.
            finishWithResult(RESULT_OK);
        }
    }

    /**
     * Shows a 1-based page counter in load mode only; e.g. the third of five pages passes 3 and 5
     * to the text_f_indicator format.
     */
    private void updateIndicator(int position) {
        if (!displayMode.equals("review")) {
            String s = getString(R.string.text_f_indicator, position + 1, pager.getAdapter().getCount());
            indicator.setText(s);
        }
    }

    @Override
    public void onLeftClickListener() {
        // The bar's left button cancels but still hands back the current selection.
        finishWithResult(RESULT_CANCELED);
    }

    /**
     * Every exit that reports a result goes through here. The Intent carries selectedImages under
     * "pickImage", which is null in load mode.
     */
    private void finishWithResult(int code) {
        Intent data = new Intent();
        data.putStringArrayListExtra("pickImage", selectedImages);
        setResult(code, data);
        finish();
    }

    @Override
    public synchronized void onRightClickListener() {
        String s = data.get(position);
        if (selectedImages.contains(s))
            selectedImages.remove(s);
        else
            selectedImages.add(s);
        updateRightText();
    }

    @Override
    public void onTitleClickListener() {

    }

    /**
     * Slides the done button down and the top bar up, each by its own height, over 400 ms, or back
     * to rest. Heights are read at call time, so the offsets match the laid-out views.
     */
    private void toggleBars() {
        if (barVisible) {
            barVisible = false;
            ObjectAnimator.ofFloat(doneView, "translationY", 0, doneView.getHeight()).setDuration(400).start();
            ObjectAnimator.ofFloat(flexibleBar, "translationY", 0, -flexibleBar.getHeight()).setDuration(400).start();
        } else {
            barVisible = true;
            ObjectAnimator.ofFloat(doneView, "translationY", doneView.getHeight(), 0).setDuration(400).start();
            ObjectAnimator.ofFloat(flexibleBar, "translationY", -flexibleBar.getHeight(), 0).setDuration(400).start();
        }
    }

    /**
     * In review mode, shows the xe60e glyph in c_18b4ed when the current image is selected and the
     * white xe60d glyph otherwise. It reads position, selectedImages and flexibleBar, so all three
     * must already be set.
     */
    private void updateRightText() {
        if (displayMode.equals("review")) {
            if (selectedImages.contains(data.get(position))) {
                flexibleBar.setRightText(R.string.xe60e);
                flexibleBar.setRightTextColor(getResources().getColor(R.color.c_18b4ed));
            } else {
                flexibleBar.setRightText(R.string.xe60d);
                flexibleBar.setRightTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and treated like the left bar button, returning RESULT_CANCELED with
        // the selection; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult(RESULT_CANCELED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The outer field is updated before the refresh calls, since updateRightText and
            // onRightClickListener read the field, not this argument.
            DisplayImageActivity.this.position = position;

            updateIndicator(position);
            updateRightText();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Page count follows data, and pages are inflated on demand instead of being taken from the
     * list given to the base class.
     */
    private class ImagePagerAdapter extends ViewListAdapter {

        public ImagePagerAdapter(List<View> list) {
            super(list);
        }

        @Override
        public int getCount() {
            // Null data yields no pages.
            return data == null ? 0 : data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh layout holding a zoomable PhotoView and a spinner view.
            View rootView = getLayoutInflater().inflate(R.layout.lay_display_image_detail, null);
            PhotoView imageView = (PhotoView) rootView.findViewById(R.id.iv_img);
            imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // A tap hides or shows the bars in review mode; otherwise it closes the viewer
                    // with plain finish(), which sets no result.
                    if (displayMode.equals("review"))
                        toggleBars();
                    else
                        finish();
                }
            });
            ImageView loadingView = (ImageView) rootView.findViewById(R.id.iv_pro);
            // The spinner starts here, and ImageLoadCallback hides it when loading ends either
            // way.
            IndicatorDrawable drawable = new IndicatorDrawable(new DownloadIndicator(DisplayImageActivity.this));
            loadingView.setImageDrawable(drawable);
            drawable.start();
            ImageLoader.display(data.get(position), imageView, ImageLoader.ImageSource.fromOrdinal(loadType), null, displayOptions, new ImageLoadCallback(loadingView));
            // The adapter itself adds the page to the container and returns the same view as the
            // page key.
            container.addView(rootView);
            return rootView;
        }

        /**
         * Drives one page's spinner: visible while loading, gone on success or failure.
         */
        private class ImageLoadCallback extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

            private final View loadingView;

            public ImageLoadCallback(View loadingView) {
                this.loadingView = loadingView;
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                String msg = null;
                // A message is chosen by FailReason type and posted through UiHandler before the
                // spinner is hidden.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        msg = "";
                        break;
                    case DECODING_ERROR:
                        msg = "";
                        break;
                    case NETWORK_DENIED:
                        msg = "";
                        break;
                    case OUT_OF_MEMORY:
                        msg = "";
                        break;
                    case UNKNOWN:
                        msg = "";
                        break;
                }
                UiHandler.sendMessage(UiHandler.UiMessage.create(null, msg, null), 94208);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity.
     */
    private static class ZoomViewPager extends ViewPager {

        public ZoomViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
