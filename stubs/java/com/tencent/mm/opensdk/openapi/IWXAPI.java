// Stand-in for the WeChat SDK's API object (com.tencent.mm.opensdk.openapi). WeChat cannot be
// had here: a pay request is answered at once as cancelled by the user, and the round trip through
// the WeChat app back to the app's handler is folded into sendReq.
package com.tencent.mm.opensdk.openapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class IWXAPI {
    /** Receives WeChat's answer to a request. */
    public interface IWXAPIEventHandler {
        void onResp(PayReq.PayResp resp);
    }

    private final String mAppId;

    IWXAPI(String appId) {
        mAppId = appId;
    }

    public boolean registerApp(String appId) {
        return appId != null && appId.equals(mAppId);
    }

    public boolean sendReq(PayReq req, final IWXAPIEventHandler handler) {
        Log.i("IWXAPI", "WeChat stand-in: prepay " + req.prepayId + " not paid");
        final PayReq.PayResp resp = new PayReq.PayResp();
        resp.errCode = PayReq.PayResp.ERR_USER_CANCEL;
        resp.prepayId = req.prepayId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.onResp(resp);
            }
        });
        return true;
    }
}
