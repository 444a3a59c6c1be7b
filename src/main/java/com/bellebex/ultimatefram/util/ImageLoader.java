/*
 * Wraps Universal Image Loader in a subclass singleton and static helpers that turn a resource
 * reference plus a source kind into a scheme-prefixed URI and display it. init must run first, at
 * application start, to build the default and drawable options and initialize the singleton. The
 * display overloads all funnel into one seven-argument method, which picks the scheme, options and
 * thumbnail suffix, and installs an out-of-memory retry listener when the caller gives none. A
 * second path decodes app resources directly with BitmapFactory, taking a sample size from the
 * view's target size and a cap from the GL maximum texture size read when the class loads.
 */
package com.bellebex.ultimatefram.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.InputStream;

public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

    /**
     * Used by the three-argument display overload, and always used for DRAWABLE sources whatever
     * options the caller passes.
     */
    public static DisplayImageOptions drawableOptions;
    private static DisplayImageOptions defaultOptions;
    /**
     * Largest decoded width and height allowed by calcSampleSize, set once when the class loads.
     */
    private static ImageSize maxSize;

    static {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // Math.max floors the cap at 2048, so any returned value below that, including 0, becomes
        // 2048.
        maxTextureSize[0] = Math.max(maxTextureSize[0], 2048);
        maxSize = new ImageSize(maxTextureSize[0], maxTextureSize[0]);
    }

    /**
     * 框架图像加载器的单例（Application须对本实例init）
     */
    private static volatile ImageLoader instance;

    /**
     * 获取框架图像加载器的单例，隐藏UIL的同名方法，使静态调用都落在本子类的实例上
     */
    public static ImageLoader getInstance() {
        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * 应用启动时初始化：设置默认显示选项与本地资源显示选项，并以之配置初始化单例
     * @param context 应用上下文
     */
    public static void init(Context context) {
        // Only options that are still null are built, so options set through setDefaultOptions
        // before init are kept.
        if (defaultOptions == null) {
            setDefaultOptions(new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build());
        }
        if (drawableOptions == null) {
            // Drawables are packaged with the app, so they are only kept in memory.
            drawableOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .build();
        }
        // The isInited check makes repeated init calls harmless after the first configuration.
        if (!getInstance().isInited()) {
            getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .build());
        }
    }

    /**
     * 设置默认的显示选项（getDefaultOptions和createOptionsBuilder以此为基础）
     */
    public static void setDefaultOptions(DisplayImageOptions options) {
        defaultOptions = options;
    }

    /**
     * 同步加载图像
     * @param uri 带scheme的图像地址（如file://）
     */
    public Bitmap loadBitmap(String uri) {
        // Blocks the caller until the image is loaded or fails.
        return loadImageSync(uri);
    }

    public static void display(Object res, ImageView view, ImageSource source) {
        display(res, view, source, drawableOptions);
    }

    public static void display(Object url, ImageView view) {
        displayNoListener(url, view, ImageSource.HTTP);
    }

    public static void displayNoListener(Object res, ImageView view, ImageSource source) {
        // The null options make UIL fall back to the configured defaults, and the null listener
        // makes the main display method install an OomRetryListener.
        display(res, view, source, null, null, null, null);
    }

    public static void display(Object res, ImageView view, ThumbnailSize size) {
        display(res, view, ImageSource.HTTP, size);
    }

    public static void display(Object res, ImageView view, ImageSource source, ThumbnailSize size) {
        display(res, view, source, size, null, null, null);
    }

    public static void display(Object res, ImageView view, ImageSource source, DisplayImageOptions options) {
        display(res, view, source, null, options, null, null);
    }

    public static void display(Object res, ImageView view, ImageSource source, ThumbnailSize size, DisplayImageOptions options, ImageLoadingListener listener) {
        display(res, view, source, size, options, listener, null);
    }

    public static void display(Object srcTo, ImageView view, ImageSource source, ThumbnailSize size, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progListener) {
        String sourceTo = null;
        String thumb = null;
        DisplayImageOptions op = options;
        if (source != null) {
            switch (source) {
                case HTTP:
                    op = options;
                    // The thumbnail suffix is added only when a size is given and there is a
                    // source to append it to.
                    if (size != null && !ValueUtils.isAnyEmpty(srcTo)) {
                        switch (size) {
                            case T_500:
                                thumb = "!500";
                                break;
                            case T_300:
                                thumb = "!300";
                                break;
                            case T_100:
                                thumb = "!100";
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case DRAWABLE:
                    sourceTo = "drawable://";
                    op = drawableOptions;
                    break;
                case STORAGE:
                    sourceTo = "file://";
                    op = options;
                    break;
                case ASSETS:
                    sourceTo = "assets://";
                    op = options;
                    break;
                case PROVIDER:
                    sourceTo = "content://";
                    op = options;
                    break;
                default:
                    break;
            }
        }
        StringBuilder builder = new StringBuilder();
        if (sourceTo != null) {
            builder.append(sourceTo);
        }
        // An empty source still yields the bare scheme, or an empty string when there is no
        // scheme.
        if (!ValueUtils.isAnyEmpty(srcTo)) {
            builder.append(srcTo);
        }
        if (thumb != null) {
            builder.append(thumb);
        }
        ImageLoadingListener loadingListener;
        // The retry listener holds the options chosen above, so a retry after running out of
        // memory keeps the same caching behaviour.
        if (listener == null) {
            OomRetryListener retryListener = new OomRetryListener();
            retryListener.setOptions(op);
            loadingListener = retryListener;
        } else {
            loadingListener = listener;
        }
        getInstance().displayImage(builder.toString(), view, op, loadingListener, progListener);
    }

    public static DisplayImageOptions getDefaultOptions() {
        return defaultOptions;
    }

    public static DisplayImageOptions.Builder createOptionsBuilder() {
        return new DisplayImageOptions.Builder().cloneFrom(defaultOptions);
    }

    /**
     * Opens the resource three times because each decode consumes its stream: first only to read
     * the stored density into value, then for a bounds-only decode, then for the real decode at
     * the computed sample size.
     */
    public static Bitmap loadResourceBitmap(int resId, ImageView imageView) {
        Resources res = imageView.getResources();
        TypedValue value = new TypedValue();
        InputStream in = res.openRawResource(resId, value);
        IoUtils.close(in);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The target density is set to the density the resource was stored at.
        options.inTargetDensity = value.density;
        in = res.openRawResource(resId);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.close(in);
        }
        options.inJustDecodeBounds = false;
        // The bounds decode filled outWidth and outHeight, which computeSampleSize compares with
        // the view's target size.
        options.inSampleSize = computeSampleSize(imageView, options);
        in = res.openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.close(in);
        }
    }

    /**
     * Target size for the view, starting from the screen size.
     */
    private static ImageSize getImageSize(ImageView imageView) {
        DisplayMetrics displayMetrics = imageView.getResources().getDisplayMetrics();
        ImageSize imageSize = new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // UIL uses the view's measured or laid-out size, and the screen size given here is the
        // fallback for any dimension that is not yet known.
        return ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(imageView), imageSize);
    }

    public static int computeSampleSize(ImageView imageView, BitmapFactory.Options options) {
        ImageSize imageSize = getImageSize(imageView);
        return computeSampleSize(options, imageSize.getWidth(), imageSize.getHeight());
    }

    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Sampling only starts when both dimensions exceed the request. The division is integer,
        // so Math.round receives an already truncated value: a 4000x3000 image into 1080x1920
        // gives ratios 3 and 1, and so 3.
        if (width > reqWidth && height > reqHeight) {
            // Calculate ratios of height and width to requested height and
            // width
            final int widthRatio = Math.round(width / reqWidth);
            final int heightRatio = Math.round(height / reqHeight);

            // Choose the larger ratio as inSampleSize value
            inSampleSize = Math.max(widthRatio, heightRatio);
        }

        return calcSampleSize(width, height, inSampleSize);
    }

    private static int calcSampleSize(int width, int height, int inSampleSize) {
        int maxWidth = maxSize.getWidth();
        int maxHeight = maxSize.getHeight();
        // Raises the sample size until both scaled dimensions fit the texture cap: 5000x100 with a
        // cap of 2048 goes 1 (5000), 2 (2500), 3 (1666) and returns 3.
        while (width / inSampleSize > maxWidth || height / inSampleSize > maxHeight) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    public enum ImageSource {
        HTTP, DRAWABLE, STORAGE, ASSETS, PROVIDER;

        /**
         * Returns null for an ordinal outside the enum's range.
         */
        public static ImageSource fromOrdinal(int target) {
            for (final ImageSource is : ImageSource.values()) {
                if (is.ordinal() == target) return is;
            }
            return null;
        }
    }

    public enum ThumbnailSize {
        T_500, T_300, T_100
    }

    /**
     * Retries a display once when UIL reports OUT_OF_MEMORY, reusing the options the original call
     * chose.
     */
    private static final class OomRetryListener implements ImageLoadingListener {
        private DisplayImageOptions options;

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                // s is already the full prefixed URI, so the retry passes a null source to avoid
                // adding a scheme again. Passing a SimpleImageLoadingListener instead of null
                // means a second out-of-memory failure does not retry again.
                display(s, (ImageView) view, null, null, options, new SimpleImageLoadingListener(), null);
            }
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }

        public void setOptions(DisplayImageOptions options) {
            this.options = options;
        }
    }
}
