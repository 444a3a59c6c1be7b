/*
 * Handles Alipay and WeChat Pay payments and maps channel codes to names. The Alipay path runs the
 * SDK's blocking pay call on a new thread, parses the semicolon-separated result, shows a toast on
 * the UI thread on failure, and reports success or failure to a callback. The WeChat path loads
 * the app id, partner id and API key from app config into WxConfig statics on first use and caches
 * them there. It then builds a PayReq around the server's prepayId, signs it and sends it through
 * IWXAPI.
 */
package com.bellebex.ultimatefram.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.log.Logger;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 支付工具类
 */
public final class PayHelper {

    public static Object payHandle;

    /**
     * 根据payChannel获取支付渠道名称
     *
     * @param payChannel 支付方式
     * @return 支付方式名称
     */
    public static String getChannelName(int payChannel) {
        // Only codes 0 to 3 are mapped; any other code returns null.
        return PayChannel.names.get(payChannel);
    }


    public static class PayChannel {
        private static final Map<Integer, String> names = new HashMap<>();

        static {
            names.put(0, "ALIPAY");
            names.put(1, "WXPAY");
            names.put(2, "OUTLINEPAY");
            names.put(3, "WALLETPAY");
        }
    }

    /**
     * 定义定义支付回调函数，实现该接口即可获取异步支付结果
     */
    public static interface PayCallback {
        public void onResult(boolean success);
    }

    /**
     * Maps Alipay resultStatus codes to the text shown in the failure toast; payByAlipay treats
     * only "9000" as success.
     */
    public static class AlipayResultCodes {
        public static final Map<String, String> messages = new HashMap<>();

        static {
            messages.put("9000", "支付成功");
            messages.put("8000", "支付结果确认中");
            messages.put("4000", "订单支付失败");
            messages.put("4001", "数据格式不正确");
            messages.put("6001", "用户中途取消支付操作");
            messages.put("6002", "网络链接异常");
        }
    }

