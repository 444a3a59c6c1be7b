// Stand-in for the Tencent XG push SDK's XGIOperateCallback (com.tencent.android.tpush): the
// result of registerPush. On success, data is the device token.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
