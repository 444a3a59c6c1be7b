/*
 * Lists shopping orders for a given status (here "1"), one shop per row, with paging and a refund
 * request action. It keeps the parent's request and dialog wiring but reads a paged reply:
 * onConnComplete stores the next page in mPage, and loadMore sends it. convertItem fills the
 * shared row fields and a flat ListView of goods, then calls processOrder, which subclasses
 * override for their own status styling. A refund started from a row returns through
 * onActivityResult with code 20, which removes that row.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals.Session;

import java.util.List;
import java.util.Map;

public class ShoppingSpendingFrag extends ShoppingNotPaymentFrag implements UltimateRecyclerView.OnLoadMoreListener {
    /**
     * Next page to request, set to each list reply's page plus one; null until the first list
     * reply arrives.
     */
    private String mPage;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Adds load-more on top of the parent's tap and refresh listeners.
        setOnLoadMoreListener(this);
    }

    @Override
    protected String getOrderStatus() {
        return "1";
    }

    @Override
    public void openUrl() {
        openUrl(Session.sessionId + "/user" + getUrl(), 0,
                new ParamMap(new String[]{"sess_id", "order_status"}, new String[]{getSessId(), getOrderStatus()}), false, new Object[0]);
    }

    @Override
    public void onConnComplete(String output, int requestId, Object[] params) {
        // A reply to request 1 is followed by a fresh list request that sends checked = "4"
        // instead of order_status; every other reply is read as a paged list.
        if (requestId == 1) {
            openUrl(Session.sessionId + "/user" + getUrl(), 0, new ParamMap(new String[]{"sess_id", "checked"}, new String[]{getSessId(), "4"}), new Object[0]);
        } else {
            Map<String, Object> map = JsonUtils.parseMapWithKeys(output, new String[]{"total", "page", "order_info"});
            // The reply's page plus one, so page "2" gives mPage "3"; on a refresh the old rows
            // are cleared before the new ones are added, and on a load-more they are kept.
            mPage = String.valueOf(Integer.valueOf(map.get("page").toString()) + 1);
            if (isRefresh()) {
                onRefreshComplete();
                clearData();
            }
            insertAllData(JsonUtils.parseListWithKeys(map.get("order_info"), new String[]{"refund_reply", "order_id",
                    "order_sn", "order_status", "need_to_paid", "goods_list", "order_amount", "shop_logo", "shop_name", "is_comment"}));
        }
    }

    @Override
    protected String getUrl() {
        return "/Myorder/index";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 20 is the one processOrder uses when it opens ApplyRefundFrag; on success the
        // returned position (0 if absent) names the row to remove, and other results fall back to
        // the parent's full reload.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("position", 0);
            itemRemove(position);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_shopping_order_item;
    }

    @Override
    public void convertItem(Object obj, final ItemViewHolder holder, int position) {
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_type), 250, 100);
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_order_status), 250, 100);
        ViewHelper.setSize(holder.findView(R.id.iv_img), 50);
        final Map<String, Object> data = (Map<String, Object>) obj;
        holder.setTextById(R.id.tv_order_no, getString(R.string.text_f_order_no, data.get("order_sn")));
        holder.setTextById(R.id.text1, data.get("shop_name"));
        holder.loadImageById(data.get("shop_logo"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        List<Map<String, Object>> goodsList = JsonUtils.parseListWithKeys(data.get("goods_list"),
                new String[]{"goods_name", "goods_number", "goods_price", "attribute_name"});
        int num = goodsList.size();
        String numStr = getString(R.string.text_f_total_of_goods, num);
        int numLength = Integer.toString(num).length();
        holder.setSpanTextAt(R.id.tv_num_of_goods, numStr,
                new int[]{0, 1, numLength + 1}, new int[]{1, numLength + 1, numStr.length()},
                new int[]{getResources().getColor(R.color.c_676767),
                        getResources().getColor(R.color.c_343434),
                        getResources().getColor(R.color.c_676767)},
                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
        holder.setTextById(R.id.tv_price, "¥ " + data.get("need_to_paid"));
        // Cleared because holders are reused; processOrder sets a listener again only for status
        // "1".
        holder.setOnClickListenerById(R.id.tv_order_status, (View.OnClickListener) null);
        // goods_list is parsed on every bind and shown through a new adapter in the nested
        // ListView.
        GoodsListAdapter adapter = new GoodsListAdapter(getActivity(), goodsList, R.layout.lay_shopping_order_lv_item);
        ((ListView) holder.findView(R.id.lv)).setAdapter(adapter);
        processOrder(holder, data);
    }

    /**
     * 订单样式根据order_status变化
     */
    protected void processOrder(ItemViewHolder holder, Map<String, Object> data) {
        holder.setVisibilityById(R.id.tv_type, View.GONE);
        holder.setTextById(R.id.tv_order_info, "");
        Object status = data.get("order_status");
        if (status.equals("1")) {//已对应,显示申请退货
            holder.setBackgroundResourceAt(R.id.tv_order_status, R.drawable.bg_stroke_18b4ed_1_corner_4_solid_white);
            holder.setTextColorById(R.id.tv_order_status, getResources().getColor(R.color.c_18b4ed));
            if (ValueUtils.isAnyEmpty(new Object[]{data.get("refund_reply")})) {
                holder.setTextById(R.id.tv_order_status, getString(R.string.text_apply_for_refund));
            } else {
                holder.setTextById(R.id.tv_order_info, String.format("%s: %s",
                        getString(R.string.text_refund_dismissed), data.get("refund_reply")));
                holder.setTextById(R.id.tv_order_status, getString(R.string.text_apply_for_refund));
            }
            holder.findView(R.id.tv_order_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes order_id and the row's current position; the result comes back with
                    // code 20 in onActivityResult.
                    startFragmentForResult(new ApplyRefundFrag().setArgument(new String[]{"s_id", "i_position"}, new Object[]{data.get("order_id"), holder.getLayoutPosition()}), 20);
                }
            });
        } else if (status.equals("5")) {
            holder.setBackgroundById(R.id.tv_order_status, (Drawable) null);
            holder.setTextColorById(R.id.tv_order_status, getResources().getColor(R.color.c_18b4ed));
            holder.setTextById(R.id.tv_order_status, getText(R.string.text_have_order));
        } else if (status.equals("6")) {
            holder.setBackgroundById(R.id.tv_order_status, (Drawable) null);
            holder.setTextColorById(R.id.tv_order_status, getResources().getColor(R.color.c_999999));
            holder.setTextById(R.id.tv_order_status, getText(R.string.text_refused_order));
        }
    }

    @Override
    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
        showOnLoadMore();
        openUrl(Session.sessionId + "/user" + getUrl(), 0,
                new ParamMap(new String[]{"sess_id", "order_status", "page"}, new String[]{getSessId(), getOrderStatus(), mPage}), false, new Object[0]);
    }

    /**
     * Binds one goods line per item of the nested ListView.
     */
    private class GoodsListAdapter extends ArrayListAdapter {

        public GoodsListAdapter(Context context, List<?> data, int layoutId) {
            super(context, data, layoutId);
        }

        @Override
        public void bindView(Object obj, ViewHolder holder, int position) {
            Map<String, Object> data = (Map) obj;
            holder.setTextById(R.id.tv_goods_name, data.get("goods_name"));
            holder.setTextById(R.id.tv_num, "x" + data.get("goods_number"));
            holder.setTextById(R.id.tv_attribute_name, data.get("attribute_name"));
            holder.setTextById(R.id.tv_unit_price, "¥ " + data.get("goods_price"));
        }
    }
}
