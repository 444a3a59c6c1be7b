package com.solmeza.shgj;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Paid answers of the billing SDKs, for the tests of the paid path only: the billing stand-ins
 * answer unpaid. Put on a test with @Config(shadows = Paid.Alipay.class) or Paid.Wechat.class.
 */
public final class Paid {
    private Paid() {
    }

    /** Alipay's PayTask answers 9000 (paid). */
    @Implements(PayTask.class)
    public static class Alipay {
        @Implementation
        protected String pay(String orderInfo, boolean isShowPayLoading) {
            return "resultStatus={9000};memo={支付成功};result={success=\"true\"}";
        }
    }

    /** WeChat's answer, as WXPayEntryActivity hands it on, is errCode 0 (paid). */
    @Implements(className = "com.tencent.mm.sdk.openapi.WXAPIFactory$LocalWXAPI")
    public static class Wechat {
        @Implementation
        protected boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            PayResp resp = new PayResp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            handler.onResp(resp);
            return true;
        }
    }
}
