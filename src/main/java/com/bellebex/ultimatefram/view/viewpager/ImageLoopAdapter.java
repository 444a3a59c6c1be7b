/*
 * Builds one CENTER_CROP ImageView per ImageItem, loads its image through ImageLoader, and can
 * present the items as an endless carousel. With looping on and more than two items, getCount
 * reports Integer.MAX_VALUE and getRealPosition maps each pager position to an item index modulo
 * the real count. finishUpdate moves the pager away from position 0 and the last position without
 * animation. getRealCount exposes the true item count, which CirclePageIndicator uses. Item
 * changes go to the list passed to the constructor and trigger notifyDataSetChanged.
 */
package com.bellebex.ultimatefram.view.viewpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ValueUtils;

import java.util.List;

/**
 * 此Adapter负责处理ViewPager轮播图的功能。
 * 即内部自动处理了无限、有限之间的转换，对调用者透明。 <br>
 * 注意，调用者在传入一个集合的情况下，无论其是否需要无限轮播，都不应该自己去处理position，
 * 否则很有可能遇到不可预料的错误，因为这里你可能无法确定其有没有做无限循环。 <br>
 * 当然，如果你需要在某个回调中去使用此参数也请务必调用{@link #getRealPosition(int)} 去获取真正的Position
 */
public class ImageLoopAdapter extends PagerAdapter {
    private OnPageItemClickListener listener;
    private final List<ImageItem> items;
    private boolean loop = false;

    /**
     * Pairs the object handed to ImageLoader.displayNoListener with the options passed alongside
     * it.
     */
    public static class ImageItem {
        private final Object data;
        private final ImageLoader.ImageSource options;

        public ImageItem(Object data, ImageLoader.ImageSource options) {
            this.data = data;
            this.options = options;
        }

        public Object getData() {
            return data;
        }

        public ImageLoader.ImageSource getOptions() {
            return options;
        }
    }

    public ImageLoopAdapter(List<ImageItem> items) {
        this.items = items;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages after
        // notifyDataSetChanged, which keeps them in step with the edited list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int count = getRealCount();
        if (count <= 2) {//两页以下无论什么情况都没有必要进行无限轮播
            return count;
        }
        // setLoop does not notify, so if the flag changes after the pager has read the count,
        // notifyDataSetChanged must be called.
        if (isLoop()) {
            return Integer.MAX_VALUE;
        } else {
            return count;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Pages are built from the real index, and the click callback receives that index; for
        // example, position 7 with three items shows and reports item 1.
        final int realPosition = getRealPosition(position);
        final ImageItem item = getItem(realPosition);
        final ImageView v = new ImageView(container.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.displayNoListener(item.getData(), v, item.getOptions());
        container.addView(v);
        if (listener != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPageItemClick(realPosition, v, container);
                }
            });
        }
        return v;
    }

    private ImageItem getItem(int position) {
        return getItems().get(position);
    }

    public int getRealPosition(int position) {
        if (isLoop()) {
            return position % getRealCount();
        }
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (isLoop() && getRealCount() > 2) {
            ViewPager viewPager = (ViewPager) container;
            int current = viewPager.getCurrentItem();
            // With five items, reaching position 0 jumps to 5, which also maps to item 0, so there
            // are pages on both sides; the container must be a ViewPager for the cast above.
            if (current == 0) {
                viewPager.setCurrentItem(getRealCount(), false);
            } else if (current == getCount() - 1) {
                viewPager.setCurrentItem(getRealCount() - 1, false);
            }
        }
    }

    public List<ImageItem> getItems() {
        return items;
    }

    public int getRealCount() {
        List<ImageItem> items = getItems();
        return items == null ? 0 : items.size();
    }

    /**
     * Items are appended to the constructor's list itself; a null or empty argument changes
     * nothing and sends no notification.
     */
    public void addItems(List<ImageItem> items) {
        if (!ValueUtils.isListEmpty(items)) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void setItems(List<ImageItem> items) {
        clearItems();
        addItems(items);
    }

    public void clearItems() {
        if (!ValueUtils.isListEmpty(items)) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void setOnPageItemClickListener(OnPageItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置无限轮播
     *
     * @param loop 是否无限轮播
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * 是否无限轮播
     *
     * @return 是否无限轮播
     */
    public boolean isLoop() {
        return loop;
    }
}
