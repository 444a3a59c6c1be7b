/*
 * Shows a list of shopping orders for one order status (here the unpaid ones) and lets the user
 * pay for or delete each order. openUrl posts the session id and getOrderStatus() to getUrl().
 * onConnComplete then sorts replies by request id: 2 removes a deleted row, 1 passes a payment
 * reply to WeChat or Alipay, and any other id fills the list. Each row nests an ExpandableListView
 * with one group per shop and that shop's goods as children. Subclasses override getUrl,
 * getOrderStatus and convertItem to reuse this flow for other statuses.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ExpandableListView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.CommonViewHolder;
import com.bellebex.ultimatefram.view.listview.adapter.ExpandableGroupAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals.Session;
import com.solmeza.shgj.personal_center.OrderDetailFrag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for the delete dialog, pull-to-refresh and row taps; initEvent wires
 * these up.
 */
public class ShoppingNotPaymentFrag extends BaseRecyclerFragment implements IosAlertDialog.OnIOSClickListener, OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener {
    @Override
    protected boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void initFlexibleBar() {

    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_shopping_order_not_pay_item;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        // These registrations route row taps and pull-to-refresh to the methods below, after the
        // base setup has run.
        super.initEvent(savedInstanceState);
        setOnFlexibleClickListener();
        setOnItemClickListener(this);
        setOnRefreshListener(this);
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void openUrl() {
        openUrl(Session.sessionId + "/user" + getUrl(), 0,
                new ParamMap(new String[]{"sess_id", "order_status"}, new String[]{getSessId(), getOrderStatus()}), false, new Object[0]);
    }

    protected String getUrl(){
        return "/Myorder/unPayOrder";
    }

    /**
     * Status filter sent with each list request; "0" also marks the unpaid view, which turns off
     * row-tap navigation in onRecycleItemClickListener.
     */
    protected String getOrderStatus(){
        return "0";
    }

    @Override
    public void onConnComplete(String output, int requestId, Object[] params) {
        // Request 2 is the delete sent from onIOSClick, and request 1 is the pay request sent by
        // the pay button in convertItem.
        switch (requestId) {
            case 2:
                // params[0] is the row position that onIOSClick passed along, so the deleted row
                // is removed locally without a reload.
                itemRemove(Integer.valueOf(params[0].toString()));
                break;
            case 1:
                // The reply carries the payment payload under data and the channel under pay_type;
                // a pay_type other than WXPAY or ALIPAY matches no case, so nothing happens.
                Map<String, Object> mapPay = JsonUtils.parseMapWithKeys(output, new String[]{"data", "pay_type"});
                switch (mapPay.get("pay_type").toString()) {
                    case "WXPAY":
                        // Clears the shared PayHelper.payHandle before a WeChat payment; only the
                        // prepayId field is taken from data and passed on.
                        PayHelper.payHandle = null;
                        PayHelper.payByWechat(getActivity(), JsonUtils.parseMapWithKeys(mapPay.get("data"), new String[]{"prepayId"}));
                        break;
                    case "ALIPAY":
                        // Alipay receives data as a string; on a successful result the list
                        // reloads, so the paid order leaves this view.
                        PayHelper.payByAlipay(getActivity(), mapPay.get("data").toString(), true, new PayHelper.PayCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    openUrl();
                                }
                            }
                        });
                        break;
                }
                break;
            default:
                // Treats the reply as a list: ends the refresh and keeps the listed keys per
                // order; shop_info stays raw and is parsed per row in convertItem.
                onRefreshComplete();
                insertAllData(JsonUtils.parseListWithKeys(output, new String[]{"pay_no", "order_list_id", "use_integral", "bonus_money", "pay_type", "integral_money", "need_to_paid", "shop_info", "order_status", "order_sn"}), true);
        }
    }

    @Override
    public void onRecycleItemClickListener(Object obj, View v, int position, long id, int viewType) {
        if (!getOrderStatus().equals("0")) {
            Map<String, Object> map = (Map) obj;
            replaceFragment(new OrderDetailFrag().setArgument(new String[]{"sn", "s_type"}, new Object[]{map.get("order_sn"), "order_buy"}), true);
        } else {
            sendMessage(null, "请点击对应的店铺查看详情", null, 94208);
        }
    }

    @Override
    public boolean isShowProgress(int requestId) {
        return requestId == 2 ? true : super.isShowProgress(requestId);
    }

    @Override
    public void onIOSClick(View view, final Object data, int position) {
        if (view.getId() == R.id.tv_positive) {
            String[] strData = data.toString().split("/");
            openUrl(Session.sessionId + "/user" + "/myorder/delete", new ParamMap(new String[]{"sess_id", "order_list_id"}, new String[]{getSessId(), strData[0]}), 2, new Object[]{strData[1]});
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d, Bundle args, Object data) {
        IosAlertDialog dialog = (IosAlertDialog) d;
        dialog.setDataAndReturn(data);
    }

    @Override
    public void convertItem(Object obj, final ItemViewHolder holder, int position) {
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_type), 250, 100);
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_order_status), 250, 100);
        final Map<String, Object> data = (Map<String, Object>) obj;
        ExpandableListView lv = (ExpandableListView) holder.findView(R.id.lv);
        // Drops the default expand arrow, since every group is expanded below.
        lv.setGroupIndicator(null);
        List<Map<String, Object>> goods;
        List<Map<String, Object>> shops = JsonUtils.parseListWithKeys(data.get("shop_info"),
                new String[]{"shop_id", "shop_name", "goods_info", "order_sn", "shop_logo"});
        Map<Integer, List<Map<String, Object>>> map = new HashMap<>();
        int num = 0;
        for (int i = 0; i < shops.size(); i++) {//计算商品总种类
            Integer position1 = i;
            goods = JsonUtils.parseListWithKeys(shops.get(i).get("goods_info"),
                    new String[]{"goods_name", "goods_price", "goods_number", "attribute_name"});
            map.put(position1, goods);
            num += goods.size();
        }
        lv.setAdapter(new ShopGoodsExpandableAdapter(getActivity(), shops, map,
                R.layout.lay_shopping_order_header, R.layout.lay_shopping_order_lv_item));
        // Expands every shop so its goods show without a tap; this runs after setAdapter, so the
        // groups exist.
        for (int i = 0; i < shops.size(); i++) {
            lv.expandGroup(i);
        }
        holder.setVisibilityById(R.id.tv_detail, View.GONE);
        holder.setTextById(R.id.tv_order_no, getString(R.string.text_f_order_no, data.get("pay_no")));
        String numStr = getString(R.string.text_f_total_of_goods, num);
        // The span ranges assume the formatted text puts the count right after one leading
        // character: for num = 12, numLength is 2 and the spans cover [0,1), [1,3) and [3,end), so
        // only the digits get c_343434.
        int numLength = Integer.toString(num).length();
        holder.setSpanTextAt(R.id.tv_num_of_goods, numStr,
                new int[]{0, 1, numLength + 1}, new int[]{1, numLength + 1, numStr.length()},
                new int[]{getResources().getColor(R.color.c_676767),
                        getResources().getColor(R.color.c_343434),
                        getResources().getColor(R.color.c_676767)},
                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
        holder.setTextById(R.id.tv_price, "¥ " + data.get("need_to_paid"));
        holder.setTextColorById(R.id.tv_order_status, getResources().getColor(R.color.c_999999));
        // Holders are reused, so each branch either sets or clears the text and listener of
        // tv_order_status; otherwise a previous row's delete action would stay.
        final Object status = data.get("order_status");
        if (status.equals("0")) {
            holder.setOnClickListenerById(R.id.tv_order_status, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog 1 carries "order_list_id/position", and the position is read at click
                    // time, so it matches the row's current place.
                    showDialog(1, new IosAlertDialog(getActivity()).setTitle("确定删除订单?").setOnIOSClickListener(ShoppingNotPaymentFrag.this), null, data.get("order_list_id").toString() + "/" + holder.getLayoutPosition());
                }
            });
            holder.setTextById(R.id.tv_order_status, "删除订单");
        } else {
            holder.setOnClickListenerById(R.id.tv_order_status, (View.OnClickListener) null);
            holder.setTextById(R.id.tv_order_status, "");
        }
        // Clears any pay listener left on a reused holder; only the online-pay branch below sets a
        // new one.
        holder.setOnClickListenerById(R.id.tv_type, (View.OnClickListener) null);
        if (status.equals("0")) {//未支付订单
            // OUTLINEPAY orders get a plain waiting label and no action; any other pay type gets
            // the pay button.
            if (data.get("pay_type").equals("OUTLINEPAY")) {
                holder.setBackgroundById(R.id.tv_type, (Drawable) null);
                holder.setTextColorById(R.id.tv_type, getResources().getColor(R.color.c_18b4ed));
                holder.setTextById(R.id.tv_type, getText(R.string.text_wait_for_order));
            } else {
                holder.setBackgroundResourceAt(R.id.tv_type, R.drawable.bg_primary_status_corner_4_selector);
                holder.setTextColorById(R.id.tv_type, Color.WHITE);
                holder.setTextById(R.id.tv_type, getText(R.string.text_payment));
                holder.findView(R.id.tv_type).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends request 1, whose reply is handled in the pay branch of
                        // onConnComplete.
                        openUrl(Session.sessionId + "/user/Myorder/orderPay", new ParamMap(new String[]{"sess_id", "order_list_id"}, new String[]{getSessId(), data.get("order_list_id").toString()}), 1, new Object[0]);
                    }
                });
            }
        } else if (status.equals("5")) {
            // Statuses "5" and "6" show a plain label with no background and no action.
            holder.setBackgroundById(R.id.tv_type, (Drawable) null);
            holder.setTextColorById(R.id.tv_type, getResources().getColor(R.color.c_18b4ed));
            holder.setTextById(R.id.tv_type, getText(R.string.text_have_order));
        } else if (status.equals("6")) {
            holder.setBackgroundById(R.id.tv_type, (Drawable) null);
            holder.setTextColorById(R.id.tv_type, getResources().getColor(R.color.c_999999));
            holder.setTextById(R.id.tv_type, getText(R.string.text_refused_order));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        autoRefresh();
    }

    /**
     * Shop groups show the shop name and logo, and tapping one opens the order detail for that
     * shop's order_sn; each child row shows one goods line, looked up by group index in the map
     * built in convertItem.
     */
    private class ShopGoodsExpandableAdapter extends ExpandableGroupAdapter {

        /**
         * @param childrenMap children的Map,以groupData的索引为key, 对应的ChildList为值
         */
        public ShopGoodsExpandableAdapter(Context context,
                                          List<?> groups, Map<Integer, List<Map<String, Object>>> childrenMap, int groupRes, int childRes) {
            super(context, groups, childrenMap, groupRes, childRes);
        }

        @Override
        public void bindGroupView(Object groupItem, CommonViewHolder holder, int groupPosition, boolean isExpand) {
            ViewHelper.setSize(holder.findView(R.id.iv_img), 50);
            final Map<String, Object> data = (Map) groupItem;
            holder.setTextById(R.id.text1, data.get("shop_name"));
            holder.loadImageById(data.get("shop_logo"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
            holder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replaceFragment(new OrderDetailFrag().setArgument(new String[]{"sn", "s_type"}, new Object[]{data.get("order_sn"), "order_buy"}), true);
                }
            });
        }

        @Override
        public void bindChildView(Object childItem, CommonViewHolder holder, int groupPosition, int childPosition, boolean isLastChild) {
            holder.setPadding(holder.getRootView(), 13, 12, 13, 12);
            Map<String, Object> data = (Map) childItem;
            holder.setTextById(R.id.tv_goods_name, data.get("goods_name"));
            holder.setTextById(R.id.tv_attribute_name, data.get("attribute_name"));
            holder.setTextById(R.id.tv_num, "x" + data.get("goods_number"));
            holder.setTextById(R.id.tv_unit_price, "¥ " + data.get("goods_price"));
        }
    }
}
