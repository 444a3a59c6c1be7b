/*
 * A horizontal row with a fixed-width menu RecyclerView, an empty spacer and a sticky-header
 * content list, which keeps the highlighted menu row and the visible content in step. setMenuData
 * and setContentData create the two adapters, so they must run before the notify, set-data and
 * select methods. In Linkage mode a menu click scrolls the content to the Integer under
 * "linkage_content", and a sticky-header change selects the Integer under "linkage_menu" of the
 * content item. In RL mode a menu click loads the list under "key_linkage_content", and every row
 * shares header id 0. menuSelectPosition is the shared state that the menu adapter reads on each
 * bind to draw the highlight.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.ui.DividerItemDecoration;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 联动的RecyclerView
 *
 */
public class LinkageRecyclerView extends LinearLayout {

    private final Context context;
    private RecyclerView menuRecyclerView;
    private StickyListHeadersListView contentListView;
    private MenuAdapter menuAdapter;
    private ContentAdapter contentAdapter;
    private LinkageMode linkageMode = LinkageMode.Linkage;
    /**
     * Row highlighted by MenuAdapter.bindItem; it starts at 0, so the first row is highlighted
     * before any selection is made.
     */
    private int menuSelectPosition;
    /**
     * Previous selection, saved before every change of menuSelectPosition.
     */
    private int lastMenuPosition;
    /**
     * Background resource for the selected menu row; every other row gets transparent.
     */
    private int selectMenuDrawable = android.R.color.white;
    private MenuDataListener menuListener;
    private ContentLinkageListener contentListener;
    /**
     * Receives menu clicks, but only those that change the selection.
     */
    private HeaderFooterListAdapter.OnItemClickListener itemClickListener;


    public LinkageRecyclerView(Context context) {
        this(context, null);
    }

    public LinkageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    /**
     * Adds three children left to right: a 105dp menu, a 10dp empty spacer and the content list.
     */
    private void initLayout() {
        setOrientation(HORIZONTAL);
        menuRecyclerView = new RecyclerView(context);
        menuRecyclerView.setLayoutParams(new LayoutParams((int) ScreenInfo.dpToPx(105f), LayoutParams.MATCH_PARENT));
        menuRecyclerView.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
        menuRecyclerView.addItemDecoration(new ItemDividerDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, 0.5f, getResources().getColor(R.color.c_c9c9c9)));
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        View line = new View(context);
        line.setLayoutParams(new LayoutParams((int) ScreenInfo.dpToPx(10f), LayoutParams.MATCH_PARENT));

        contentListView = new StickyListHeadersListView(context);
        // Width 0 with weight 1 gives the list all the width left after the 105dp menu and the
        // 10dp spacer.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        layoutParams.topMargin = (int) ScreenInfo.dpToPx(6f);
        contentListView.setLayoutParams(layoutParams);

