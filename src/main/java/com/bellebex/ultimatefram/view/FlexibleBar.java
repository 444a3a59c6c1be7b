/*
 * A title bar built in code as a RelativeLayout. It holds a left view drawn in an icon font, a
 * centred single-line title, a right action view and a 1px bottom divider. The constructor reads
 * the bar's colour and height from attributes, moves the bar's horizontal padding into the side
 * views, and styles all three views. Clicks on the side views and the title go to one
 * OnFlexibleClickListener, chosen by view id. setLayoutParams forces any layout height to the
 * resolved bar height.
 */
package com.bellebex.ultimatefram.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.view.textview.BadgeTextView;
import com.bellebex.ultimatefram.view.textview.CompatTextView;

/**
 * 可定制化的标题，采用相对位置中间一个title，左中又一个view
 */

public class FlexibleBar extends RelativeLayout implements View.OnClickListener {
    private float barHeight;
    private BadgeTextView leftView, rightView;

    private CompatTextView titleView;
    private View customTitleView;
    private View dividerView;

    public FlexibleBar(Context context) {
        this(context, null);
    }

    public FlexibleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlexibleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        int left, right;
        // A side padding of 0 falls back to 16dp; the bar's own horizontal padding is then
        // cleared, so the side views' touch areas reach the bar's edges.
        left = (int) (this.getPaddingLeft() == 0 ? ScreenInfo.dpToPx(16) : this.getPaddingLeft());
        right = (int) (this.getPaddingRight() == 0 ? ScreenInfo.dpToPx(16) : this.getPaddingRight());

        this.setPadding(0, this.getPaddingTop(), 0, this.getPaddingBottom());

        Context context = getContext();

        // The colour attribute and its default apply only when no background was already set, so
        // an explicit background wins.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlexibleBar);

        //背景颜色默认值
        if (getBackground() == null)
            setBackgroundColor(a.getColor(R.styleable.FlexibleBar_flexBackgroundColor, getResources().getColor(R.color.c_18b4ed)));

