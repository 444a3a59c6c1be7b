// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). There is no Alipay app or server to
// pay through, so this is a billing stand-in that answers "unpaid": pay() returns the SDK's result
// text "resultStatus={..};memo={..};result={..}" with status 6001 (the payer did not pay), always.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call, so callers run it off the main thread. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (TextUtils.isEmpty(orderInfo)) {
            return result("4001", "订单信息为空", "");
        }
        return result("6001", "未支付", "");
    }

    private static String result(String status, String memo, String result) {
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
