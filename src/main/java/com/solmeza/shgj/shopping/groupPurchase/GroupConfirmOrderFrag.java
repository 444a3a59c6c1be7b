/*
 * Handles checkout for a group-buy order. setGoodsInfo reads the group details, sets the unit
 * price and starts the quantity at 1. The plus and minus buttons change the quantity and recompute
 * the total, and the payment rows set payType. confirm() sends the order id, group id, address,
 * payment channel, total and quantity. The reply's pay_type decides what happens next: the Alipay
 * SDK, WeChat Pay, or going straight to the success screen.
 */
package com.solmeza.shgj.shopping.groupPurchase;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.BuySuccessFrag;
import com.solmeza.shgj.shopping.ConfirmIntegralOrderFrag;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 团购提交订单
 */
public class GroupConfirmOrderFrag extends ConfirmIntegralOrderFrag {
    private int actualNum;
    private double actualPrice;
    private double unitPrice;
    private String groupId;
    private String orderId;
    private String name;
    /**
     * Index passed to PayHelper.getChannelName when the order is submitted. It stays 0 (Alipay)
     * until setPaytype picks another option.
     */
    private int payType;//0是支付宝，1是微信，3是余额支付
    private TextView tvIcAlipay;
    private TextView tvIcWechat;

    @Override
    public int setContentView() {
        return R.layout.lay_confirm_group_order;
    }

    @Override
    public void initView() {
        // The two payment icons are looked up before super.initView(), and the payment section is
        // made visible.
        tvIcAlipay = (TextView) findViewById(R.id.tv_ic_alipay);
        tvIcWechat = (TextView) findViewById(R.id.tv_ic_wechat);
        setViewVisible(R.id.lin_payment, View.VISIBLE);
        super.initView();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setOnClick(this, new int[]{R.id.tv_ic_minus, R.id.tv_ic_plus, R.id.lin_wallet});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ic_minus://减数量
                setCurrentPrice(0);
                break;
            case R.id.tv_ic_plus://加数量
                setCurrentPrice(1);
                break;
            // lin_delivery also goes to setPaytype. It matches none of the cases there, so all
            // three icons go hollow and payType keeps its previous value.
            case R.id.lin_delivery:
            case R.id.lin_wallet:
            case R.id.lin_alipay:
            case R.id.lin_wechat:
                setPaytype(v);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 设置当前合计价格
     *
     * @param method 是加上订单还是减去订单
     */
    private void setCurrentPrice(int method) {
        // Hiding the minus button when the quantity is 1 or less stops the user from stepping
        // below 1.
        if (method == 0) {//减数量
            actualNum--;
            if (actualNum <= 1)
                setViewVisible(R.id.tv_ic_minus, View.INVISIBLE);
            else
                setViewVisible(R.id.tv_ic_minus, View.VISIBLE);
        } else {
            actualNum++;
            setViewVisible(R.id.tv_ic_minus, View.VISIBLE);
        }
        // Multiplying through BigDecimal avoids binary rounding. For example, a unit price of 0.1
        // times 3 gives 0.3, where plain doubles give 0.30000000000000004. With 12.5 × 3, the
        // total is 37.5.
        actualPrice = BigDecimal.valueOf(unitPrice).multiply(BigDecimal.valueOf(actualNum)).doubleValue();
        // tv_integral and tv_settlement both show the same total.
        setText(new int[]{R.id.tv_num, R.id.tv_integral, R.id.tv_settlement}, ("" + actualNum), "¥ " + actualPrice, "¥ " + actualPrice);
    }

    @Override
    protected void confirm() {

        // addressId comes from the parent class. The total and quantity are sent as the current
        // strings.
        openUrl(Globals.Session.sessionId + "/user/groupbuyorder/payGrouporder",
                new ParamMap(new String[]{"sess_id", "order_id", "group_id", "id", "pay_type", "actual_price", "buy_number"},
                        new String[]{getSessId(), orderId, groupId, addressId, PayHelper.getChannelName(payType), "" + actualPrice,
                                "" + actualNum}));

    }

    @Override
    public void onConnComplete(String json, int method, Object... Ids) {
        Map<String, Object> map = JsonUtils.parseMapWithKeys(json, new String[]{"pay_type", "pay_info"});
        switch (map.get("pay_type").toString()) {
            case "ALIPAY":
                PayHelper.payByAlipay(getActivity(), map.get("pay_info").toString(), true, new PayHelper.PayCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success)
                            replaceFragment(new BuySuccessFrag().setArgument(new String[]{"s_integral", "i_order_type"}, 0, 3), true);
                    }
                });
                break;
            case "WXPAY":
                // The WeChat call takes no callback here, so the order context "0/3" is stored in
                // PayHelper's static payHandle beforehand.
                PayHelper.payHandle = "0/3";
                PayHelper.payByWechat(getActivity(), JsonUtils.parseMapWithKeys(map.get("pay_info"), new String[]{"prepayId"}));
                break;
            case "WALLETPAY":
                // Wallet payment has already been settled by the reply, so the success screen
                // opens straight away, with b_delivery set to true.
                replaceFragment(new BuySuccessFrag().setArgument(new String[]{"s_integral", "i_order_type", "b_delivery"}, 0, 3, true), true);
                break;
            // Any other pay_type is ignored, and the user stays on this screen.
            default:

