/*
 * Confirms payment of one property bill and starts an Alipay or WeChat payment. The payer picks a
 * channel by tapping its row, which moves the tick mark and sets payType. The pay button posts the
 * bill id, order id, amount and channel name to the server. onConnComplete reads the channel from
 * the reply and hands its pay_info to PayHelper, and a successful Alipay result replaces this
 * screen with BuySuccessFrag.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.BuySuccessFrag;

import java.util.Map;

public class ConfirmPropertyOrderFrag extends BaseNetFragment implements View.OnClickListener {

    private TextView tvIcAlipay;
    private TextView tvIcWechat;
    /**
     * setPaytype sets 0 for Alipay and 1 for WeChat; starting at 0 makes Alipay the channel if the
     * payer taps neither row.
     */
    private int payType = 0;

    @Override
    public void initView() {
        tvIcAlipay = (TextView) findViewById(R.id.tv_ic_alipay);
        tvIcWechat = (TextView) findViewById(R.id.tv_ic_wechat);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(R.string.text_property_pay_cost);
        setOnFlexibleClickListener();
        setOnClick(this, R.id.tv_payments, R.id.lin_alipay, R.id.lin_wechat);
        // The amount shown is the s_cost argument exactly as passed in.
        setText(R.id.tv_money, "缴费金额: ¥ " + getArgument(new String[]{"s_cost"}).get("s_cost"));
        mCompatible.setHeights(new int[]{R.id.tv_money, R.id.tv_payments}, new int[]{150, 140});
    }

    @Override
    public int setContentView() {
        return R.layout.lay_confirm_property_fee;
    }

    @Override
    public void onConnComplete(String response, int type, Object[] args) {
        final Map<String, Object> map = JsonUtils.parseMapWithKeys(response, new String[]{"pay_type", "pay_info"});
        // The reply's pay_type decides the channel; any value other than ALIPAY or WXPAY does
        // nothing.
        switch (map.get("pay_type").toString()) {
            case "ALIPAY":
                PayHelper.payByAlipay(getActivity(), (String) map.get("pay_info"), true, new PayHelper.PayCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        // When isSuccess is false nothing happens and this screen stays open.
                        if (isSuccess) {
                            replaceFragment(new BuySuccessFrag()
                                    .setArgument(new String[]{"i_order_type"}, new Object[]{5}), false);
                        }
                    }
                });
                break;
            case "WXPAY":
                PayHelper.payHandle = "0/5";
                // pay_info is itself parsed as a JSON object, keeping only its prepayId. Unlike
                // the Alipay branch, no result callback is attached here.
                PayHelper.payByWechat(getActivity(), JsonUtils.parseMapWithKeys(map.get("pay_info"), new String[]{"prepayId"}));
                break;
        }
    }

    @Override
    public boolean isShowProgress(int type) {
        // Returns true, so a progress indicator shows for every request whatever its type.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_payments:
                // s_id, s_order_id and s_cost are cast to String, so the opener must pass strings.
                // AfforestFrag passes the bill's id, money and order_sn.
                final Map<String, Object> map = getArgument(new String[]{"s_id", "s_order_id", "s_cost"});
                openUrl(Globals.Session.sessionId + "/service/propertyfee/payFee",
                        new ParamMap(new String[]{"sess_id", "id", "order_id", "pay_type", "cost"},
                                new String[]{getSessId(), (String) map.get("s_id"), (String) map.get("s_order_id"), PayHelper.getChannelName(payType), (String) map.get("s_cost")}));
                break;
            case R.id.lin_alipay:
            case R.id.lin_wechat:
                // Both channel rows share one handler, which switches on the tapped view's id.
                setPaytype(v);
                break;
        }
    }

    private void setPaytype(View v) {
        // Resets both marks first, so only the chosen channel ends up ticked.
        setDefault();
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
        }
    }

    private void setDefault() {
        tvIcAlipay.setText(R.string.text_ic_hollow_circle);
        tvIcAlipay.setTextColor(getResources().getColor(R.color.c_999999));
        tvIcWechat.setText(R.string.text_ic_hollow_circle);
        tvIcWechat.setTextColor(getResources().getColor(R.color.c_999999));
    }
}
