/*
 * Builds a tab bar above or below a ViewPager of fragments and keeps the two in step. The setters
 * only record titles, icons, colours, sizes and mode; setFragments then reads them, lays out
 * either text tabs with a sliding underline or icon tabs moved below the pager, and attaches the
 * fragment adapter and a page listener. Page changes flow from the pager to SwitcherPageListener,
 * which moves the underline while scrolling and recolours the tabs on selection. Tab clicks go the
 * other way, through setCurrentItem and then to the optional OnTabClickListener. Configuration
 * therefore has to be complete before setFragments is called.
 */
package com.bellebex.ultimatefram.view.viewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.bellebex.ultimatefram.view.textview.TypefaceTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewPagerSwitcher extends LinearLayout implements View.OnClickListener {

    private ViewPager viewPager;

    /**
     * Underline thickness in dp, converted to pixels when setFragments sizes the line.
     */
    private int lineHeight = 1;
    /**
     * Pixel width of one tab slot, the screen width divided by the fragment count; the underline
     * is this wide and moves in steps of it.
     */
    private int tabWidth;

    private View indicatorLine;
    private int lineColor;

    private LinearLayout tabContainer;

    private View divider;

    private OnTabClickListener listener;

    /**
     * Field initializers run after LinearLayout's constructor, so resources are already available
     * here.
     */
    private int selectedColor = getResources().getColor(R.color.c_18b4ed);
    private int normalColor = getResources().getColor(R.color.c_343434);

    private int dividerColor = getResources().getColor(R.color.c_e5e5e5);

    /**
     * Indexed by tab position, in parallel with tabIcons in icon mode; the index also equals each
     * tab's view tag, which onClick uses as the page.
     */
    private List<TextView> tabTextViews;
    private List<TypefaceTextView> tabIcons;

    private boolean showDivider = true;
    private int dividerHeight = 1;
    /**
     * Size in dp, converted to pixels when text tabs are built; icon tabs use fixed sizes and
     * ignore it.
     */
    private float textSize = 50F;
    private boolean showSeparators = true;

    private int currentPosition;

    private int mode = 0;//0文字底部模式、1图标模式

    private int navigationHeight = 0;

    private List<String> titles;
    private List<String> icons;//Icon模式，保存默认图标的List
    private List<String> selectedIcons;//Icon模式，保存选中图标的List

    /**
     * -1 as a colour int is opaque white, the default background given to the tab container in
     * both modes.
     */
    private int navigationBackground = -1;

    private boolean colorLinkage = true;

    private final Context context;

    public ViewPagerSwitcher(Context context) {
        this(context, null);
    }

    public ViewPagerSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is kept for creating child views in init and in the tab builders.
        this.context = context;
        init();
    }

    /**
     * Children are added in the order tab row, underline strip, pager; icon mode in setFragments
     * relies on this order when it removes the first two.
     */
    private void init() {
        tabTextViews = new ArrayList<>();
        titles = new ArrayList<>();
        icons = new ArrayList<>();
        tabIcons = new ArrayList<>();
        selectedIcons = new ArrayList<>();

        setOrientation(VERTICAL);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tabContainer.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout dividerContainer = new RelativeLayout(context);
        divider = new View(context);

        indicatorLine = new View(context);

        lineColor = getResources().getColor(R.color.c_18b4ed);

        dividerContainer.addView(divider);
        dividerContainer.addView(indicatorLine);

        viewPager = new ViewPager(context);

        // Zero height with weight 1 gives the pager all the vertical space left by the tab row and
        // the strip.
        LayoutParams viewPagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        viewPagerParams.weight = 1;
        viewPager.setLayoutParams(viewPagerParams);
        // FragmentPagerAdapter needs its container to have an id to add and find its fragments, so
        // a framework id is assigned here.
        viewPager.setId(android.R.id.tabcontent);

        addView(tabContainer);
        addView(dividerContainer);
        addView(viewPager);
    }

    public ViewPagerSwitcher setFragments(List<Fragment> fragments, FragmentManager fm) {

        // Titles must already be set, one per fragment; a mismatch throws before any view is
        // changed.
        if (fragments.size() != titles.size())//fragment navigation 数量有误
            throw new IllegalArgumentException("Fragment list size must be as same as navigation text list size");

        if (mode == 0) {//文字模式
            indicatorLine.setBackgroundColor(lineColor);
            // The cast holds because the line was added to a RelativeLayout without parameters,
            // which gave it RelativeLayout defaults.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorLine.getLayoutParams();
            // Integer division: a 1080 px screen with 3 fragments gives 360 px tabs, and any
            // remainder is dropped.
            tabWidth = ScreenInfo.getScreenWidth() / fragments.size();
            params.width = tabWidth;
            params.height = (int) ScreenInfo.dpToPx(lineHeight);
            indicatorLine.setLayoutParams(params);

            if (showDivider) {
                RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(dividerHeight));
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(dividerColor);
            } else {
                divider.setVisibility(GONE);
            }

            buildTextTabs();
        } else {//图标模式
            if (titles.size() != icons.size()) {
                throw new IllegalArgumentException("Navigation text list size must be as same as navigation icon text list size");
            } else {
                // Moves the tabs below the pager: the tab row is removed, then the strip is
                // emptied so the divider can take a new parent, and the strip is removed;
                // appending the divider and the row turns row, strip, pager into pager, divider,
                // row. The underline is dropped along with the strip.
                removeViewAt(0);
                ViewGroup viewParent = (ViewGroup) getChildAt(0);
                viewParent.removeAllViews();
                removeView(viewParent);

                if (showDivider) {
                    addView(divider);
                    divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(dividerHeight)));
                    divider.setBackgroundColor(dividerColor);
                } else {
                    divider.setVisibility(GONE);
                }
                addView(tabContainer);
                buildIconTabs();
            }
        }

        tabContainer.setBackgroundColor(navigationBackground);

        viewPager.setAdapter(new FragmentListAdapter(fm, fragments));
        // A limit equal to the fragment count keeps every page's fragment alive on both sides of
        // the current one.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new SwitcherPageListener());

        return this;
    }

    /**
     * Each tab is a vertical cell with the icon text above the title, weighted equally across the
     * bar and tagged with its index for onClick. Tab 0 starts selected and shows its selected icon
     * when any selected icons were supplied; icons needs an entry for every title, which
     * setFragments checks by size.
     */
    private void buildIconTabs() {
        int height;
        if (navigationHeight == 0) {
            height = 166;
        } else {
            height = navigationHeight;
        }
        ViewHelper.setHeight(tabContainer, height);//图标模式下，未设置导航栏高度时默认为166

        for (int i = 0; i < titles.size(); i++) {
            LinearLayout vTabContent = new LinearLayout(context);
            vTabContent.setOrientation(LinearLayout.VERTICAL);
            LayoutParams tabContentParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            tabContentParams.weight = 1;
            vTabContent.setLayoutParams(tabContentParams);
            vTabContent.setGravity(Gravity.CENTER);

            TypefaceTextView typefaceTextView = new TypefaceTextView(context);
            // Icon and title sizes are fixed here and do not follow textSize.
            typefaceTextView.setTextSize(80F);
            typefaceTextView.setGravity(Gravity.CENTER);

            CompatTextView textView = new CompatTextView(context);
            textView.setText(titles.get(i));
            textView.setTextSize(34F);
            textView.setGravity(Gravity.CENTER);
            vTabContent.addView(typefaceTextView);
            vTabContent.addView(textView);
            
            vTabContent.setOnClickListener(this);
            vTabContent.setTag(i);
            tabContainer.addView(vTabContent);
            tabTextViews.add(textView);
            tabIcons.add(typefaceTextView);
            
            if (i == 0) {
                if(selectedIcons.size() != 0) {
                    typefaceTextView.setText(selectedIcons.get(i));
                } else {
                    typefaceTextView.setText(icons.get(i));
                }
                textView.setTextColor(selectedColor);
                typefaceTextView.setTextColor(selectedColor);
            } else {
                typefaceTextView.setText(icons.get(i));
                textView.setTextColor(normalColor);
                typefaceTextView.setTextColor(normalColor);
            }
        }
    }

    /**
     * @param mode 0预设为文字底部模式，1预设为icon模式
     */
    public void setSwitcherMode(int mode) {
        // Read by setFragments and by the page listener, so the mode must be chosen before
        // setFragments.
        this.mode = mode;
    }

    /**
     * Like most setters here it only records the value, which has an effect only if it is set
     * before setFragments reads it.
     */
    public ViewPagerSwitcher setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        return this;
    }

    public ViewPagerSwitcher setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        return this;//返回之后可以立即使用外部类的来继续调用外部类的方法
    }

    /**
     * 设置分割颜色
     * @param color int格式的颜色值
     */
    public void setDivideColor(int color) {
        dividerColor = color;
    }

    /**
     * 设置分割的粗细
     * @param height dp值
     */
    public void setDividerHeight(int height) {
        this.dividerHeight = height;
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    public ViewPagerSwitcher setShowSeparators(boolean isShowSeparators) {
        this.showSeparators = isShowSeparators;
        return this;
    }

    public ViewPagerSwitcher setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * Appends to any titles already present instead of replacing them; arrays that
     * ValueUtils.isArrayEmpty reports as empty add nothing.
     */
    public ViewPagerSwitcher setTitles(String[] titles) {

        if (!ValueUtils.isArrayEmpty(titles)) {
            this.titles.addAll(Arrays.asList(titles));
        }

        return this;
    }
    
    public void addTitle(String title) {
        titles.add(title);
    }

    /**
     * Follows the same append rule as setTitles.
     */
    public ViewPagerSwitcher setIcons(String[] icons) {

        if (!ValueUtils.isArrayEmpty(icons)) {
            this.icons.addAll(Arrays.asList(icons));
        }

        return this;
    }
    
    /**
     * Selected icons are optional; while the list is empty the selected tab keeps its normal icon
     * text and changes only colour.
     */
    public ViewPagerSwitcher setSelectedIcons(String[] selectedIcons) {
        if (!ValueUtils.isArrayEmpty(selectedIcons)) {
            this.selectedIcons.addAll(Arrays.asList(selectedIcons));
        }
        return this;
    }

    /**
     * 设置导航栏的高度
     * @param height 导航栏高度
     */
    public void setNavigationViewHeight(int height) {
        this.navigationHeight = height;
    }

    /**
     * Rebuilds the row from scratch each time and clears tabTextViews too, so list indices stay
     * equal to view tags. With separators on, a 1 dp divider follows each tab, including the last,
     * and the separators take no weight.
     */
    private void buildTextTabs() {
        if (navigationHeight != 0) {
            ViewHelper.setHeight(tabContainer, navigationHeight);
        }

        tabContainer.removeAllViews();
        tabTextViews.clear();

        for (int i = 0; i < titles.size(); i++) {
            TextView textView = new TextView(context);

            LayoutParams tvParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            tvParams.weight = 1;

            textView.setLayoutParams(tvParams);
            textView.setGravity(Gravity.CENTER);
            textView.setText(titles.get(i));
            textView.setPadding(0, (int) ScreenInfo.dpToPx(10), 0, (int) ScreenInfo.dpToPx(10));
            // textSize is converted from dp by ViewHelper.dipToPx and applied in pixel units, so
            // the default of 50 means 50 dp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(textSize));//以px为单位设置字号
            textView.setTag(i);
            textView.setOnClickListener(this);

            tabContainer.addView(textView);

            if (showSeparators) {
                View separatorView = new View(context);
                LayoutParams vParams = new LayoutParams((int) ScreenInfo.dpToPx(1), LayoutParams.MATCH_PARENT);

                vParams.setMargins(0, (int) ScreenInfo.dpToPx(8), 0, (int) ScreenInfo.dpToPx(8));

                separatorView.setLayoutParams(vParams);
                separatorView.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
                tabContainer.addView(separatorView);
            }

            tabTextViews.add(textView);

            // Before an adapter is attached the pager reports item 0, so the first build
            // highlights the first tab.
            if (getCurrentItem() == i) {
                textView.setTextColor(selectedColor);
            } else {
                textView.setTextColor(normalColor);
            }
        }
    }

    public ViewPagerSwitcher setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    /**
     * The colours are read again on every selection, so all tabs take the new colours at the next
     * page selection.
     */
    public ViewPagerSwitcher setTabColors(int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        return this;
    }

    public void setNavigationVisibility(int visibility) {
        tabContainer.setVisibility(visibility);
    }

    /**
     * Recolours every tab: the chosen one gets selectedColor and, in icon mode, its selected icon;
     * the others get normalColor and their default icon. Index i is read from tabIcons and from
     * any non-empty icon list, so in icon mode those lists must be at least as long as
     * tabTextViews.
     */
    private void setIndicatorPosition(int position) {
        for (int i = 0; i < tabTextViews.size(); i++) {
            TextView tv = tabTextViews.get(i);

            if (position == i) {
                if (mode == 1) {
                    TypefaceTextView typefaceTextView = tabIcons.get(i);
                    typefaceTextView.setTextColor(selectedColor);
                    if (selectedIcons.size() != 0) {
                        typefaceTextView.setText(selectedIcons.get(i));
                    }
                }
                tv.setTextColor(selectedColor);
            } else {
                if (mode == 1) {
                    TypefaceTextView typefaceTextView = tabIcons.get(i);
                    typefaceTextView.setTextColor(normalColor);
                    if (icons.size() != 0) {
                        typefaceTextView.setText(icons.get(i));
                    }
                }
                tv.setTextColor(normalColor);
            }
        }

        currentPosition = position;
    }

    @Override
    public void onClick(View view) {
        // The tag is the tab index set when the tab was built; the pager's onPageSelected does the
        // recolouring, and the listener receives the title view at that index.
        int tag = (int) view.getTag();

        setCurrentItem(tag);
        if (listener != null) {
            listener.onTabClick(tabTextViews.get(tag), tag);
        }
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public Fragment getCurrentFragment() {
        return getFragment(viewPager.getCurrentItem());
    }

    /**
     * Requires setFragments to have run, since the adapter is cast to FragmentListAdapter; the
     * position is passed straight to its getItem.
     */
    public Fragment getFragment(int position) {
        return ((FragmentListAdapter) viewPager.getAdapter()).getItem(position);
    }

    /**
     * Returns null until setFragments has attached an adapter.
     */
    public FragmentPagerAdapter getPagerAdapter() {
        return (FragmentPagerAdapter) viewPager.getAdapter();
    }

    /**
     * 效果等同于getPagerAdapter().getItem(int)
     * @param position 对应Fragment的索引
     * @return 对应索引的fragment对象
     */
    public Fragment getFragmentFromAdapter(int position) {
        return getPagerAdapter().getItem(position);
    }

    public void setNavigationBackgroundColor(int navigationBackground) {
        this.navigationBackground = navigationBackground;
    }

    /**
     * The live list is returned, so changes to it affect tabs built later.
     */
    public List<String> getTitles() {
        return titles;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public void setColorLinkage(boolean link) {
        colorLinkage = link;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    /**
     * 导航的点击监听事件接口
     */
    public interface OnTabClickListener {
        void onTabClick(TextView view, int position);
    }

    /**
     * Only mode 0 moves the underline, since icon mode removed it from the layout; selection
     * recolours the tabs in both modes.
     */
    private class SwitcherPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            if (mode == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorLine.getLayoutParams();
                // position is the page left of the visible scroll position and positionOffset the
                // fraction towards the next one. With 270 px tabs, position 1, offset 0.5: 405.
                params.leftMargin = (int) (tabWidth * position + tabWidth * positionOffset);

                indicatorLine.setLayoutParams(params);
            }
        }

        @Override
        public void onPageSelected(int position) {//选择对应窗口位置，调用标题选中方法
            setIndicatorPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
