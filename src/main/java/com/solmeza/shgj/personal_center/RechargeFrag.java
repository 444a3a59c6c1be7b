/*
 * Lets the user recharge the wallet by picking an amount and a payment method. openUrl() fetches
 * the amount options with request code 1, and onConnComplete loads them into the grid. Tapping a
 * cell stores its id in sConfigId and fills the summary fields. Tapping a method row sets payType.
 * Confirm needs sConfigId to be set, and it sends the pay request. The server's "pay_type" in that
 * response decides which payment SDK PayHelper launches.
 */
package com.solmeza.shgj.personal_center;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.view.listview.adapter.SelectableListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.BuySuccessFrag;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 充值
 */
public class RechargeFrag extends BaseNetFragment implements View.OnClickListener {
    private GridView gridView;
    private RechargeAmountAdapter mAdapter;
    private TextView tvIcAlipay, tvIcWechat;

    @Override
    public void onConnComplete(String method, int requestCode, Object... obj) {
        // Code 1 is the amount list from openUrl(). The pay request in onClick is sent without an
        // explicit code, and its response is handled by the default branch.
        switch (requestCode) {
            case 1:
                List<Map<String, Object>> list = JsonUtils.parseListWithKeys(method, new String[]{"id", "money", "actual_money", "create_time"});
                // Each load builds a new adapter, and the selection is set to -1, so no cell is
                // highlighted until one is tapped.
                gridView.setAdapter(mAdapter = new RechargeAmountAdapter(getActivity(), list, R.layout.lay_recharge_gv_item));
                mAdapter.setSelectedPosition(-1);
                break;
            default:
                final Map<String, Object> map = JsonUtils.parseMapWithKeys(method, new String[]{"pay_type", "pay_info"});
                int channel;
                // Maps the server's pay type name to a channel number, 0 for Alipay and 1 for
                // WeChat. Any other name gives -1, which matches no case below, so nothing is
                // launched.
                switch (map.get("pay_type").toString()) {
                    case "ALIPAY":
                        channel = 0;
                        break;
                    case "WXPAY":
                        channel = 1;
                        break;
                    default:
                        channel = -1;
                        break;
                }
                switch (channel) {
                    case 0:

                        PayHelper.payByAlipay(getActivity(), (String) map.get("pay_info"), true, new PayHelper.PayCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // Only a successful Alipay result leaves this screen for
                                // BuySuccessFrag. A failure leaves the user here.
                                if (result)
                                    replaceFragment(new BuySuccessFrag().setArgument(new String[]{"i_order_type"},
                                            new Object[]{5}), false);
                            }
                        });
                        break;
                    case 1:
                        // This is set before WeChat pay starts. The "pay_info" value is itself
                        // parsed as JSON, and only its "prepayId" is passed on.
                        PayHelper.payHandle = "0/5";
                        PayHelper.payByWechat(getActivity(), JsonUtils.parseMapWithKeys(map.get("pay_info"), new String[]{"prepayId"}));
                        break;
                }
                break;
        }
    }

    /**
     * The selected channel: 0 for Alipay and 1 for WeChat, the same numbers the response handler
     * uses. It stays 0 until a method row is tapped, so a confirm without a choice sends channel
     * 0.
     */
    private int payType;
    /**
     * The id of the tapped amount option. It is null until a grid cell is tapped, and onClick
     * refuses to pay while it is null.
     */
    private String sConfigId;

    @Override
    public int setContentView() {
        return R.layout.lay_rechargeable;
    }

    @Override
    public void initEvent(Bundle saveInstanceState) {
        super.initEvent(saveInstanceState);
        mCompatible.setHeights(new int[]{R.id.lin_recharge, R.id.lin_need_recharge, R.id.lin_alipay, R.id.lin_wechat}, 140);
        setOnClick(this, new int[]{R.id.tv_affirm, R.id.lin_alipay, R.id.lin_wechat});
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/user/Recharge/index", new ParamMap(new String[]{"sess_id"},
                new String[]{getSessId()}), 1);
    }

    @Override
    public void initView() {
        setFlexTitle("充值");
        setOnFlexibleClickListener();
        tvIcAlipay = (TextView) findViewById(R.id.tv_ic_alipay);
        tvIcWechat = (TextView) findViewById(R.id.tv_ic_wechat);
        gridView = (GridView) findViewById(R.id.gv);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_affirm:
                // Without a chosen amount, the user gets a prompt and no request is sent.
                if (sConfigId == null) {
                    sendMessage(null, "请选择充值金额", null, 94208);
                    break;
                }
                openUrl(Globals.Session.sessionId + "/user/Recharge/pay", new ParamMap(new String[]{"sess_id",
                                "pay_type", "config_id"},
                        new String[]{getSessId(), PayHelper.getChannelName(payType), sConfigId}));
                break;
            case R.id.lin_alipay:
                // Both icons are reset to the hollow circle before one gets the tick, so only one
                // method ever looks selected.
                setDefault();
                tvIcAlipay.setText(R.string.text_ic_big_tick);
                tvIcAlipay.setTextColor(getResources().getColor(R.color.c_18b4ed));
                payType = 0;
                break;
            case R.id.lin_wechat:
                setDefault();
                tvIcWechat.setText(R.string.text_ic_big_tick);
                tvIcWechat.setTextColor(getResources().getColor(R.color.c_18b4ed));
                payType = 1;
                break;
        }
    }

    private void setDefault() {
        tvIcAlipay.setText(R.string.text_ic_hollow_circle);
        tvIcAlipay.setTextColor(getResources().getColor(R.color.c_999999));
        tvIcWechat.setText(R.string.text_ic_hollow_circle);
        tvIcWechat.setTextColor(getResources().getColor(R.color.c_999999));
    }

    /**
     * Grid adapter for the amount options. Each cell shows "money", and a tap selects that cell,
     * writes the totals into the summary views and records the option's id.
     */
    private class RechargeAmountAdapter extends SelectableListAdapter {

        public RechargeAmountAdapter(Context mContext, List<?> mData, int mItemRes) {
            super(mContext, mData, mItemRes);
        }

        @Override
        protected void bindSelectableItem(Object item, ViewHolder helper, final int position, boolean isSelected) {
            mCompatible.setWidthAndHeight(helper.findView(R.id.tv_name), 180, 100);
            final Map<String, Object> map = (Map<String, Object>) item;
            helper.setTextById(R.id.tv_name, map.get("money"));
            helper.setOnClickListenerById(R.id.tv_name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                    // The values pass through String.valueOf and then Double.valueOf, so both
                    // numbers and numeric strings parse. A non-numeric value throws
                    // NumberFormatException here.
                    double money = Double.valueOf(String.valueOf(map.get("money")));
                    double actualMoney = Double.valueOf(String.valueOf(map.get("actual_money")));
                    // The discount is money minus actual_money, exact in decimals. For example, 100
                    // and 95 show "(已优惠5.0元)", 100 and 99.9 show "(已优惠0.1元)".
                    setText(R.id.tv_favorable, "(已优惠" + BigDecimal.valueOf(money).subtract(BigDecimal.valueOf(actualMoney)) + "元)");
                    setText(R.id.tv_money_num, "¥" + map.get("money"));
                    setText(R.id.tv_recharge_amount, "¥" + map.get("actual_money"));
                    // Stored after the parsing and text updates above, so sConfigId changes only
                    // if they did not throw.
                    sConfigId = map.get("id").toString();
                }
            });
            if (isSelected) {
                // Drawn on the filled background of the selected item.
                helper.setTextColorById(R.id.tv_name, Color.WHITE);
                helper.setBackgroundById(R.id.tv_name, getResources().getDrawable(R.drawable.bg_stroke_c9c9c9_1_top_corner_6_solid_18b4ed));
            } else {
                helper.setTextColorById(R.id.tv_name, getResources().getColor(R.color.c_18b4ed));
                helper.setBackgroundById(R.id.tv_name, getResources().getDrawable(R.drawable.bg_stroke_18b4ed_1_corner_6_solid_white));
            }
        }
    }
}