                break;
        }


    }

    @Override
    public void setGoodsInfo(Map<String, Object> intentData) {
        if (!isEmpty(intentData.get("theGroupInfo"))) {
            Map<String, Object> map = JsonUtils.parseMapWithKeys(intentData.get("theGroupInfo"), new String[]{"group_id", "order_id", "title", "actual_price"});
            // A missing price counts as 0. The unit price is also the starting total, because the
            // quantity starts at 1.
            unitPrice = isEmpty(map.get("actual_price")) ? 0 : Double.valueOf(map.get("actual_price").toString());
            actualPrice = unitPrice;
            actualNum = 1;
            setViewVisible(R.id.tv_ic_minus, View.INVISIBLE);
            groupId = ValueUtils.toSafeString(map.get("group_id"));
            orderId = ValueUtils.toSafeString(map.get("order_id"));
            name = ValueUtils.toSafeString(map.get("title"));
            // The third array gives a format string resource only for tv_num_of_goods. The other
            // views take 0 and get the value as it is.
            setText(new int[]{R.id.tv_num, R.id.tv_goods_name, R.id.tv_integral, R.id.tv_settlement, R.id.tv_num_of_goods, R.id.tv_unit_price},
                    new String[]{"1", name, "¥ " + actualPrice, "¥ " + actualPrice, "1", "¥ " + actualPrice},
                    new int[]{0, 0, 0, 0, R.string.text_f_total_of_goods, 0});
        }
    }

    /**
     * 设置支付方式
     */
    private void setPaytype(View v) {
        // Resets all three options to a grey hollow circle. Then only the tapped option gets the
        // blue tick, so exactly one stays marked.
        tvIcAlipay.setText(R.string.text_ic_hollow_circle);
        tvIcAlipay.setTextColor(getResources().getColor(R.color.c_999999));
        tvIcWechat.setText(R.string.text_ic_hollow_circle);
        tvIcWechat.setTextColor(getResources().getColor(R.color.c_999999));
        setText(R.id.tv_ic_wallet_pay, R.string.text_ic_hollow_circle);
        setTextColorResource(R.id.tv_ic_wallet_pay,R.color.c_999999);
        switch (v.getId()) {
            case R.id.lin_alipay:
                tvIcAlipay.setText(R.string.text_ic_big_tick);
                tvIcAlipay.setTextColor(getResources().getColor(R.color.c_18b4ed));
                payType = 0;
                break;
            case R.id.lin_wechat:
                tvIcWechat.setText(R.string.text_ic_big_tick);
                tvIcWechat.setTextColor(getResources().getColor(R.color.c_18b4ed));
                payType = 1;
                break;
            case R.id.lin_wallet:
                setText(R.id.tv_ic_wallet_pay, R.string.text_ic_big_tick);
                setTextColorResource(R.id.tv_ic_wallet_pay,R.color.c_18b4ed);
                payType = 3;
                break;
        }
    }
}
