/*
 * Draws a solid divider strip after each RecyclerView child and reserves the same space for it
 * through getItemOffsets, so the strip fills a gap rather than covering the item. The orientation
 * fixed at construction decides both steps: vertical puts the divider below each child across the
 * padded width, and horizontal puts it to the right of each child across the padded height.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;

public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int orientation = LinearLayoutManager.VERTICAL;
    private int dividerSize = 1;

    public ItemDividerDecoration(Context context, int orientation, float dividerSize, int color) {
        this.orientation = orientation;
        // The size arrives in dp and becomes pixels here; the int cast drops any fractional pixel.
        this.dividerSize = (int) ScreenInfo.dpToPx(dividerSize);
        // Only the two LinearLayoutManager orientations are accepted, because onDraw and
        // getItemOffsets treat any value other than VERTICAL as horizontal.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请传入正确的参数");
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public ItemDividerDecoration(Context context, int orientation, int dividerSize) {
        // With a transparent paint the space is still reserved, so the divider shows as an empty
        // gap.
        this(context, orientation, dividerSize, Color.TRANSPARENT);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Each strip starts at the child's bottom plus its bottom margin, which is where the bottom
     * offset from getItemOffsets begins, and it is dividerSize tall.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            //底部footer不添加分割线
            if (child.getId() != R.id.ultimate_recycler_footer) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + dividerSize;
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Unlike the vertical case, the footer is not skipped here, and each child gets a strip at its
     * right edge plus its right margin.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            //底部footer不添加分割线
            if (view.getId() != R.id.ultimate_recycler_footer) {
                outRect.set(0, 0, 0, dividerSize);
            }
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }
}