    /**
     * 支付宝支付
     *
     * @param payInfo      订单支付信息
     * @param showToast    是否显示吐司通知
     * @param payCallback  获取异步支付结果的接口实例
     */
    public static void payByAlipay(final Activity activity, final String payInfo, final boolean showToast, final PayCallback payCallback
    ) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // pay blocks until the payment flow ends, which is why it runs on its own thread
                // rather than the caller's.
                String result = alipay.pay(payInfo, true);
                // 调用支付接口，获取支付结果
                PayResult payResult = new PayResult(result);
                final String resultStatus = payResult.getResultStatus();
                boolean isSuccess = resultStatus.equals("9000");
                if (!isSuccess && showToast) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A status missing from AlipayResultCodes looks up to null.
                            Toast.makeText(activity, AlipayResultCodes.messages.get(resultStatus), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The callback runs on the worker thread, so any UI work inside it must be posted
                // to the main thread.
                payCallback.onResult(isSuccess);
            }
        }).start();
    }


    public static final class PayResult {

        private String resultStatus;
        private String result;
        private String memo;

        /**
         * Parses raw results shaped like "resultStatus={9000};memo={};result={...}", taking each
         * field's value from the segment whose text begins with that key.
         */
        public PayResult(String rawResult) {

            if (!TextUtils.isEmpty(rawResult)) {
                Logger.debug("支付结果:" + rawResult);
                String[] resultParams = rawResult.split(";");
                for (String resultParam : resultParams) {
                    if (resultParam.startsWith("resultStatus")) {
                        resultStatus = parseField(resultParam, "resultStatus");
                    }
                    if (resultParam.startsWith("result")) {
                        result = parseField(resultParam, "result");
                    }
                    if (resultParam.startsWith("memo")) {
                        memo = parseField(resultParam, "memo");
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

        private String parseField(String raw, String key) {
            String filter = key + "={";
            final int begin = raw.indexOf(filter);
            // Takes the text between "key={" and the last "}" of the segment, so
            // "resultStatus={9000}" yields "9000".
            return raw.substring(begin + filter.length(), raw.lastIndexOf("}"));
        }

        public String getResultStatus() {
            return resultStatus;
        }

    }

    /**
     * 进行微信支付
     *
     * @param context    上下文对象
     * @param wxService  微信参数
     */
    public static void payByWechat(Context context, Map<String, Object> wxService) {
        payByWechat(context, wxService, null);
    }

    /**
     * 进行微信支付
     *
     * @param context    上下文对象
     * @param wxService  微信参数
     * @param extData    第三方数据，原样返回支付的结果（用于在回调结果中携带一些数据）
     */
    public static void payByWechat(Context context, Map<String, Object> wxService, String extData) {
        // The app id is read from config only while WxConfig.appId is null, then reused by every
        // later payment.
        IWXAPI api = createWxApi(context, WxConfig.appId == null ? (WxConfig.appId = CameraUtils.getConfigString(context, "wx_appID")) : WxConfig.appId);
        PayReq request = new PayReq();
        request.appId = WxConfig.appId;
        final String partnerId = WxConfig.partnerId = WxConfig.partnerId == null ?
                (WxConfig.partnerId = String.valueOf(CameraUtils.getConfigValue(context, "wx_partnerId"))) : WxConfig.partnerId;
        request.partnerId = partnerId;
        // wxService must hold a non-null "prepayId"; the rest of the request comes from config, a
        // fresh nonce and the current time.
        request.prepayId = wxService.get("prepayId").toString();
        request.packageValue = "Sign=WXPay";
        request.nonceStr = createNonceStr();
        request.timeStamp = String.valueOf(currentTimestamp());
        // Keys are added in ascending ASCII order, and createSign joins them in list order, so
        // this order sets the order of the sign string.
        List<NameValuePair> pairs = new LinkedList<>();
        pairs.add(new BasicNameValuePair("appid", request.appId));
        pairs.add(new BasicNameValuePair("noncestr", request.nonceStr));
        pairs.add(new BasicNameValuePair("package", request.packageValue));
        pairs.add(new BasicNameValuePair("partnerid", request.partnerId));
        pairs.add(new BasicNameValuePair("prepayid", request.prepayId));
        pairs.add(new BasicNameValuePair("timestamp", request.timeStamp));
        request.sign = createSign(context, pairs);
        request.extData = extData;
        api.registerApp(WxConfig.appId);
        // The result of sendReq is only logged; the payment outcome itself does not come back
        // through this method.
        boolean IsOk = api.sendReq(request);
        Logger.debug("IsOkay:" + IsOk + "   AppID:" + WxConfig.appId + "   PartnerID:" + WxConfig.partnerId);
    }

    private static long currentTimestamp() {
        // Converts milliseconds to whole seconds for the request timestamp.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Cache of the WeChat credentials, each filled lazily from config the first time a payment
     * needs it.
     */
    public static class WxConfig {
        private static String apiKey;
        private static String appId;
        private static String partnerId;

        /**
         * Returns the currently cached values, which are null for any credential not yet loaded.
         */
        public static Map<String, String> toMap() {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("wx_apiKey", apiKey);
            hashMap.put("wx_appID", appId);
            hashMap.put("wx_partnerId", partnerId);
            return hashMap;
        }

    }

    /**
     * CreateNonceStr
     *
     * @return String
     */
    private static String createNonceStr() {
        // The nonce is the Md5Utils hex of a random integer from 0 to 9999.
        return Md5Utils.toMd5Hex((String.valueOf(new Random().nextInt(10000))).getBytes());
    }

    /**
     * 生成签名
     */
    private static String createSign(Context context, List<NameValuePair> pairs) {
        // Builds
        // "appid=..&noncestr=..&package=..&partnerid=..&prepayid=..&timestamp=..&key=<apiKey>",
        // then uppercases the hex digest of its bytes.
        StringBuilder signAppender = new StringBuilder();
        for (int i = 0; i < pairs.size(); i++) {
            signAppender.append(pairs.get(i).getName());
            signAppender.append('=');
            signAppender.append(pairs.get(i).getValue());
            signAppender.append('&');
        }
        final String apiKey = WxConfig.apiKey = WxConfig.apiKey == null ? (WxConfig.apiKey = CameraUtils.getConfigString(context, "wx_apiKey")) : WxConfig.apiKey;
        signAppender.append("key=").append(apiKey);
        byte[] bytes = signAppender.toString().getBytes();
        return Md5Utils.toMd5Hex(bytes).toUpperCase();
    }

    public static IWXAPI createWxApi(Context context, String appId) {
        return WXAPIFactory.createWXAPI(context, appId);
    }
}
