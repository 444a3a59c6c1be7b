/*
 * Shows a rounded dark strip of tappable rows built at runtime from a String[][], one row per
 * outer element and one text view per inner string, with thin dividers between rows. Callers must
 * call initContentView before setItems or toggle, because both use the container that
 * initContentView creates. toggle shows or hides the strip to the left of an anchor view. A tap on
 * a row sends its row index, together with the data and type stored in BasePopup, to the
 * registered OnActionItemClickListener.
 */
package com.bellebex.ultimatefram.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.view.textview.TypefaceTextView;

/**
 * 可动态更改条目内容及个数的popup
 */

public class ActionPopup extends BasePopup implements View.OnClickListener {
    private OnActionItemClickListener itemClickListener;
    private LinearLayout itemContainer;

    public ActionPopup(Context context) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    @Override
    protected void onInit() {

    }

    @Override
    protected void onConfigure() {
        // BasePopup.onTouch checks this flag before dismissing on an outside touch, and focus lets
        // the content view receive the back key that BasePopup.onKey turns into dismiss.
        setOutsideTouchable(true);
        setFocusable(true);
        setAdjustResize(true);
        setInputMethodMode(INPUT_METHOD_NEEDED);
    }

    /**
     * RoundRectShape takes eight values, an x and y radius for each corner, so all four corners
     * get 3 dp; a null inset gives a solid fill with no inner hole.
     */
    private void initBackground() {
        float radius = ScreenInfo.dpToPx(3);
        float[] outRadii = {radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(outRadii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        int color = getContext().getResources().getColor(R.color.c_676767);
        drawable.getPaint().setColor(color);
        itemContainer.setBackgroundDrawable(drawable);
    }

    /**
     * Returns this so that setItems can be chained onto it.
     */
    public ActionPopup initContentView() {
        itemContainer = new LinearLayout(getContext());
        // The container is created after BasePopup's constructor, so initView never wired it.
        // This repeats the key listener and focus setup so the back key reaches onKey.
        itemContainer.setOnKeyListener(this);
        itemContainer.setFocusable(true);
        itemContainer.setFocusableInTouchMode(true);
        setContentView(itemContainer);
        initBackground();
        return this;
    }

    /**
     * Replaces every row. The first string of a row gets the larger text size and extra bottom
     * padding.
     */
    public ActionPopup setItems(String[][] items) {
        itemContainer.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i];
            LinearLayout singleItemLay = new LinearLayout(getContext());
            singleItemLay.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (270f * ScreenInfo.getScale()), (int) (120f * ScreenInfo.getScale()));
            singleItemLay.setLayoutParams(params);
            for (int j = 0; j < item.length; j++) {
                TypefaceTextView actionItem = new TypefaceTextView(getContext());
                actionItem.setText(item[j]);
                actionItem.setTextColor(Color.WHITE);
                //第一个条目使用较大字号
                if (j == 0) {
                    actionItem.setTextSize(60f);
                    actionItem.setPadding((int) ScreenInfo.dpToPx(5), 0, (int) ScreenInfo.dpToPx(5), (int) ScreenInfo.dpToPx(2));
                } else {
                    actionItem.setTextSize(47f);
                    actionItem.setPadding((int) ScreenInfo.dpToPx(5), 0, (int) ScreenInfo.dpToPx(5), 0);
                }
                singleItemLay.addView(actionItem);
            }
            itemContainer.addView(singleItemLay);
            // The tag is the row index i, not the child index, because dividers are interleaved:
            // rows 0, 1 and 2 sit at children 0, 2 and 4, and onClick reports 0, 1 and 2.
            singleItemLay.setTag(i);
            singleItemLay.setOnClickListener(this);

            View divide = new View(getContext());
            LinearLayout.LayoutParams divideParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
            divideParams.setMargins(0, (int) ScreenInfo.dpToPx(5), 0, (int) ScreenInfo.dpToPx(5));
            divide.setLayoutParams(divideParams);
            divide.setBackgroundColor(getContext().getResources().getColor(R.color.c_4d4d4d));
            itemContainer.addView(divide);
        }
        // Drops the divider added after the last row, so dividers sit only between rows; with
        // three rows the container goes from six children to five.
        itemContainer.removeViewAt(itemContainer.getChildCount() - 1);
        return this;
    }

    public void toggle(View anchor) {
        if (isShowing()) {
            dismiss();
        } else {
            final int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - getWidth() - 10, location[1]);

            // Once layout has run, the container has its real width, so the popup is moved to x =
            // anchor left minus that width, which puts its right edge on the anchor's left edge.
            // The listener then removes itself, so it runs once per show.
            itemContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                update(location[0] - itemContainer.getWidth(), location[1], getWidth(), getHeight());
                    itemContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onActionItemClick(this, (int) v.getTag(), getData(), getType());
        }
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public CharSequence getItemText(int position) {
        ViewGroup item = (ViewGroup) itemContainer.getChildAt(position);
        // position counts the container's children, dividers included, and within that child this
        // reads the second text view, so the row needs at least two strings.
        TextView actionItem = (TextView) item.getChildAt(1);//获取子菜单中的TextView
        return actionItem.getText();
    }

    public interface OnActionItemClickListener {
        void onActionItemClick(ActionPopup popup, int itemPosition, Object itemData, int popupType);
    }
}