        //取xml开发者给的高度，没有给取系统默认标题栏高度
        barHeight = a.getDimension(R.styleable.FlexibleBar_flexHeight, 0);
        // A flexHeight that is missing or 0 falls back to the theme's actionBarSize; if that is
        // missing too, barHeight stays 0 and setLayoutParams gives the bar zero height.
        if (barHeight == 0) {
            TypedArray _a2 = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.actionBarSize});
            barHeight = _a2.getDimension(0, 0);
            _a2.recycle();
        }
        a.recycle();

        leftView = new BadgeTextView(context);
        titleView = new CompatTextView(context);
        rightView = new BadgeTextView(context);

        // onClick switches on these two framework ids to tell left from right; any other clicked
        // view counts as a title click.
        leftView.setId(android.R.id.text1);
        rightView.setId(android.R.id.text2);

        //titleView
        LayoutParams titleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        titleView.setTextSize(60);
        titleView.setLayoutParams(titleParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The input filter caps the title at 12 characters; the ellipsis only applies when those
        // still do not fit the width.
        titleView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

        titleView.setSingleLine();
        titleView.setTextColor(getResources().getColorStateList(R.color.bg_selector_status_while));

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The bundled icon font makes the default left text draw as a glyph; screens that put
        // plain text here have to reset the typeface.
        leftView.setTypeface(Typeface.createFromAsset(context.getAssets(), "ultimateIconfont/iconfont.ttf"));//有默认的左视图
        leftView.setTextSize(50);
        leftView.setTextColor(getResources().getColorStateList(R.color.bg_selector_status_while));
        leftView.setText(R.string.text_icon_back);
        // Trailing padding is the larger side; e.g. paddingLeft 20 and paddingRight 30 give the
        // left view 20/30 and the right view 30/30 start/end padding.
        leftView.setPadding(left, 0, Math.max(left, right), 0);
        leftView.setLayoutParams(params);
        leftView.setBadgeVisible(false);

        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rightView.setPadding(right, 0, Math.max(left, right), 0);
        rightView.setLayoutParams(rightParams);
        rightView.setTextSize(50);//icon size
        rightView.setTextColor(getResources().getColorStateList(R.color.bg_selector_status_while));
        rightView.setBadgeVisible(false);//默认没有

        addView(leftView);
        addView(titleView);
        addView(rightView);

        // 1px line along the bottom edge; a screen that wants a flat bar hides it
        dividerView = new View(context);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
        addView(dividerView);
    }

    private OnFlexibleClickListener listener;

    public void setOnFlexibleClickListener(OnFlexibleClickListener listener) {
        // The side views get no click listener until this runs. setOnClickListener makes the title
        // clickable, so it is reset to non-clickable right after, and title clicks only arrive
        // after setTitleClickable(true).
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        setTitleClickable(false);
        this.listener = listener;
    }

    public void setTitleClickable(boolean clickable) {
        titleView.setClickable(clickable);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (listener != null) {
            switch (v.getId()) {
                case android.R.id.text1:
                    listener.onLeftClickListener();
                    return;
                case android.R.id.text2:
                    listener.onRightClickListener();
                    return;
                default:
                    listener.onTitleClickListener();
                    return;
            }
        }
    }

    public void setTitle(CharSequence str) {
        titleView.setText(str);
    }

    public void setTitle(int strRes) {
        titleView.setText(strRes);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setRightText(CharSequence str) {
        rightView.setText(str);
    }

    public void setRightText(int strRes) {
        rightView.setText(strRes);
    }

    public void setLeftText(CharSequence str) {
        leftView.setText(str);
    }

    public void setLeftText(int strRes) {
        leftView.setText(strRes);
    }

    public void setTitleTextSize(float sizePx) {
        titleView.setTextSize(sizePx);
    }

    public void setRightTextSize(float sizePx) {
        rightView.setTextSize(sizePx);
    }

    public void setLeftTextSize(float sizePx) {
        leftView.setTextSize(sizePx);
    }

    public void setLeftPadding(int left, int top, int right, int bottom) {
        leftView.setPadding(left, top, right, bottom);
    }

    //用于外部暴露的设置属性
    //右边标题栏文字
    public BadgeTextView getRightView() {
        return rightView;
    }

    public View getDividerView() {
        return dividerView;
    }

    public BadgeTextView getLeftView() {
        return leftView;
    }

    public void setRightTextEnable(boolean enable) {
        rightView.setEnabled(enable);
    }

    public void setRightTextVisible(int visible) {
        rightView.setVisibility(visible);
    }

    public void setLeftTextColor(int color) {
        leftView.setTextColor(color);
    }

    public void setRightTextColor(int color) {
        rightView.setTextColor(color);
    }

    public void setLeftBadgeCount(int count) {
        leftView.setBadgeCount(count);
    }

    public void setCustomTitleView(View v) {
        removeView(titleView);
        titleView = null;

        // RelativeLayout params that already exist keep their other rules and gain centring; any
        // other params type is replaced by wrap-content centred params. The custom view gets no
        // click routing from this bar.
        ViewGroup.LayoutParams _p = v.getLayoutParams();
        if (_p instanceof LayoutParams) {
            ((LayoutParams) _p).addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            _p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            ((LayoutParams) _p).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        v.setLayoutParams(_p);
        customTitleView = v;
        addView(v);
    }

    public void setLeftBadgeVisible(boolean visible) {
        leftView.setBadgeVisible(visible);
    }

    public void setRightBadgeVisible(boolean visible) {
        rightView.setBadgeVisible(visible);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Any params object passed in is changed in place to barHeight, so a caller's height,
        // including one from layout XML, is ignored.
        params.height = (int) barHeight;
        super.setLayoutParams(params);
    }

    public interface OnFlexibleClickListener {
        void onTitleClickListener();

        void onLeftClickListener();

        void onRightClickListener();
    }
}
