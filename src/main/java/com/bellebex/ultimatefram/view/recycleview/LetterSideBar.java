/*
 * A view that draws a column of letters from top to bottom and sizes itself to fit them unless its
 * size is exact. A touch is mapped to a letter by its share of the view's height. When that share
 * lands on a new letter, the listener gets the letter and the touch is consumed. Letters come from
 * addLetters, while colour, size and spacing can be changed at any time.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.bitmap.BitmapUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class LetterSideBar extends View {
    private final List<Character> letters = new ArrayList<>();
    private Paint paint;
    /**
     * -1 means no letter is selected; every ACTION_DOWN resets it to this value.
     */
    private int selectedIndex = -1;
    /**
     * Gap in pixels between two letter rows, used by both measureHeight and onDraw.
     */
    private int letterSpacing = (int) ScreenInfo.dpToPx(2.0F);
    private OnLetterChangedListener listener;

    public LetterSideBar(Context context) {
        this(context, null);
    }

    public LetterSideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.c_676767));
        paint.setAntiAlias(true);
        paint.setTextSize(ViewHelper.dipToPx(36.0F));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * An exact spec is used as given. Any other spec gives the width of the widest letter, or 0
     * with no letters.
     */
    private int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int width = 0;
        if (mode == MeasureSpec.EXACTLY) {
            width = size;
        } else {
            if (letters.size() > 0) {
                for (char letter : letters) {
                    width = (int) Math.max(BitmapUtils.getTextWidth(paint, String.valueOf(letter)), width);
                }
            }
        }
        return width;
    }

    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int height = 0;
        if (mode == MeasureSpec.EXACTLY) {
            height = size;
        } else {
            if (letters.size() > 0) {
                // The height is n text heights plus n-1 gaps. For example, 3 letters of height 40
                // with a spacing of 3 give 120 + 6 = 126.
                height = (int) (BitmapUtils.getTextHeight(paint) * letters.size() + height);
                height += (letters.size() - 1) * letterSpacing;
            }
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.size() == 0) {
            return;
        }
        float letterHeight = BitmapUtils.getTextHeight(paint);
        float yPos;
        for (int i = 0; i < letters.size(); i++) {
            // Baseline of row i is (i+1)*h + i*spacing. With h = 40 and a spacing of 3 this gives
            // 40, 83 and 126, so the last baseline meets the measured height. Letters are drawn
            // from x = 0.
            yPos = (i == 0) ? letterHeight : (i + 1) * letterHeight + letterSpacing * i;
            canvas.drawText(String.valueOf(letters.get(i)), 0.0F, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float eventY = event.getY();
        // Clearing on down means touching the same letter again still notifies the listener.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selectedIndex = -1;
        }
        int oldSelected = selectedIndex;
        // The touch's share of the height picks the index, and the cast truncates. For example, y
        // = 50 on a height of 126 with 3 letters gives 1.19, which becomes 1.
        int newSelected = (int) (eventY / getHeight() * letters.size());
        if (oldSelected != newSelected) {
            // A touch above or below the letters is consumed but changes nothing.
            if (newSelected < 0 || newSelected >= letters.size()) return true;
            if (null != listener) {
                listener.onLetterChanged(String.valueOf(letters.get(newSelected)));
            }
            selectedIndex = newSelected;
            invalidate();
            return true;
        }
        // When the touch stays on the same letter, the event takes the default path.
        return super.dispatchTouchEvent(event);
    }

    public void addLetters(List<Character> letters) {
        // The whole list is appended only if it holds at least one letter not yet present; an
        // empty or fully contained list is ignored.
        if (!this.letters.containsAll(letters)) {
            this.letters.addAll(letters);
            requestLayout();
        }
    }

    public void setSpace(int space) {
        letterSpacing = space;
        requestLayout();
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setLetterColor(@ColorInt int color) {
        // The colour is used on the next draw.
        paint.setColor(color);
    }

    public void setLetterSize(float size) {
        // The size is in dip; a relayout follows because the measured width and height depend on
        // the text size.
        paint.setTextSize(ViewHelper.dipToPx(size));
        requestLayout();
        invalidate();
    }

    /**
     * Receives the touched letter as a one-character string.
     */
    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
