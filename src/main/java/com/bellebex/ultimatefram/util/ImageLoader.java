package com.bellebex.ultimatefram.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.e.a.b.d_2;

public class ImageLoader extends d_2 {

    public static com.e.a.b.c_2 drawableOptions;
    private static com.e.a.b.c_2 defaultOptions;
    private static com.e.a.b.a.e maxSize;
    private static final OomRetryListener loadListener;

    static {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        maxTextureSize[0] = Math.max(maxTextureSize[0], 2048);
        maxSize = new com.e.a.b.a.e(maxTextureSize[0], maxTextureSize[0]);
        loadListener = new OomRetryListener();
    }

    public static void display(Object res, ImageView view, ImageSource source) {
        display(res, view, source, drawableOptions);
    }

    public static void display(Object url, ImageView view) {
        displayNoListener(url, view, ImageSource.HTTP);
    }

    public static void displayNoListener(Object res, ImageView view, ImageSource source) {
        display(res, view, source, null, null, null, null);
    }

    public static void display(Object res, ImageView view, ThumbnailSize size) {
        display(res, view, ImageSource.HTTP, size);
    }

    public static void display(Object res, ImageView view, ImageSource source, ThumbnailSize size) {
        display(res, view, source, size, null, null, null);
    }

    public static void display(Object res, ImageView view, ImageSource source, com.e.a.b.c_2 options) {
        display(res, view, source, null, options, null, null);
    }

    public static void display(Object res, ImageView view, ImageSource source, ThumbnailSize size, com.e.a.b.c_2 options, com.e.a.b.f.a_2 listener) {
        display(res, view, source, size, options, listener, null);
    }

    public static void display(Object srcTo, ImageView view, ImageSource source, ThumbnailSize size, com.e.a.b.c_2 options, com.e.a.b.f.a_2 listener, com.e.a.b.f.b_2 progListener) {
        String sourceTo = null;
        String thumb = null;
        com.e.a.b.c_2 op = options;
        if (source != null) {
            switch (source) {
                case HTTP:
                    op = options;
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
        if (!ValueUtils.isAnyEmpty(srcTo)) {
            builder.append(srcTo);
        }
        if (thumb != null) {
            builder.append(thumb);
        }
        com.e.a.b.f.a_2 loadingListener;
        if (listener == null) {
            loadListener.setOptions(op);
            loadingListener = loadListener;
        } else {
            loadingListener = listener;
        }
        c().a(builder.toString(), view, op, loadingListener, progListener);
    }

    public static com.e.a.b.c_2 getDefaultOptions() {
        return defaultOptions;
    }

    public static com.e.a.b.c_2.a_2 createOptionsBuilder() {
        return new com.e.a.b.c_2.a_2().a(defaultOptions);
    }

    public static Bitmap loadResourceBitmap(int resId, ImageView imageView) {
        Resources res = imageView.getResources();
        TypedValue value = new TypedValue();
        res.openRawResource(resId, value);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = value.density;
        BitmapFactory.decodeStream(res.openRawResource(resId), null, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(imageView, options);
        return BitmapFactory.decodeStream(res.openRawResource(resId), null, options);
    }

    /**
     * Target size for the view, starting from the screen size.
     */
    private static com.e.a.b.a.e getImageSize(ImageView imageView) {
        DisplayMetrics displayMetrics = imageView.getResources().getDisplayMetrics();
        com.e.a.b.a.e imageSize = new com.e.a.b.a.e(displayMetrics.widthPixels, displayMetrics.heightPixels);
        return com.e.a.c.a_2.a(new com.e.a.b.e.b_2(imageView), imageSize);
    }

    public static int computeSampleSize(ImageView imageView, BitmapFactory.Options options) {
        com.e.a.b.a.e imageSize = getImageSize(imageView);
        return computeSampleSize(options, imageSize.a(), imageSize.b());
    }

    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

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
        int maxWidth = maxSize.a();
        int maxHeight = maxSize.b();
        while (width / inSampleSize > maxWidth || height / inSampleSize > maxHeight) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    public enum ImageSource {
        HTTP, DRAWABLE, STORAGE, ASSETS, PROVIDER;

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

    private static final class OomRetryListener implements com.e.a.b.f.a_2 {
        private com.e.a.b.c_2 options;

        @Override
        public void a(String s, View view) {

        }

        @Override
        public void a(String s, View view, com.e.a.b.a.b_2 failReason) {
            if (failReason.a() == com.e.a.b.a.b_2.a_2.OUT_OF_MEMORY) {
                display(s, (ImageView) view, null, options);
            }
        }

        @Override
        public void a(String s, View view, Bitmap bitmap) {

        }

        @Override
        public void b(String s, View view) {

        }

        public void setOptions(com.e.a.b.c_2 options) {
            this.options = options;
        }
    }
}
