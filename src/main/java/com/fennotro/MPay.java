package com.fennotro;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Pays an order created by the shop's appprepay.json. Alipay's raw result reaches the handler as
 * message 1; WeChat's answer goes out as the local broadcast
 * fennotro.intent.action.WECHAT_PAY_RESULT with its int code (0 paid).
 */
public class MPay {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final int SDK_PAY_FLAG = 1;
    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void payByWechat(String prepayId) {
        IWXAPI api = WXAPIFactory.createWXAPI(Fennotro.instance(), WECHAT_APP_ID);
        api.registerApp(WECHAT_APP_ID);
        PayReq req = new PayReq();
        req.appId = WECHAT_APP_ID;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        api.sendReq(req, new IWXAPI.IWXAPIEventHandler() {
            @Override
            public void onResp(PayReq.PayResp resp) {
                Intent result = new Intent("fennotro.intent.action.WECHAT_PAY_RESULT");
                result.putExtra("code", resp.errCode);
                LocalBroadcastManager.getInstance(Fennotro.instance()).sendBroadcast(result);
            }
        });
    }

    /** Runs Alipay's blocking pay call off the main thread; type is the shop's order type. */
    public void payByAlipay(String subject, String body, String total, String orderId, int type) {
        final String orderInfo = "out_trade_no=\"" + orderId + "\"&subject=\"" + subject + "\"&body=\"" + body
                + "\"&total_fee=\"" + total + "\"&type=\"" + type + "\"";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = new PayTask(QtNative.activity()).pay(orderInfo, true);
                if (mHandler != null) {
                    mHandler.obtainMessage(SDK_PAY_FLAG, result).sendToTarget();
                }
            }
        }).start();
    }
}