        addView(menuRecyclerView);
        addView(line);
        addView(contentListView);
    }

    /**
     * A listener is required: with null, only a debug line is logged and menuAdapter stays unset.
     */
    public void setMenuData(int menuLayoutRes, List<Map<String, Object>> dataMenu, MenuDataListener listener) {
        if (listener == null) {
            Logger.debug("Linkage menu listener is null");
        } else {
            this.menuListener = listener;
            menuAdapter = new MenuAdapter(context, dataMenu, menuLayoutRes);
            menuRecyclerView.setAdapter(menuAdapter);
            menuAdapter.setOnItemClickListener(new MenuItemClickListener());
        }
    }

    /**
     * The sticky-header listener is attached only if the mode is Linkage when this runs, so call
     * setLinkageMode first. With a null listener no adapter is created, and contentListener stays
     * unset.
     */
    public void setContentData(int contentLayoutRes, List<Map<String, Object>> dataContent,int headerLayoutRes, ContentLinkageListener listener){
        if (listener == null) {
            Logger.debug("Linkage content listener is null");
        } else {
            contentListener = listener;
            contentAdapter = new ContentAdapter(context, dataContent, contentLayoutRes,headerLayoutRes);
            contentListView.setAdapter(contentAdapter);
            if (linkageMode == LinkageMode.Linkage)
                contentListView.setOnStickyHeaderChangedListener(new StickyHeaderListener());
        }
    }

    /**
     * Requires setContentData to have created the adapter.
     */
    public void notifyContentChanged() {
        contentAdapter.notifyDataSetChanged();
    }

    /**
     * Requires setMenuData to have created the adapter.
     */
    public void notifyMenuChanged() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * set menu and content related data
     *
     * @param menuData menu data; the content data is taken from the "key_linkage_content" entry of the first menu item
     */
    public void setLinkageData(List<Map<String, Object>> menuData, boolean autoSelect){
        // autoSelect is passed to the adapter unchanged. Only the first menu item's content list
        // is loaded, which matches the default selection of row 0.
        menuAdapter.setItems(menuData, autoSelect);
        if (!ValueUtils.isListEmpty(menuData)){
            Map<String,Object> dataMenu = menuData.get(0);
            if (dataMenu.containsKey("key_linkage_content")){
                setContentLinkageData((List) dataMenu.get("key_linkage_content"),true);
            }
        }
    }

    /**
     * Hands the list to the content adapter's addItems; notity is passed through unchanged.
     */
    public void setContentLinkageData(List contentData, boolean notity){
        contentAdapter.addItems(contentData, notity);
    }

    /**
     * set the linkage mode
     *
     * @param linkageMode default value is {@link com.bellebex.ultimatefram.view.recycleview.LinkageRecyclerView.LinkageMode#Linkage}
     */
    public void setLinkageMode(LinkageMode linkageMode) {
        this.linkageMode = linkageMode;
    }

    /**
     * select menu item nul emit the click event
     */
    public void selectMenu(int position) {
        // Moves the selection, rebinds the menu so the highlight follows, and scrolls the menu.
        // No click callback fires.
        this.lastMenuPosition = menuSelectPosition;
        this.menuSelectPosition = position;
        notifyMenuChanged();
        menuRecyclerView.smoothScrollToPosition(position);
    }

    /**
     * scroll content to select
     */
    public void scrollContentTo(int position) {
        contentListView.smoothScrollToPosition(position);
    }

    /**
     * set the select menu item draw,default is white.
     */
    public void setSelectMenuDrawable(int selectMenuDrawable) {
        this.selectMenuDrawable = selectMenuDrawable;
    }

    public int getMenuSelectPosition() {
        return menuSelectPosition;
    }

    public List getMenuData() {
        return menuAdapter.getItems();
    }

    /**
     * Only a SimpleItemAnimator on the menu list is changed; any other animator is left untouched.
     */
    public void setSupportAnimations(boolean supportAnimations) {
        RecyclerView.ItemAnimator itemAnimator = menuRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(supportAnimations);
        }
    }

    /**
     * Linkage keeps every section in one content list and moves between sections by scrolling; RL
     * loads each menu item's own content list on click.
     */
    public enum LinkageMode {RL, Linkage}

    private class MenuAdapter extends HeaderFooterListAdapter {

        public MenuAdapter(Context context, List dataList, int layoutRes) {
            super(context, dataList, layoutRes);
        }

        @Override
        protected void bindItem(Object item, ItemViewHolder holder, int position) {
            // The highlight is recomputed on every bind, which is why each selection change calls
            // notifyMenuChanged.
            if (menuSelectPosition == position) {
                holder.setBackgroundResource(holder.getRootView(), selectMenuDrawable);
            } else {
                holder.setBackgroundResource(holder.getRootView(), android.R.color.transparent);
            }
            if (menuListener != null) {
                // Runs after the background is set, so a background set by the listener replaces
                // the highlight.
                menuListener.onMenuDataChange(item, holder, position);
            }
        }
    }

    /**
     * 监听、标题指示器改变View时的操作
     */
    private class StickyHeaderListener implements StickyListHeadersListView.OnStickyHeaderChangedListener {

        @Override
        public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
            // itemPosition is the item the new header belongs to. Its map must hold the Integer
            // menu position under "linkage_menu"; for example 2 highlights the third menu row and
            // scrolls the menu to it. A missing key gives null, and the unboxing then throws.
            Map<String, Object> headerMap = (Map<String, Object>) contentAdapter.getItem(itemPosition);
            selectMenu((Integer) headerMap.get("linkage_menu"));
        }
    }

    /**
     * 菜单Item点击监听
     */
    private class MenuItemClickListener implements HeaderFooterListAdapter.OnItemClickListener {
        @Override
        public void onRecycleItemClickListener(Object item, View v, int position, long sizeId, int type) {
            // Clicking the row that is already selected does nothing, and the outer item listener
            // is not told either.
            if (menuSelectPosition != position) {
                lastMenuPosition = menuSelectPosition;
                menuSelectPosition = position;
                notifyMenuChanged();
                Map<String, Object> headerMap = (Map<String, Object>) item;
                // "linkage_content" holds the content position where this menu's section starts;
                // for example 12 smooth-scrolls the list toward item 12. The scroll can change the
                // sticky header, which calls selectMenu with that header's own menu position.
                if (linkageMode == LinkageMode.Linkage) {
                    if (headerMap.containsKey("linkage_content")) {
                        scrollContentTo((Integer) headerMap.get("linkage_content"));
                    } else {
                        Logger.debug("You need to add key LINKAGE_CONTENT_SIZE to menu adapter data,so you can run normally.");
                    }
                } else if (linkageMode == LinkageMode.RL) {
                    // RL mode: the clicked item's own list is handed to the content adapter, and
                    // the content list does not scroll.
                    if (headerMap.containsKey("key_linkage_content")){
                        setContentLinkageData((List) headerMap.get("key_linkage_content"),true);
                    }
                }
                if (itemClickListener != null) {
                    itemClickListener.onRecycleItemClickListener(item, v, position, sizeId, type);
                }
            }
        }
    }


    /**
     * menu DataListener
     */
    public interface MenuDataListener {
        /**
         * Called from every menu bind after the highlight is set, with the raw menu item.
         */
        public void onMenuDataChange(Object item, ItemViewHolder holder, int position);
    }


    /**
     * content Linkage listener
     */
    public interface ContentLinkageListener {
        /**
         * Called for every header view, with the item at the position the header is drawn for.
         */
        public void onContentLinkageHeaderChange(Object item, ViewHolder holder, int position);

        public void onContentLinkageDataChange(Object item, ViewHolder holder, int position);

        /**
         * Asked only in Linkage mode; rows that return the same id share one sticky header, so
         * each menu section needs its own id.
         */
        public long genHeaderId(int position, Object item);
    }



    /**
     * the default implement of ContentAdapter
     */
    private class ContentAdapter extends ArrayListAdapter implements StickyListHeadersAdapter {
        private final int headerLayoutRes;

        public ContentAdapter(Context context, List dataList,int contentLayoutRes, int headerLayoutRes) {
            super(context, dataList, contentLayoutRes);
            this.headerLayoutRes = headerLayoutRes;
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            contentListener.onContentLinkageDataChange(item, holder, position);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = createHolder(convertView, parent, headerLayoutRes);
            contentListener.onContentLinkageHeaderChange(getItem(position), viewHolder, position);
            return viewHolder.getRootView();
        }

        @Override
        public long getHeaderId(int position) {
            // In RL mode every row returns 0, so all rows fall under a single header.
            return linkageMode == LinkageMode.Linkage ? contentListener.genHeaderId(position, getItem(position)) : 0;
        }
    }

}
