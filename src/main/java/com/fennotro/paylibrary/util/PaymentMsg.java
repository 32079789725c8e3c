/*
 * Holds one payment that awaits confirmation, as ten final fields, one per column of PaymentDao's
 * table, each read through a getter named after it. The constructor takes secret before pay_key.
 */
package com.fennotro.paylibrary.util;

/**
 * A payment that still has to be confirmed to the server (paypal_ipn/complete).
 */
public class PaymentMsg {
    private final String secret;
    /**
     * This is the payment's key. PaymentDao saves and deletes rows by it, and PaymentMainActivity
     * puts the shop's order id here.
     */
    private final String pay_key;
    private final int userid;
    private final String price;
    private final int item_number;
    private final int modelid;
    private final int to_uid;
    /**
     * PaymentMainActivity stores 11 here and in item_number for a coin order.
     */
    private final int type;
    private final String promo_code;
    private final String app_id;

    public PaymentMsg(String secret, String pay_key, int userid, String price, int item_number, int modelid,
            int to_uid, int type, String promo_code, String app_id) {
        this.secret = secret;
        this.pay_key = pay_key;
        this.userid = userid;
        this.price = price;
        this.item_number = item_number;
        this.modelid = modelid;
        this.to_uid = to_uid;
        this.type = type;
        this.promo_code = promo_code;
        this.app_id = app_id;
    }

    public String getSecret() {
        return secret;
    }

    public String getPay_key() {
        return pay_key;
    }

    public int getUserid() {
        return userid;
    }

    public String getPrice() {
        return price;
    }

    public int getItem_number() {
        return item_number;
    }

    public int getModelid() {
        return modelid;
    }

    public int getTo_uid() {
        return to_uid;
    }

    public int getType() {
        return type;
    }

    public String getPromo_code() {
        return promo_code;
    }

    public String getApp_id() {
        return app_id;
    }
}
