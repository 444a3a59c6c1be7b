/*
 * Lets list rows slide left to uncover menu buttons. SwipeListView watches horizontal drags, asks
 * OnSwipeListener to fill a fresh SwipeMenu for the dragged row, moves that row by translationX,
 * and paints the menu's SwipeMenuItem buttons itself during dispatchDraw in the strip the row
 * uncovers. The buttons are not child views: menuIndexAt hit-tests taps against the item widths,
 * and hits are reported through OnSwipeItemClickListener. Touch state lives in flags set while a
 * gesture runs and cleared on ACTION_UP or ACTION_CANCEL, and layoutChildren drops the swiped row
 * once recycling gives its view to another position.
 */
package com.bellebex.ultimatefram.view.listview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.bellebex.ultimatefram.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑菜单: 行向左滑出右侧的菜单按钮. 菜单由OnSwipeListener按行创建, 点击按钮回调OnSwipeItemClickListener
 */
public final class SwipeMenuTypes {

    /**
     * Only a holder for the nested types; it is never instantiated.
     */
    private SwipeMenuTypes() {
    }

    /**
     * 为某一行创建菜单, 往menu里添加按钮
     */
    public interface OnSwipeListener {
        /**
         * Called each time a leftward drag starts on a row, with a new, empty menu; a menu whose
         * total width is 0 does not let the row slide.
         */
        void create(SwipeMenu menu, int position);
    }

    /**
     * 一行的菜单, 按添加顺序从左到右排列
     */
    public static class SwipeMenu {
        private final Context context;
        private final List<SwipeMenuItem> menuItems = new ArrayList<>();

        public SwipeMenu(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public void addMenuItem(SwipeMenuItem item) {
            menuItems.add(item);
        }

        public List<SwipeMenuItem> getMenuItems() {
            // Returns the list itself, so any changes made through it change the menu.
            return menuItems;
        }

        public SwipeMenuItem getMenuItem(int index) {
            return menuItems.get(index);
        }

        /**
         * The sum of button widths in pixels; a button whose width was never set adds 0.
         */
        int getWidth() {
            int width = 0;
            for (SwipeMenuItem item : menuItems) width += item.width;
            return width;
        }
    }

    /**
     * 菜单按钮: 背景、宽度与居中的标题
     */
    public static class SwipeMenuItem {
        private final Context context;
        private Drawable background;
        /**
         * In pixels after setWidth converts from dp; 0 until it is set.
         */
        private int width;
        private String title;
        private int titleColor = 0xffffffff;
        /**
         * 0 leaves the shared paint at whatever text size it already has.
         */
        private int titleSize;

        public SwipeMenuItem(Context context) {
            this.context = context;
        }

        /**
         * @param res 颜色或图片资源
         */
        public void setBackgroundRes(int res) {
            this.background = context.getResources().getDrawable(res);
        }

        /**
         * @param width 宽度, 单位dp
         */
        public void setWidth(int width) {
            // For example, 80 dp at density 3 gives 240 px; any fraction is dropped.
            this.width = (int) (width * context.getResources().getDisplayMetrics().density);
        }

