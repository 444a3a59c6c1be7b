/*
 * Draws a vertical number wheel from a NumericWheelAdapter and turns drags and flings into changes
 * of currentItem plus a sub-item scrollOffset. Touch events go through the GestureDetector:
 * scrolls call moveBy directly, and flings start the Scroller. computeScroll feeds Scroller steps
 * into the same moveBy. Once the finger is up and the Scroller is idle, computeScroll starts a
 * short scroll that cancels the leftover offset. Every change of currentItem goes through
 * changeCurrentItem, which notifies the listeners. onDraw renders rows around currentItem, shifted
 * by scrollOffset.
 */
package com.bellebex.ultimatefram.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.bellebex.ultimatefram.view.wheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚动的选择滑轮. 中间一行是当前项(两条横线之间, 右侧带单位标签), 上下各显示若干项并渐淡;
 * 拖动或甩动改变当前项, 停下后对齐到最近的一项. 当前项每变一次都通知监听器
 */
public class WheelView extends View {
    private static final int TEXT_COLOR = 0xff333333;
    private static final int LINE_COLOR = 0xffd6d6d6;

    private NumericWheelAdapter adapter;
    private int currentItem;
    /**
     * Sets the measured height in rows. onDraw draws visibleItems/2+1 rows on each side of the
     * centre.
     */
    private int visibleItems = 5;
    private String label;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /** 内容相对当前项对齐位置的偏移(px), 向上滚为正, 绝对值不超过半项高 */
    private int scrollOffset;
    /**
     * Last Scroller Y that was consumed. It is reset to 0 before every fling or snap because both
     * start at 0, so y - lastScrollY is the movement since the previous frame.
     */
    private int lastScrollY;
    /**
     * True from ACTION_DOWN until UP or CANCEL. While it is true, computeScroll does not snap.
     */
    private boolean touching;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The text size is 18sp in pixels. Item height and the widths used in onMeasure all derive
        // from this paint.
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        // Keeps the divider lines at least 1px on low-density screens.
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling or snap so the finger takes hold of the wheel. Returning
                // true is what makes the detector deliver the later scroll and fling events.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The GestureDetector reports distanceY as previous minus current, so moving the
                // finger up gives a positive delta and scrolls toward later items.
                moveBy((int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                int range = getItemsCount() * getItemHeight();
                // The velocity is negated so that an upward flick moves toward later items. The
                // bounds allow a whole list height either way, and moveBy clamps the real position
                // anyway.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -range, range);
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // A shorter list keeps the position as far as it can; no change is reported here.
        int count = getItemsCount();
        // Example: with 3 items and currentItem 7, the index becomes 2. With no items, it becomes
        // 0.
        if (currentItem >= count) currentItem = Math.max(count - 1, 0);
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public NumericWheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * 单位标签, 画在当前项文字的右侧
     */
    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 越界的下标忽略; 与当前项不同时通知监听器
     */
    public void setCurrentItem(int index) {
        // Also returns early when there is no adapter, because the count is then 0.
        if (index < 0 || index >= getItemsCount()) return;
        // Cancels any animation and zeroes the offset so the new item sits exactly between the
        // lines.
        scroller.forceFinished(true);
        scrollOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void setVisibleItems(int count) {
        this.visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        // Iterates over a copy, so a listener may add listeners during the callback.
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
            l.onChanged(this, old, index);
        }
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // A row is twice the font's line height. Example: ascent -17 and descent 5 give (5+17)*2 =
        // 44px.
        return (fm.descent - fm.ascent) * 2;
    }

    /**
     * Moves the content by delta px (positive scrolls to later items), clamped to the first and
     * last item; the item nearest the centre becomes the current one.
     */
    private void moveBy(int delta) {
        int count = getItemsCount();
        if (count == 0) return;
        int itemHeight = getItemHeight();
        // Absolute content position in px. Example with itemHeight 40: item 3, offset 10 and delta
        // 15 give pos 145. 145 lies within [0,(count-1)*40] once count is at least 5. The item is
        // then (145+20)/40 = 4, and the offset becomes 145-160 = -15.
        int pos = currentItem * itemHeight + scrollOffset + delta;
        // Clamping here keeps both ends exact, so a fling past the first or last item leaves
        // scrollOffset at 0.
        pos = Math.max(0, Math.min(pos, (count - 1) * itemHeight));
        int item = (pos + itemHeight / 2) / itemHeight;
        scrollOffset = pos - item * itemHeight;
        changeCurrentItem(item);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            moveBy(y - lastScrollY);
            lastScrollY = y;
            // Requests the next frame so the Scroller keeps advancing.
            postInvalidate();
        } else if (!touching && scrollOffset != 0) {
            // Settle on the nearest item once the finger is up and any fling has ended.
            lastScrollY = 0;
            // Scrolls by -scrollOffset over 200ms. Example: an offset of -15 moves the content
            // 15px forward, back to a whole item.
            scroller.startScroll(0, 0, 0, -scrollOffset, 200);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled or empty lets the event go to other views.
        if (!isEnabled() || getItemsCount() == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            // Stops a scrolling parent from taking over the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // Triggers computeScroll, which starts the snap now that touching is false.
            invalidate();
        }
        return true;
    }

    private float getMaxTextWidth() {
        float max = 0;
        int count = getItemsCount();
        // Numbers are widest at the ends of the range (most digits, or a minus sign).
        if (count > 0) {
            // Only the first and last items are measured.
            max = Math.max(textPaint.measureText(adapter.getItem(0)), textPaint.measureText(adapter.getItem(count - 1)));
        }
        return max;
    }

    private float getLabelWidth() {
        // The label width includes a gap of one third of the text size. It is 0 for a null or
        // empty label.
        return label == null || label.length() == 0 ? 0 : textPaint.measureText(label) + textPaint.getTextSize() / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text is centred and the label sits to its right. Doubling both widths gives each side of
        // the centre room for half the text plus the label.
        int width = (int) (getMaxTextWidth() * 2 + getLabelWidth() * 2) + getPaddingLeft() + getPaddingRight();
        int height = visibleItems * getItemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The two lines bracket the centre row. They are drawn even when no adapter is set.
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2f, getWidth() - getPaddingRight(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null) return;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Moves the baseline so the glyphs are centred on y rather than sitting on it.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        // One extra row on each side keeps rows visible as they scroll in at the edges. Example: 5
        // visible rows give half 3, so rows -3 through 3 are drawn.
        int half = visibleItems / 2 + 1;
        float fade = half * itemHeight;
        for (int i = -half; i <= half; i++) {
            String text = adapter.getItem(currentItem + i);
            // Indices outside the list return null and are skipped.
            if (text == null) continue;
            float y = centerY + i * itemHeight - scrollOffset;
            float distance = Math.min(Math.abs(y - centerY) / fade, 1f);
            textPaint.setColor(TEXT_COLOR);
            // setColor resets the alpha, so alpha is set after it. Alpha runs from 255 at the
            // centre down to 51 at a distance of half*itemHeight or more.
            textPaint.setAlpha((int) (255 * (1f - distance * 0.8f)));
            canvas.drawText(text, centerX, y + baselineShift, textPaint);
        }
        if (getLabelWidth() > 0) {
            textPaint.setAlpha(255);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, centerX + getMaxTextWidth() / 2 + textPaint.getTextSize() / 3, centerY + baselineShift, textPaint);
            // textPaint is shared with the item drawing, so the alignment is restored for the next
            // frame.
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
