/*
 * Draws one circle per page of an attached ViewPager, laid out horizontally or vertically, plus a
 * filled marker for the current page. setViewPager stores the pager and its adapter and registers
 * this view as the pager's page-change listener. onPageScrolled and onPageSelected then record the
 * page and scroll offset and invalidate, and onDraw turns that state into circle positions. Page
 * counts come from ImageLoopAdapter.getRealCount when that adapter is used, and positions are
 * taken modulo that count, so an endlessly looping pager still shows one circle per real item.
 * onMeasure sizes the view from the same count, radius and gap.
 */
package com.bellebex.ultimatefram.view.viewpager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;

/**
 * Draws a circle for each page. The current page circle is colored differently
 * than the unselected page circles.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;
    /**
     * These values are accepted by setIndicatorMode and the mode attribute, whose fallback is
     * MODE_DEFAULT; updateXfermode turns each one into the transfer mode of the filled circle.
     */
    public static final int MODE_DEFAULT = 0x00000012;
    public static final int MODE_UNDERLINE = 0x00000011;
    public static final int MODE_BRUSH = 0x00000013;

    private float radius;
    /**
     * Gap between the edges of neighbouring circles; it starts equal to the radius and is used as
     * given, without unit conversion.
     */
    private float indicatorInterval;
    private final Paint pageColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorMode;

    private ViewPager viewPager;
    private PagerAdapter adapter;
    private int currentPage;// 表示当前可视区的页面
    private int selectedPage;// 表示松手后的滑动位置
    /**
     * Fraction of the way from currentPage to the next page, as reported by onPageScrolled; it
     * moves the marker only when snap is false.
     */
    private float positionOffset;
    private int scrollState;

    private int orientation;
    private boolean snap;
    /**
     * Defaults to true, so a single page still gets its circle; false hides the indicator when
     * there is exactly one page.
     */
    private boolean onlyShow = true;

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        final Resources res = getResources();
        int defaultFillColor = res.getColor(R.color.c_18b4ed);
        int defaultStrokeColor = res.getColor(R.color.c_343434);
        float defaultRadius = ScreenInfo.dpToPx(3.0f);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
        orientation = typedArray.getInt(R.styleable.CirclePageIndicator_android_orientation, HORIZONTAL);
        //未选中颜色
        pageColorPaint.setStyle(Paint.Style.FILL);
        pageColorPaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_pageColor, Color.WHITE));
        //边线颜色
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
        strokePaint.setStrokeWidth(typedArray.getDimension(R.styleable.CirclePageIndicator_strokeWidth, 0));
        //选中颜色
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
        //半径
        radius = typedArray.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
        //滑动模式
        snap = typedArray.getBoolean(R.styleable.CirclePageIndicator_snap, false);
        //显示模式
        indicatorMode = typedArray.getInt(R.styleable.CirclePageIndicator_mode, MODE_DEFAULT);
        //指示间隔
        indicatorInterval = radius;

        updateXfermode();
        // The typed array is recycled once every value has been copied into fields and paints, and
        // must not be read after this.
        typedArray.recycle();
    }

    /**
     * A mode value matching none of the three constants leaves fillPaint's current transfer mode
     * unchanged.
     */
    private void updateXfermode() {
        switch (indicatorMode) {
            case MODE_DEFAULT:
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                break;
            case MODE_UNDERLINE:
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                break;
            case MODE_BRUSH:
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
        }
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        pageColorPaint.setColor(pageColor);
        invalidate();
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Layout is requested, not just a redraw, because onMeasure swaps which measure spec gets the
     * circle-row length when the orientation changes.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case HORIZONTAL:
            case VERTICAL:
                this.orientation = orientation;
                requestLayout();
                break;
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Set the stroke color of the page circles.
     */
    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    /**
     * Set the stroke width of the page circles.
     */
    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    /**
     * Set the radius of all page indicators.
     */
    public void setRadius(float radius) {
        // The argument is in dp and is converted here, unlike the radius attribute, which is read
        // as a pixel dimension; this call requests a redraw but no new layout.
        this.radius = ScreenInfo.dpToPx(radius);
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Set the indicator interval of all page indicators.
     */
    public void setIndicatorInterval(float indicatorInterval) {
        this.indicatorInterval = indicatorInterval;
        invalidate();
    }

    /**
     * Set whether or not the indicators should adhere to touch or slide
     * proportional to the gesture.
     */
    public void setSnap(boolean snap) {
        // With snap true the marker jumps to selectedPage; with false it follows currentPage plus
        // positionOffset during a drag.
        this.snap = snap;
        invalidate();
    }

    public void setIndicatorMode(int mode) {
        this.indicatorMode = mode;
        updateXfermode();
        invalidate();
    }
    //做了无限轮播的处理，无限轮播建议使用此控件，友情提示。

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int realPageCount = getRealPageCount();
        // With no pages, or with one page when onlyShow is false, a fully cleared layer is
        // composited and drawing stops, so no circle is drawn.
        if (realPageCount < 1 || (realPageCount == 1 && !onlyShow)) {
            int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            Paint cleanPaint = new Paint();
            cleanPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(cleanPaint);
            canvas.restoreToCount(saveCount);
            return;
        }

        // Circles go into an offscreen layer so that fillPaint's SRC_ATOP or SRC transfer mode
        // blends the marker only with the circles drawn here, not with whatever lies behind the
        // view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // Draw colored circles
        int paddingLeft;
        int paddingTop;
        // In vertical mode the roles swap: top padding offsets the start along the row, and left
        // padding offsets the cross axis.
        if (orientation == HORIZONTAL) {
            paddingLeft = getPaddingLeft();
            paddingTop = getPaddingTop();
        } else {
            paddingLeft = getPaddingTop();
            paddingTop = getPaddingLeft();
        }
        final float startX = paddingLeft;
        final float startY = paddingTop;
        // Fill circles shrink by half the stroke width so that the stroke, which is centred on
        // radius, frames them: radius 6 with stroke 2 gives fill radius 5 and a ring from 5 to 7.
        float realRadius = radius;
        if (strokePaint.getStrokeWidth() > 0) {
            realRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }
        final float dcY = startY + radius;
        // Draw the page circles
        for (int i = 0; i < realPageCount; i++) {
            // This is 2·i·radius + i·interval + start + radius. With radius 6, no stroke,
            // interval 6 and no padding, the centres are 6, 24 and 42.
            float dcX = ((2 * (i + 1)) - 2) * radius + i * indicatorInterval + (startX + radius);
            float cX, cY;
            if (orientation == HORIZONTAL) {
                cX = dcX;
                cY = startY + radius;
            } else {
                cY = dcX;
                cX = startY + radius;
            }
            if (pageColorPaint.getAlpha() > 0) {
                canvas.drawCircle(cX, cY, realRadius, pageColorPaint);
            }
            // Only paint stroke if a stroke width was non-zero
            if (realRadius != radius) {
                canvas.drawCircle(cX, cY, radius, strokePaint);
            }
        }
        // Draw the filled circle according to the current scroll
        int showPosition = snap ? selectedPage : currentPage;
        // The marker uses the same spacing as the page circles, 2·p·radius + p·interval from the
        // first centre; snap mode uses the page chosen in onPageSelected instead of the one under
        // the drag.
        float cordinateX = ((showPosition + 1) * 2 - 2) * radius + showPosition * indicatorInterval;
        //根据比例计算选中项的位置
        if (!snap) {
            // One page step is a diameter plus the gap; with radius 6, interval 6, page 1 and
            // offset 0.5 this gives 12+6+9=27, so the centre lands at 33, halfway between 24 and
            // 42.
            cordinateX = cordinateX + positionOffset * (2 * radius + indicatorInterval);
        }
        float cx, cy;
        if (orientation == HORIZONTAL) {
            cx = cordinateX + (startX + radius);
            cy = dcY;
        } else {
            cx = dcY;
            cy = cordinateX + (startX + radius);
        }

        //选中项如果在边际位置的处理
        if (orientation == HORIZONTAL && radius + cx > getWidth()) {
            float x = cx - getWidth() - radius;
            canvas.drawCircle(x, cy, radius, fillPaint);
        } else if (orientation == VERTICAL && radius + cy > getHeight()) {
            float y = cy - getHeight() - radius;
            canvas.drawCircle(cx, y, radius, fillPaint);
        }

        // The main marker is always drawn, even when part of it falls outside the view.
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.restoreToCount(saveCount);
    }

    public void setViewPager(ViewPager view) {
        // The stored pager and adapter are replaced when either the pager or its adapter
        // differs from the stored ones.
        if (this.viewPager != view || view.getAdapter() != adapter) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(this);
            }
            viewPager = view;
            // The adapter is cached here and getRealPageCount reads this field, so a new adapter
            // set on the same pager is seen only after setViewPager is called again.
            adapter = viewPager.getAdapter();
        }
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Removing before adding keeps this view registered once, even when setViewPager is called
        // repeatedly with the same pager.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager.addOnPageChangeListener(this);
        }
        invalidate();
        requestLayout();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        scrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Positions from a looping adapter are folded onto real pages; with an endless
        // ImageLoopAdapter of three items, position 1000 maps to circle 1.
        currentPage = toRealPosition(position);
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // While a drag is under way and snap is off, the selection is ignored here and
        // onPageScrolled drives the marker; otherwise both page fields jump to the selected page.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            selectedPage = toRealPosition(position);
            currentPage = selectedPage;
            invalidate();
        }
    }

    private int getRealPageCount() {
        // Uses the real item count of an ImageLoopAdapter rather than its possibly huge getCount,
        // so a looping pager still shows one circle per image; the cached adapter must be
        // non-null.
        return adapter instanceof ImageLoopAdapter ? ((ImageLoopAdapter) adapter).getRealCount() : adapter.getCount();
    }

    private int toRealPosition(int position) {
        // A count of zero yields 0 instead of a division by zero in the modulo.
        return getRealPageCount() <= 0 ? 0 : position % getRealPageCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Vertical mode measures the circle row against the height spec and the one-circle
        // thickness against the width spec.
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    /**
     * Determines the width of this view
     * 此方法做了重新处理，确保点能间隔显示
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Unless the size is fixed, the width covers every circle, the gaps between them and the
        // horizontal padding: three pages with radius 6, gap 6 and no padding give 36+12=48.
        if (specMode != MeasureSpec.EXACTLY && viewPager != null) {
            // Measure the width
            // 此处使用实际的页面数目
            int realPageCount = getRealPageCount();
            float padding = getPaddingLeft() + getPaddingRight();
            float circlesWidth = realPageCount * radius * 2.0f;
            result = (int) ((realPageCount - 1) * indicatorInterval + circlesWidth + padding);
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        } else {
            // We were told how big to be
            result = specSize;
        }
        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Otherwise the height is the diameter plus top and bottom padding plus one pixel, which
        // is 13 for radius 6 without padding, capped by the spec size under AT_MOST.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        // Only the page index was saved, so both page fields take it, and the scroll offset keeps
        // its current value.
        selectedPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    private static class SavedState extends BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them: superclass state first, then
            // the page index.
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * 设置一页的时候，是否需要显示。
     */
    public void setOnlyShow(boolean onlyShow) {
        // The flag is only stored; it takes effect at the next draw, since no redraw is requested
        // here.
        this.onlyShow = onlyShow;
    }
}
