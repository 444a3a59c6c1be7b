/*
 * A load-more list backed by a plain ListView. It applies padding, divider and scrollbar
 * attributes from the ReloadListView styleable to the inner list rather than to the frame, and
 * subclasses that supply a ListView subtype through createAbsListView inherit this attribute
 * handling.
 */
package com.bellebex.ultimatefram.view.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.bellebex.ultimatefram.R;

public class ReloadListView extends BaseListView {

    /**
     * Set in initAttributes, which the base constructor calls. It has no initializer, so the value
     * survives the rest of construction.
     */
    private ListView listView;

    public ReloadListView(Context context) {
        this(context, null);
    }

    public ReloadListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReloadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected AbsListView createAbsListView() {
        return new ListView(getContext());
    }

    @Override
    public AbsListView getAbsListView() {
        // getListView reaches BaseListView.getAbsListView explicitly, so this override and
        // getListView never call each other.
        return getListView();
    }

    @Override
    protected void initAttributes(AttributeSet attrs, int defStyle) {
        Context context = getContext();
        listView = getListView();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReloadListView);

        // android:padding is the fallback for each side. For example, padding 8px with paddingLeft
        // 16px gives left 16 and 8 on the other sides; with neither set, every side is 0.
        int p = a.getDimensionPixelSize(R.styleable.ReloadListView_android_padding, 0);
        int pLeft = a.getDimensionPixelSize(R.styleable.ReloadListView_android_paddingLeft, p);
        int pTop = a.getDimensionPixelSize(R.styleable.ReloadListView_android_paddingTop, p);
        int pRight = a.getDimensionPixelSize(R.styleable.ReloadListView_android_paddingRight, p);
        int pBottom = a.getDimensionPixelSize(R.styleable.ReloadListView_android_paddingBottom, p);

        if (a.hasValue(R.styleable.ReloadListView_android_divider)) {
            listView.setDivider(a.getDrawable(R.styleable.ReloadListView_android_divider));
        }
        if (a.hasValue(R.styleable.ReloadListView_android_dividerHeight)) {
            int dividerH = a.getDimensionPixelSize(R.styleable.ReloadListView_android_dividerHeight, 1);
            listView.setDividerHeight(dividerH);
        }
        // Always applied, so it replaces any padding the list had, with zeros when no padding
        // attribute is set.
        listView.setPadding(pLeft, pTop, pRight, pBottom);
        if (a.hasValue(R.styleable.ReloadListView_android_scrollbars)) {
            // The value is a bit mask: "vertical|horizontal" enables both scrollbars, and "none"
            // disables both. 0x200 and 0x100 are View.SCROLLBARS_VERTICAL and _HORIZONTAL (hidden API).
            final int scrollbars = a.getInt(R.styleable.ReloadListView_android_scrollbars, 0x00000200);

            listView.setVerticalScrollBarEnabled((scrollbars & 0x00000200) != 0);
            listView.setHorizontalScrollBarEnabled((scrollbars & 0x00000100) != 0);
        }

        // Recycled once every attribute has been read; the array must not be touched after this.
        a.recycle();

    }

    public void setDividerHeight(int height) {
        listView.setDividerHeight(height);
    }

    public void setDivider(Drawable divider) {
        listView.setDivider(divider);
    }

    public ListView getListView() {
        return (ListView) super.getAbsListView();
    }
}
