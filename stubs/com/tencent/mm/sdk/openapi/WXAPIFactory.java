// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi). There is no WeChat app,
// so the API made here plays its part as a billing stand-in that answers "unpaid": sendReq takes a
// registered, complete PayReq and answers it the way WeChat does, by starting the app's
// "<package>.wxapi.WXPayEntryActivity" with the response in the intent; handleIntent there turns it
// into a PayResp for IWXAPIEventHandler.onResp. The response is errCode -2 (not paid), always.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new LocalWXAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static final class LocalWXAPI implements IWXAPI {
        private static final String EXTRA_TYPE = "wxstub_command_type";
        private static final String EXTRA_ERR_CODE = "wxstub_err_code";
        private static final String EXTRA_ERR_STR = "wxstub_err_str";
        private static final String EXTRA_TRANSACTION = "wxstub_transaction";
        private static final String EXTRA_PREPAY_ID = "wxstub_prepay_id";
        private static final String EXTRA_EXT_DATA = "wxstub_ext_data";

        private final Context context;
        private final String appId;
        private boolean registered;

        LocalWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            registered = !TextUtils.isEmpty(appId) && (this.appId == null || this.appId.equals(appId));
            return registered;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Any request that is not a PayReq gives false here, while the real SDK also sends
            // other kinds of request, such as login or share, on to WeChat.
            if (!registered || !(req instanceof PayReq) || !req.checkArgs()) {
                return false;
            }
            PayReq pay = (PayReq) req;
            Intent answer = new Intent();
            answer.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity"));
            if (context.getPackageManager().resolveActivity(answer, 0) == null) {
                return false;
            }
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
            // The real SDK hands the request to the installed WeChat app and reports what the user
            // did there; this stub never leaves the app and always answers ERR_USER_CANCEL.
            answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            answer.putExtra(EXTRA_ERR_STR, "未支付");
            answer.putExtra(EXTRA_TRANSACTION, pay.transaction);
            answer.putExtra(EXTRA_PREPAY_ID, pay.prepayId);
            answer.putExtra(EXTRA_EXT_DATA, pay.extData);
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || intent.getIntExtra(EXTRA_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
            handler.onResp(resp);
            return true;
        }
    }
}
