/*
 * Runs a coin top-up in two network steps. pay() posts a prepay request to the shop server, and on
 * code 200 hands the returned title, description, total and order id to MPay for Alipay. Alipay's
 * result arrives in mHandler. Status "9000" saves the order to PaymentDao, resends the pending
 * list through PaypalUtil and sets RESULT_OK. Any other status toasts. mOrderId links the prepay
 * reply to that later result, and the handler closes the screen in both cases.
 */
package com.fennotro.paylibrary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.sdk.pay.PayResult;
import com.fennotro.MPay;
import com.fennotro.R;
import com.fennotro.module.FennotroRequest;
import com.fennotro.paylibrary.logic.PaypalUtil;
import com.fennotro.paylibrary.util.PaymentDao;
import com.fennotro.paylibrary.util.PaymentMsg;
import com.fennotro.util.FetchJsonTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Tops up the coins of user uid by price: creates a coin order (type 11) and pays it with Alipay.
 * A paid order is kept in PaymentDao until the server confirms it; the screen returns RESULT_OK
 * only when paid. Opening it first resends the payments still waiting for confirmation.
 */
public class PaymentMainActivity extends Activity {
    /**
     * Sent as the prepay type and stored as both item number and type of the saved payment.
     */
    private static final int ORDER_TYPE_COINS = 11;
    private int mUid;
    private String mPrice;
    private String mOrderId;
    private PaypalUtil mPaypalUtil;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // PayResult parses Alipay's result string; only status "9000" counts as paid.
            if (TextUtils.equals(new PayResult((String) msg.obj).getResultStatus(), "9000")) {
                // The row is keyed by the order id as pay_key, with an empty secret, modelid and
                // to_uid 0, and empty promo code and app id.
                new PaymentDao(PaymentMainActivity.this).savePaymentMsg(new PaymentMsg("", mOrderId, mUid, mPrice,
                        ORDER_TYPE_COINS, 0, 0, ORDER_TYPE_COINS, "", ""), PaymentMainActivity.this);
                // This runs after the save, so the new row is already in the database when the
                // resend starts.
                mPaypalUtil.resendPaymentFailedList();
                setResult(RESULT_OK);
            } else {
                Toast.makeText(PaymentMainActivity.this, R.string.payment_failed, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_main);
        mUid = getIntent().getIntExtra("uid", 0);
        mPrice = getIntent().getStringExtra("price");
        ((TextView) findViewById(R.id.payment_price)).setText(getString(R.string.payment_price, mPrice));
        mPaypalUtil = new PaypalUtil(this, FennotroRequest.language_shorthand);
        // This resend runs on every open, before the user can start a new payment.
        mPaypalUtil.resendPaymentFailedList();
        findViewById(R.id.payment_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    void pay() {
        HttpPost post = new HttpPost("http://shop.example/appprepay.json");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The price text is sent as the id parameter, and the amount is fixed at 1.
        params.add(new BasicNameValuePair("id", mPrice));
        params.add(new BasicNameValuePair("type", String.valueOf(ORDER_TYPE_COINS)));
        params.add(new BasicNameValuePair("uid", String.valueOf(mUid)));
        params.add(new BasicNameValuePair("amount", "1"));
        try {
            // If the form cannot be encoded, nothing is sent and the screen stays open without a
            // message.
            post.setEntity(new UrlEncodedFormEntity(params));
        } catch (Exception e) {
            return;
        }
        new FetchJsonTask() {
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // data is read before code is checked, so a reply without a data object ends
                    // in the catch and shows the generic failure toast.
                    JSONObject data = obj.getJSONObject("data");
                    if (obj.getInt("code") == 200) {
                        // This is kept in a field because Alipay's result reaches mHandler later,
                        // and the handler saves the payment under this id.
                        mOrderId = data.getString("id");
                        MPay pay = new MPay();
                        pay.setHandler(mHandler);
                        pay.payByAlipay(data.getString("title"), data.getString("desc"), data.getString("total"),
                                mOrderId, ORDER_TYPE_COINS);
                        return;
                    }
                    // On any code other than 200 the server's desc text is shown, and the screen
                    // stays open for another try.
                    Toast.makeText(PaymentMainActivity.this, data.getString("desc"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(PaymentMainActivity.this, R.string.payment_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(post);
    }
}
