// Stand-in for Alipay's PayTask (com.alipay.sdk.app): the blocking pay call. No Alipay account or
// app can be had here, so every payment ends as cancelled by the user (resultStatus 6001), unpaid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Returns "resultStatus={..};memo={..};result={..}" for the order in orderInfo. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        Log.i("PayTask", "Alipay stand-in: order not paid: " + orderInfo);
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
