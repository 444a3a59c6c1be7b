// Stand-in for the BQMM emoji SDK's GifMovieView (com.melink.bqmmsdk.widget): plays a GIF from a
// local file. There is no download: an address that is not a local file shows nothing.
package com.melink.bqmmsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class GifMovieView extends View {
    private Movie movie;
    private long start;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setResource(String source) {
        setMovieResourceByUri(source);
    }

    public void setMovieResourceByUri(String path) {
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        movie = path != null && new File(path).isFile() ? Movie.decodeFile(path) : null;
        start = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start == 0) {
            start = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
        movie.draw(canvas, 0, 0);
        if (duration > 0) {
            postInvalidateOnAnimation();
        }
    }
}