        public void setTitle(int resId) {
            this.title = context.getString(resId);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleColor(int color) {
            this.titleColor = color;
        }

        /**
         * @param size 字号, 与ViewHelper.dipToPx相同的设计尺寸(1920高的屏)
         */
        public void setTitleSize(int size) {
            this.titleSize = ViewHelper.dipToPx(size);
        }

        public String getTitle() {
            return title;
        }

        void draw(Canvas canvas, Paint paint, int left, int top, int bottom) {
            if (background != null) {
                background.setBounds(left, top, left + width, bottom);
                background.draw(canvas);
            }
            if (title != null) {
                paint.setColor(titleColor);
                // The paint is shared by every button, so a button with no size of its own draws
                // at the size left by the last button that set one.
                if (titleSize > 0) paint.setTextSize(titleSize);
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Centres the text vertically by placing the baseline at the middle minus half of
                // ascent plus descent; with an ascent of -30 and a descent of 8, the baseline sits
                // 11 px below the middle.
                canvas.drawText(title, left + width / 2f, (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f, paint);
            }
        }
    }

    /**
     * 行可左滑出菜单的ListView. 同一时间只开一行; 点在其他地方先关上已开的菜单.
     * 位置都是数据位置(不含头部)
     */
    public static class SwipeListView extends ListView {
        private final int touchSlop;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private OnSwipeListener swipeListener;
        private OnSwipeItemClickListener itemClickListener;
        /**
         * Data positions that are checked in canSwipe; the array passed in is stored as it is.
         */
        private int[] unableSwipe = new int[0];

        /** the row being dragged or shown open, its data position and menu */
        private View row;
        /**
         * Valid only while row is non-null; it is the position that is given to the listener.
         */
        private int rowPosition = -1;
        private SwipeMenu menu;
        /**
         * True once the row has settled with its whole menu showing; the next ACTION_DOWN is then
         * handled by this class alone.
         */
        private boolean open;

        private float downX, downY;
        /**
         * swiping means a drag is moving a row, blocked means the rest of a gesture that only
         * closed the menu is swallowed, and menuTouch means the gesture began on a button.
         */
        private boolean swiping, blocked, menuTouch;

        public SwipeListView(Context context) {
            this(context, null);
        }

        public SwipeListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public void setOnSwipeListener(OnSwipeListener listener) {
            this.swipeListener = listener;
        }

        /**
         * 这些数据位置的行不能侧滑
         */
        public void setItemUnableSwipe(int... positions) {
            this.unableSwipe = positions == null ? new int[0] : positions;
        }

        private boolean canSwipe(int dataPosition) {
            if (swipeListener == null || getAdapter() == null) return false;
            // The valid range is the adapter count minus header and footer views, so header and
            // footer rows never slide.
            if (dataPosition < 0 || dataPosition >= getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount())
                return false;
            for (int p : unableSwipe) if (p == dataPosition) return false;
            return true;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            float x = ev.getX(), y = ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    swiping = false;
                    // While a menu is open, every ACTION_DOWN is consumed here and never reaches
                    // the ListView, so no scroll or item click begins.
                    if (open) {
                        if (menuIndexAt(x, y) >= 0) {
                            menuTouch = true;
                        } else {
                            // A touch elsewhere only closes the open menu.
                            blocked = true;
                            closeMenu();
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves in a gesture that began on a button or closed the menu are swallowed.
                    if (menuTouch || blocked) return true;
                    // A swipe starts only once the drag passes the touch slop and is more
                    // horizontal than vertical. With a slop of 16, a move of dx -20 and dy 5
                    // starts one, while dx -20 and dy 25 is left to the list.
                    if (!swiping && Math.abs(x - downX) > touchSlop && Math.abs(x - downX) > Math.abs(y - downY)) {
                        int position = pointToPosition((int) downX, (int) downY);
                        int dataPosition = position - getHeaderViewsCount();
                        // Only leftward drags on a swipeable row start a swipe; the row is found
                        // from the ACTION_DOWN point, not from the current one.
                        if (position != INVALID_POSITION && x < downX && canSwipe(dataPosition)) {
                            row = getChildAt(position - getFirstVisiblePosition());
                            rowPosition = dataPosition;
                            menu = new SwipeMenu(getContext());
                            swipeListener.create(menu, dataPosition);
                            // With no row view or an empty menu the gesture goes on to the list,
                            // and the test is repeated on the next move.
                            swiping = row != null && menu.getWidth() > 0;
                            if (swiping) {
                                // Keeps scrolling parents from taking over the drag.
                                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                                // The list stops tracking this gesture (no click, no scroll).
                                MotionEvent cancel = MotionEvent.obtain(ev);
                                cancel.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(cancel);
                                cancel.recycle();
                            }
                        }
                    }
                    if (swiping) {
                        // Clamps the offset to between minus the menu width and 0; with a 240 px
                        // menu, a drag of -300 stops at -240 and a rightward drag stays at 0.
                        row.setTranslationX(Math.max(-menu.getWidth(), Math.min(0, x - downX)));
                        invalidate();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (menuTouch) {
                        menuTouch = false;
                        int index = menuIndexAt(x, y);
                        // A button fires only on ACTION_UP, and only when the finger lifts over
                        // the same button it went down on.
                        if (ev.getActionMasked() == MotionEvent.ACTION_UP && index >= 0 && index == menuIndexAt(downX, downY)) {
                            boolean keepOpen = itemClickListener != null && itemClickListener.onMenuItemClick(rowPosition, menu, index);
                            if (!keepOpen) closeMenu();
                        }
                        return true;
                    }
                    if (blocked) {
                        blocked = false;
                        return true;
                    }
                    if (swiping) {
                        swiping = false;
                        // Past half the menu width it opens, otherwise it springs back.
                        if (-row.getTranslationX() > menu.getWidth() / 2f) {
                            // With a 240 px menu, a release at -130 opens it because 130 exceeds
                            // 120, while a release at -100 springs back.
                            open = true;
                            animateRow(-menu.getWidth());
                        } else {
                            closeMenu();
                        }
                        return true;
                    }
                    break;
            }
            // Gestures this class did not claim go to the ListView as usual.
            return super.dispatchTouchEvent(ev);
        }

        /** index of the open menu's button under (x, y), or -1 */
        private int menuIndexAt(float x, float y) {
            // Hits count only while a menu is open and only within the open row's vertical bounds.
            if (!open || row == null || y < row.getTop() || y > row.getBottom()) return -1;
            // Buttons are right-aligned. Example: widths 100 and 140 with the row's right at 720
            // put button 0 on 480 to 580 and button 1 on 580 to 720, so x 550 gives 0 and x 650
            // gives 1.
            int left = row.getRight() - menu.getWidth();
            if (x < left) return -1;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                left += items.get(i).width;
                if (x < left) return i;
            }
            // Reached only when x is at or beyond the row's right edge, which counts as the last
            // button.
            return items.size() - 1;
        }

        /**
         * 关上已开的菜单
         */
        public void closeMenu() {
            open = false;
            // The row and its menu are kept, so dispatchDraw keeps painting the shrinking strip
            // until the translation reaches 0.
            if (row != null) animateRow(0);
        }

        private void animateRow(float target) {
            // Animates from the row's current translationX, so releasing or closing partway
            // through a slide continues smoothly.
            ObjectAnimator animator = ObjectAnimator.ofFloat(row, "translationX", target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The menu is painted by this list, not by the row, so the list must redraw on
                    // every frame of the slide.
                    invalidate();
                }
            });
            animator.start();
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            // Rows are recycled: if the swiped row's view no longer shows that row, forget it,
            // and every other view is put back in place.
            View current = row == null ? null : getChildAt(rowPosition + getHeaderViewsCount() - getFirstVisiblePosition());
            if (current != row) {
                open = false;
                swiping = false;
                row = null;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != row) child.setTranslationX(0);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Drawing is skipped unless the row is shifted left and is still a child of this list.
            if (row == null || menu == null || row.getTranslationX() >= 0 || row.getParent() != this) return;
            // The menu sits in the strip the row has uncovered on its right.
            int right = row.getRight();
            // Example: with the row's right at 720 and a translation of -100, the clip runs from
            // 620 to 720, so only the rightmost 100 px of a 240 px menu show.
            int left = (int) (right + row.getTranslationX());
            canvas.save();
            canvas.clipRect(left, row.getTop(), right, row.getBottom());
            int x = right - menu.getWidth();
            for (SwipeMenuItem item : menu.getMenuItems()) {
                item.draw(canvas, paint, x, row.getTop(), row.getBottom());
                x += item.width;
            }
            canvas.restore();
        }

        public interface OnSwipeItemClickListener {
            /**
             * @param position 行的数据位置
             * @param index 按钮在菜单中的下标
             * @return true则菜单保持打开, false则关上
             */
            boolean onMenuItemClick(int position, SwipeMenu menu, int index);
        }
    }
}
