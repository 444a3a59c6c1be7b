/*
 * Receives WeChat pay results. The launching intent, and any later one delivered to this activity,
 * is handed to the WeChat API built in initData, which calls back onResp. onResp then shows a
 * success page inside this activity, or shows a toast and finishes.
 */
package com.solmeza.shgj.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.BaseActivity;
import com.solmeza.shgj.shopping.BuySuccessFrag;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果页（类名由微信规定：包名.wxapi.WXPayEntryActivity）
 * <p>
 * 支付成功时按 PayHelper.payHandle（"积分/订单类型[/订单id]"，发起支付前由下单页设置）显示 BuySuccessFrag；
 * payHandle 为空（从订单页继续支付）或未支付时提示后关闭
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        api = PayHelper.createWxApi(this, CameraUtils.getConfigString(this, "wx_appID"));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The API is created in initData, so that must have run before a new intent arrives here.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any response that is not a pay result closes the activity with no message.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            finish();
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Object handle = PayHelper.payHandle;
            if (handle == null) {
                Toast.makeText(this, R.string.text_congratulation_pay_suceess, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // For example, "100/2/abc" gives integral "100", order type "2" and order id "abc",
            // while "100/2" gives an empty order id.
            String[] parts = handle.toString().split("/");
            addFragment(new BuySuccessFrag().setArgument(new String[]{"s_integral", "i_order_type", "s_order_id"},
                    parts[0], parts[1], parts.length > 2 ? parts[2] : ""));
        } else {
            // A cancel and every other error code each get their own message.
            Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                    ? R.string.text_wx_pay_cancel : R.string.text_wx_pay_failure, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
