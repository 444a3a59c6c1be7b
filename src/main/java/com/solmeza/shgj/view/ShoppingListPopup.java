package com.solmeza.shgj.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.solmeza.shgj.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 外卖购物车列表向上弹出窗口。内容根视图的第一个子视图是贴底的列表面板，其余部分是遮罩，点击遮罩关闭。
 * 加减和清空都交给 GoodsNumListener，由它改动购物车，弹窗随后按购物车重建列表。
 */
public class ShoppingListPopup extends BasePopup implements View.OnClickListener {

    private ListView listView;

    private CartAdapter adapter;

    private GoodsDetailsPopup.GoodsNumListener listener;

    /**
     * The caller's cart, kept by reference. Values hold title, now_price, an Integer "num" and
     * optionally attribute_name; the listener changes them and removes entries at 0.
     */
    private Map<Map<String, Object>, Map<String, Object>> cartItems;

    /**
     * 初始化一个新创建的 ShoppingListPopup 对象。
     *
     * @param context the context
     * @param height  弹窗高度：从屏幕顶部到购物车栏的顶部
     */
    public ShoppingListPopup(Context context, int height) {
        super(context, R.layout.lay_popup_shopping_list, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
    }

    @Override
    public void onInit() {
        listView = (ListView) findViewById(R.id.ultimate_lv);
        // Runs inside the BasePopup constructor, so adapter must have no field initializer.
        adapter = new CartAdapter(getContext(), new ArrayList<Map<String, Object>>());
        listView.setAdapter(adapter);
    }

    @Override
    public void onConfigure() {
        setAnimationStyle(R.style.DialogTransBottomAnim);
        // The root is the dim overlay; the list panel is clickable, so its clicks stay inside.
        getContentView().setOnClickListener(this);
        setOnClickListeners(this, R.id.tv_clean);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_clean) {
            listener.clean();
        }
        dismiss();
    }

    public void setListener(GoodsDetailsPopup.GoodsNumListener listener) {
        this.listener = listener;
    }

    /**
     * 显示购物车列表，弹窗底边贴着 anchor (购物车栏) 的顶边。
     *
     * @param anchor    购物车栏
     * @param cartItems 购物车
     */
    public void showPopup(View anchor, Map<Map<String, Object>, Map<String, Object>> cartItems) {
        this.cartItems = cartItems;
        refreshList();
        showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
    }

    /**
     * Rebuilds the rows from the cart. An emptied cart closes the popup.
     */
    private void refreshList() {
        adapter.replaceItems(new ArrayList<>(cartItems.values()));
        if (cartItems.isEmpty() && isShowing()) {
            dismiss();
        }
    }

    private class CartAdapter extends ArrayListAdapter<Map<String, Object>> {

        public CartAdapter(Context context, List<Map<String, Object>> items) {
            super(context, items, R.layout.lay_popup_shopping_list_item);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void bindView(Object item, ViewHolder holder, int position) {
            final Map<String, Object> goods = (Map<String, Object>) item;
            int num = (int) goods.get("num");
            holder.setTextById(R.id.tv_name, goods.get("title"));
            Object attribute = goods.get("attribute_name");
            if (ValueUtils.isAnyEmpty(attribute)) {
                holder.setVisibilityById(R.id.tv_attribute, View.GONE);
            } else {
                holder.setVisibilityById(R.id.tv_attribute, View.VISIBLE);
                holder.setTextById(R.id.tv_attribute, attribute);
            }
            // Line total: unit price times count.
            holder.setTextById(R.id.tv_price, String.format("¥ %s",
                    PriceFormat.format(Double.valueOf(goods.get("now_price").toString()) * num)));
            holder.setTextById(R.id.tv_count, num);
            // The cart value map carries goods_id, attribute_id, max_buy and the inventory
            // fields, so the listener can treat it like the listed goods.
            holder.setOnClickListenerById(R.id.tv_ic_minus, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNumChange(false, goods);
                    refreshList();
                }
            });
            holder.setOnClickListenerById(R.id.tv_ic_plus, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A false result (limit reached) leaves the cart unchanged.
                    if (listener.onNumChange(true, goods)) {
                        refreshList();
                    }
                }
            });
        }
    }
}
