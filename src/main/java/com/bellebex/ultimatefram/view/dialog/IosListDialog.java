/*
 * Bottom-anchored list dialog. Rows are collected as Item objects and shown in a RecyclerView
 * whose adapter is created the first time show() finds a non-empty list. Each row gets a
 * background chosen by its position, and clicking a row dismisses the dialog before reporting the
 * item, its view, its position and the dialog data. The list area grows with the number of rows up
 * to six rows and scrolls after that.
 */
package com.bellebex.ultimatefram.view.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;

import java.util.ArrayList;
import java.util.List;

public class IosListDialog extends BaseDialog implements View.OnClickListener {

    public IosListDialog(Context context) {
        this(context, R.style.DialogTransBottomStyle);
    }

    public IosListDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void initView() {
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.lay_ios_list_dialog, null));
        recyclerView = (RecyclerView) findViewById(R.id.ultimate_recycler_view);
        // Fixed size is off because refreshList changes the height of the RecyclerView whenever
        // the item count changes.
        recyclerView.setHasFixedSize(false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        titleView = (TextView) findViewById(R.id.tv_title);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        // The title is given the unscaled row height and the cancel view 120, both through
        // ViewHelper.
        ViewHelper.setHeights(new View[]{ titleView, cancelView }, new int[]{ itemHeight, 120 });
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.x = 0;
        lp.y = 0;
        // The multiplication is done before the division, so for a 1080-wide screen the width is
        // 4320 / 5 = 864.
        lp.width = ScreenInfo.getScreenWidth() * 4 / 5;
        win.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        win.setAttributes(lp);
    }

    public IosListDialog addItems(List<Item> items) {
        ensureItems();
        // ArrayList.addAll throws NullPointerException if items is null.
        this.items.addAll(items);
        return this;
    }

    /**
     * A color of 0 means bindItem uses the default row color.
     */
    public IosListDialog addItem(String text, int color) {
        ensureItems();
        items.add(new Item(text, color));
        return this;
    }

    /**
     * Empties the list in place and keeps the same list object.
     */
    public IosListDialog clearItems() {
        if(items != null)
            items.clear();
        return this;
    }

    @Override
    public void show() {
        refreshList();
        // Nothing is shown while there are no items. This includes the case where an adapter
        // exists but the list was cleared.
        if(adapter == null || ValueUtils.isEmpty(items))
            return;
        super.show();
    }

    private void refreshList() {
        // The adapter is created only once, on the first refresh that finds items; later refreshes
        // only notify it.
        if(adapter == null && !ValueUtils.isEmpty(items)) {
            adapter = new ItemAdapter(getContext(), items, 0);
            recyclerView.setAdapter(adapter);
        } else if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        int itemCount = items == null ? 0 : items.size(), DIALOG_ITEM_COUNT = 6;
        // The height is min(count, 6) × itemHeight × scale. For example, with 3 items and a scale
        // of 1.5 it is (int)(3 × 172.5) = 517. With 10 items the cap of 6 applies and the
        // remaining rows scroll.
        params.height = (int) ((itemCount < DIALOG_ITEM_COUNT ? itemCount : DIALOG_ITEM_COUNT) * (itemHeight * ScreenInfo.getScale()));
        recyclerView.setLayoutParams(params);
    }

    @Override
    public final void onClick(View v) {
        // Only the cancel view is registered with this listener, so this just closes the dialog.
        dismiss();
    }

    private TextView titleView;
    private TextView cancelView;
    private boolean hasCancelButton;
    private RecyclerView recyclerView;

    private ItemAdapter adapter;
    /**
     * A compile-time constant, so its value is already available inside initView, even though
     * initView runs during the super constructor.
     */
    private final int itemHeight = 115;
    private ArrayList<Item> items;

    private void ensureItems() {
        if(items == null)
            items = new ArrayList<>();
    }

    private OnItemClickListener itemClickListener;

    public IosListDialog setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    private class ItemAdapter extends HeaderFooterListAdapter {

        /**
         * A layout id of 0 is passed because createItemViewHolder builds every row in code.
         */
        public ItemAdapter(Context context, List data, int itemLayoutId) {
            super(context, data, itemLayoutId);
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new CompatTextView(parent.getContext());
            // The row height is scaled the same way refreshList scales it, so the list area fits
            // whole rows.
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (itemHeight * ScreenInfo.getScale())));
            textView.setGravity(Gravity.CENTER);
            // TextView.setTextSize(float) reads the value as sp.
            textView.setTextSize(45);
            textView.setSingleLine();
            return new ItemViewHolder(textView, this);
        }

        @Override
        protected void bindItem(Object data, final ItemViewHolder holder, int position) {
            final Item item = (Item) data;
            final TextView textView = (TextView) holder.getItemView();
            textView.setText(item.text);

            // An item color of 0 falls back to the R.color.c_037BFF resource.
            int textColor = item.color == 0 ? getResources().getColor(R.color.c_037BFF) : item.color;
            holder.setTextColor(textView, textColor);

            // The rounded-corner background depends on the row's position. Without a cancel button
            // and with 3 rows, row 0 gets top, row 1 gets mid (1 < 2) and row 2 gets bottom. With
            // a cancel button there is no top variant: every row but the last gets mid. itemCount
            // is a local copy, so decrementing it changes nothing else.
            int itemCount = getAdapterItemCount(), curr = holder.getLayoutPosition();
            if(itemCount == 1) {
                if(hasCancelButton)
                    textView.setBackgroundResource(R.drawable.bg_selector_bottom);
                else textView.setBackgroundResource(R.drawable.bg_selector_single);
            } else {
                if(hasCancelButton) {
                    if(curr < --itemCount)
                        textView.setBackgroundResource(R.drawable.bg_selector_mid);
                    else textView.setBackgroundResource(R.drawable.bg_selector_bottom);
                } else {
                    if(curr == 0)
                        textView.setBackgroundResource(R.drawable.bg_selector_top);
                    else if(curr < --itemCount)
                        textView.setBackgroundResource(R.drawable.bg_selector_mid);
                    else textView.setBackgroundResource(R.drawable.bg_selector_bottom);
                }
            }
            // A click listener is attached only if one was set before the row was bound.
            if(itemClickListener != null) {
                holder.setClickListener(textView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the callback runs. The position is read
                        // when the click happens, not when the row was bound.
                        IosListDialog.this.dismiss();
                        itemClickListener.onIOSItemClick(item, textView, holder.getLayoutPosition(), IosListDialog.this.getData());
                    }
                });
            }
        }

    }

    /**
     * Immutable row model: display text plus a color, where 0 means the default color.
     */
    public static class Item {

        public Item(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        private final String text;
        private final int color;

    }

    public interface OnItemClickListener {

        void onIOSItemClick(Item item, TextView contentView, int position, Object data);

    }

}
