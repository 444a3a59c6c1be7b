// Stand-in for com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton of
// UltimateRecyclerView 0.7.x (served only by jcenter): a round image button.
package com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Paints an oval background in a fixed color and measures to 56 dp on each side, as far as
 * resolveSize allows.
 */
public class FloatingActionButton extends ImageButton {
    private static final int DEFAULT_COLOR = 0xff18b4ed;
    private static final int SIZE_DP = 56;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateBackground();
    }

    private void updateBackground() {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(DEFAULT_COLOR);
        setBackgroundDrawable(circle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
