// Stand-in for the WeChat SDK's PayReq (com.tencent.mm.opensdk.modelpay): the pay request that
// the app hands to WeChat; PayResp is WeChat's answer (errCode 0 paid, -2 cancelled).
package com.tencent.mm.opensdk.modelpay;

public class PayReq {
    public String appId;
    public String prepayId;
    public String packageValue;

    public static class PayResp {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public int errCode;
        public String prepayId;
    }
}
