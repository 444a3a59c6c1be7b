/*
 * Loads one takeout order by the id in the "s_order_id" argument and fills a detail screen from
 * the server's reply. onConnComplete merges the order_info and address_info sections into one flat
 * map and adds the raw goods_list. It then writes text fields, hides empty sections, lists the
 * goods through GoodsAdapter and adds up a discount total. Finally it passes the flat map to the
 * parent TakeoutOrderInfoFrag through updateStatus. A tap on tv_control is forwarded to that
 * parent's orderAgain.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted as a child of TakeoutOrderInfoFrag: both onConnComplete and onClick cast
 * getParentFragment() to that type, and any other parent throws ClassCastException.
 */
public class TakeoutOrderDetailsFrag extends BaseNetFragment implements View.OnClickListener {

    @Override
    public void onConnComplete(String jsonData, int type, Object... ex) {

        // The reply is split into its three top-level sections, and each section is parsed again
        // below with its own key list.
        Map map = JsonUtils.parseMapWithKeys(jsonData, new String[]{"order_info", "goods_list", "address_info"});

        // One flat map holds the order and address keys together. None of the listed address keys
        // match an order key, so the second putAll adds entries without replacing any.
        Map<String, Object> order_map = new HashMap<>();
        order_map.putAll(JsonUtils.parseMapWithKeys(map.get("order_info"), new String[]{"order_id", "order_sn", "order_status",
                "need_to_paid", "order_type", "shipping_fee", "send_price", "order_amount", "pay_type",
                "remark", "pay_type", "discount", "address_id", "add_time", "confirm_time", "delivery_time",
                "total_integral", "bonus_money", "invoice_info", "shop_name", "mobile", "is_comment",
                "order_list_id", "use_integral"}));
        order_map.putAll(JsonUtils.parseMapWithKeys(map.get("address_info"),
                new String[]{"phone", "address", "consigneename"}));
        // goods_list is stored unparsed so that it can be parsed later with the goods keys when
        // the adapter is built.
        order_map.put("goods_list", map.get("goods_list"));
        setText(R.id.tv_shop_name, order_map.get("shop_name"));
        setText(R.id.tv_payment_method, order_map.get("pay_type"));
        setText(R.id.tv_consignee, order_map.get("consigneename"));
        setText(R.id.tv_address, order_map.get("address"));
        setText(R.id.tv_phone_num, order_map.get("phone"));
        setText(R.id.tv_order_no, order_map.get("order_sn"));
        // add_time is read through toString() as seconds, while delivery_time is cast to String,
        // so delivery_time must arrive as a string or this line throws ClassCastException.
        setText(R.id.tv_order_date, isEmpty(order_map.get("add_time")) ? "" :
                DateUtils2.formatSeconds(Long.valueOf(order_map.get("add_time")
                        .toString()), "yyyy-MM-dd HH:mm"));
        setText(R.id.tv_delivery_time, isEmpty(order_map.get("delivery_time")) ? "" :
                DateUtils2.formatSeconds(Long.valueOf(((String) order_map.get("delivery_time"))),
                        "yyyy-MM-dd HH:mm"));
        // The note row is shown only when remark has content; both branches set visibility
        // explicitly.
        if (isEmpty(order_map.get("remark"))) {
            setViewVisible(R.id.lin_note, View.GONE);
        } else {
            setViewVisible(R.id.lin_note, View.VISIBLE);
            setText(R.id.tv_note, order_map.get("remark"));
        }
        if (isEmpty(order_map.get("invoice_info"))) {
            setViewVisible(R.id.lin_receipt, View.GONE);
        } else {
            setViewVisible(R.id.lin_receipt, View.VISIBLE);
            setText(R.id.tv_receipt, order_map.get("invoice_info"));
        }
        ((ListView) findViewById(R.id.lv))
                .setAdapter(new GoodsAdapter(getActivity(),
                        JsonUtils.parseListWithKeys(
                                order_map.get("goods_list"),
                                new String[]{"shop_id", "goods_number", "goods_name", "goods_price", "attribute_name"}),
                        R.layout.lay_confirm_order_goods_item));

        // 配送费
        Object shipping_fee = order_map.get("shipping_fee");
        // 红包
        Object bonus_money = order_map.get("bonus_money");
        // 积分
        Object use_integral = order_map.get("use_integral");
        // A charge counts as zero when it is missing or parses to exactly 0. A non-numeric value
        // throws NumberFormatException here.
        boolean isShippingFee_zero, isBonusMoney_zero, isUseIntegral_zero;
        isShippingFee_zero = isEmpty(shipping_fee) || Double.valueOf(shipping_fee.toString()).doubleValue() == 0;
        isBonusMoney_zero = isEmpty(bonus_money) || Double.valueOf(bonus_money.toString()).doubleValue() == 0;
        isUseIntegral_zero = isEmpty(use_integral) || Double.valueOf(use_integral.toString()).doubleValue() == 0;
        // The whole extras block is hidden only when all three charges are zero; otherwise each
        // row is shown or hidden on its own.
        if (isShippingFee_zero && isBonusMoney_zero && isUseIntegral_zero) {
            setViewVisible(R.id.lin_extra, View.GONE);
        } else {
            setViewVisible(R.id.lin_extra, View.VISIBLE);
            if (isShippingFee_zero) {
                setViewVisible(R.id.rl_shipping_fee, View.GONE);
            } else {
                setViewVisible(R.id.rl_shipping_fee, View.VISIBLE);
                setText(R.id.tv_shipping_fee, String.format("¥%s", shipping_fee));
            }
            if (isBonusMoney_zero) {
                setViewVisible(R.id.rl_red_envelope, View.GONE);
            } else {
                setViewVisible(R.id.rl_red_envelope, View.VISIBLE);
                setText(R.id.tv_red_envelope, String.format("-¥%s", bonus_money));
            }
            if (isUseIntegral_zero) {
                setViewVisible(R.id.rl_integral, View.GONE);
            } else {
                setViewVisible(R.id.rl_integral, View.VISIBLE);
                // use_integral is divided by 100 before formatting, so a value of 250 becomes 2.5
                // and is shown after "-¥".
                setText(R.id.tv_integral,
                        String.format("-¥%s", PriceFormat.format(Double.valueOf(use_integral.toString())/100)));
            }
        }
        // 活动
        Map discount = JsonUtils.parseMapWithKeys(order_map.get("discount"),
                new String[]{"full_free", "full_cut", "full_give"});
        // Each activity counts as absent when ValueUtils.isAnyEmpty reports its entry empty, and
        // the activities block is hidden only when all three are absent.
        boolean isFullCutEmpty, isFullGiveEmpty, isFullFreeEmpty;
        isFullCutEmpty = ValueUtils.isAnyEmpty(discount.get("full_cut"));
        isFullGiveEmpty = ValueUtils.isAnyEmpty(discount.get("full_give"));
        isFullFreeEmpty = ValueUtils.isAnyEmpty(discount.get("full_free"));
        // Sums every amount shown as a saving: the full_cut amount, the shipping fee when
        // full_free applies, use_integral/100 and bonus_money.
        double order_coupons = 0;
        if (isFullCutEmpty && isFullGiveEmpty && isFullFreeEmpty) {
            setViewVisible(R.id.lin_shop_activities, View.GONE);
        } else {
            setViewVisible(R.id.lin_shop_activities, View.VISIBLE);
            if (isFullCutEmpty) {
                setViewVisible(R.id.rl_reduction, View.GONE);
            } else {
                Map full_cut = JsonUtils.parseMapWithKeys(discount.get("full_cut"), new String[]{"full", "cut"});
                setViewVisible(R.id.rl_reduction, View.VISIBLE);
                // The label starts with a string resource. The spans below colour the first
                // character (index 0 to 1) and set it to size 55, then grey the rest at size 48,
                // so the resource is expected to be one character long.
                String text = getString(R.string.text_ic_full_reduction_1) + " 满减优惠";
                TextViewUtils.applySpans(findViewById(R.id.tv_reduction),
                        text,
                        new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan,
                                new int[]{0, 1},
                                new int[]{1, text.length()},
                                new int[]{getResources().getColor(R.color.c_ff635b),
                                        getResources().getColor(R.color.c_999999)},
                                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}),
                        new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan,
                                new int[]{0, 1},
                                new int[]{1, text.length()},
                                new int[]{55, 48},
                                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
                // "cut" must be present and numeric, or this throws. Its value is shown as a
                // reduction and added to order_coupons.
                double cut = Double.valueOf(full_cut.get("cut").toString());
                order_coupons += cut;
                setText(R.id.tv_reduction_money, "- ¥" + cut);
            }
            if (isFullGiveEmpty) {
                setViewVisible(R.id.rl_send, View.GONE);
            } else {
                setViewVisible(R.id.rl_send, View.VISIBLE);
                Map full_give = JsonUtils.parseMapWithKeys(discount.get("full_give"),
                        new String[]{"full", "give", "goods_name"});
                String text = getString(R.string.text_ic_full_send_1) + " 满送活动";
                TextViewUtils.applySpans(findViewById(R.id.tv_send),
                        text,
                        new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan,
                                new int[]{0, 1},
                                new int[]{1, text.length()},
                                new int[]{getResources().getColor(R.color.c_18b4ed),
                                        getResources().getColor(R.color.c_999999)},
                                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}),
                        new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan,
                                new int[]{0, 1},
                                new int[]{1, text.length()},
                                new int[]{55, 48},
                                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
                setText(R.id.tv_send_content, "赠送" + full_give.get("goods_name"));
            }
            if (isFullFreeEmpty) {
                setViewVisible(R.id.rl_free, View.GONE);
            } else {
                setViewVisible(R.id.rl_free, View.VISIBLE);
                String text = getString(R.string.text_ic_full_free_1) + " 满免配送费";
                TextViewUtils.applySpans(findViewById(R.id.tv_free),
                        text,
                        new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan,
                                new int[]{0, 1},
                                new int[]{1, text.length()},
                                new int[]{getResources().getColor(R.color.c_2aae84),
                                        getResources().getColor(R.color.c_999999)},
                                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}),
                        new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan,
                                new int[]{0, 1},
                                new int[]{1, text.length()},
                                new int[]{55, 48},
                                new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
                // With full_free, the saved amount is the order's shipping_fee, so shipping_fee
                // must be present here for the toString() call below.
                setText(R.id.tv_free_money, "- ¥" + shipping_fee);
                order_coupons += Double.valueOf(shipping_fee.toString());
            }
        }
        // Worked total: a cut of 5, full_free with shipping_fee 3, use_integral 200 and
        // bonus_money 1 give 5 + 3 + 200/100 + 1 = 11 for tv_order_coupons.
        if (!isUseIntegral_zero)
            order_coupons += (Double.valueOf(use_integral.toString()) / 100);
        // Unlike the integral, bonus_money is added whenever it is non-empty, including "0", which
        // adds nothing. It must be a String because of the cast.
        if (!isEmpty(order_map.get("bonus_money")))
            order_coupons += Double.valueOf((String) order_map.get("bonus_money"));
        setText(R.id.tv_order_total, String.format("总计¥%s",
                PriceFormat.format(Double.valueOf((String) order_map.get("order_amount")))));
        setText(R.id.tv_order_coupons, String.format("优惠¥%s", PriceFormat.format(order_coupons)));
        // The first two characters ("实付") get the dark colour, and everything from index 2 on,
        // including the spaces and the amount, gets the red colour.
        String text_order_actually_paid = String.format("实付  ¥%s", order_map.get("need_to_paid"));
        TextViewUtils.applySpans(findViewById(R.id.tv_order_actually_paid),
                text_order_actually_paid,
                new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan,
                        new int[]{0, 2},
                        new int[]{2, text_order_actually_paid.length()},
                        new int[]{getResources().getColor(R.color.c_343434),
                                getResources().getColor(R.color.c_ff635b)},
                        new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));

        ((TakeoutOrderInfoFrag) getParentFragment()).updateStatus(order_map);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_takeout_order_details;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        // tv_control is the only view registered here, so onClick needs no view-id check.
        setOnClick(this, R.id.tv_control);
    }

    @Override
    protected boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void openUrl() {
        // The request path is built on Globals.Session.sessionId, and the order id comes from the
        // "s_order_id" argument, which must be set before this fragment loads.
        openUrl(Globals.Session.sessionId + "/user/takeout/detail",
                new ParamMap(new String[]{"sess_id", "order_id"}, new String[]{getSessId(), getArguments().getString("s_order_id")}));
    }

    @Override
    public void onClick(View v) {
        ((TakeoutOrderInfoFrag) getParentFragment()).orderAgain();
    }

    /**
     * Binds one goods row for each map that parseListWithKeys produced from goods_list.
     */
    private class GoodsAdapter extends ArrayListAdapter {

        public GoodsAdapter(Context context, List data, int itemViewRes) {
            super(context, data, itemViewRes);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            Map map = (Map) item;
            holder.setTextById(R.id.tv_goods_name, map.get("goods_name"));
            // goods_number must be a String holding an integer because of the cast. goods_price is
            // read through toString(), so it may be any type whose text parses as a double.
            int num = Integer.valueOf((String) map.get("goods_number"));
            Double price = Double.valueOf(map.get("goods_price").toString());
            // For a price of 12.5 and a quantity of 3, tv_num shows "¥12.5*3" and tv_price shows
            // PriceFormat.format(37.5).
            holder.setTextById(R.id.tv_num, "¥" + price + "*" + num);
            holder.setTextById(R.id.tv_price, "¥" + PriceFormat.format(num * price));
            // Both branches set visibility so that a reused row does not keep the specification
            // line from the previous item.
            if (ValueUtils.isAnyEmpty(map.get("attribute_name"))) {
                holder.setVisibilityById(R.id.tv_specifications, View.GONE);
            } else {
                holder.setVisibilityById(R.id.tv_specifications, View.VISIBLE);
                holder.setTextById(R.id.tv_specifications, map.get("attribute_name"));
            }
        }
    }

}
