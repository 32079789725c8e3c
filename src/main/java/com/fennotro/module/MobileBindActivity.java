/*
 * A screen for binding a phone number to the logged-in account, driven by a chain of requests
 * whose callbacks share one listener. remark records which request is in flight, so
 * onRequestFinished and onErrorResponse know what the reply means. "Get code" first looks the
 * number up; a success means the number is taken, and an error leads to sending the code. "OK"
 * checks the code, a successful check triggers submit, and a successful submit closes the screen.
 * sendVerify, checkInput and submit are hooks that a subclass replaces.
 */
package com.fennotro.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.withdraw.MWithDrawEditActivity;

/**
 * Binds a phone number to the account: a number no account uses gets an SMS code (type 1); the
 * checked code binds it.
 */
public class MobileBindActivity extends Activity implements View.OnClickListener, FennotroRequest.RequestFinishListener {
    /** The request the callbacks answer: 1 number lookup, 2 code sent, 3 code check, 4 bind or set. */
    protected int remark = 0;
    /**
     * Sent with both the code request and the code check, so the two must agree; a subclass
     * changes it in onCreate.
     */
    protected int mSmsType = 1;
    /**
     * A number from 0 to 999, fixed for the activity's life and sent unchanged with every lookup,
     * code request and check.
     */
    protected final String mDc = String.valueOf((int) (Math.random() * 1000));
    protected EditText mMobile;
    protected EditText mCode;
    protected EditText mPassword;
    protected EditText mPasswordAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);
        mMobile = (EditText) findViewById(R.id.mobile_num);
        mCode = (EditText) findViewById(R.id.verify_code);
        mPassword = (EditText) findViewById(R.id.pay_password);
        mPasswordAgain = (EditText) findViewById(R.id.pay_password_again);
        findViewById(R.id.get_verify).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String mobile = mMobile.getText().toString();
        // Both buttons require a valid number first; an invalid one shows a toast and sends
        // nothing.
        if (!MWithDrawEditActivity.isMobileNO(mobile)) {
            Toast.makeText(this, R.string.mobile_num_err, Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.get_verify) {
            sendVerify(mobile);
        } else if (checkInput()) {
            // Set before the request so that its callback is read as the code check.
            remark = 3;
            FennotroRequest.requestMobileVerify(mobile, mCode.getText().toString(), mDc, mSmsType, this);
        }
    }

    protected void sendVerify(String mobile) {
        remark = 1;
        FennotroRequest.requestIsMobileExsts(mobile, mDc, this);
    }

    /**
     * Extra checks before the code check; here none, so OK always proceeds.
     */
    protected boolean checkInput() {
        return true;
    }

    protected void submit(String mobile, String code) {
        // Uses the static user id and token from AccountLoginActivity, so a login must have set
        // them.
        FennotroRequest.requestBindMobile(AccountLoginActivity.sUid, AccountLoginActivity.sToken, mobile, code, this);
    }

    @Override
    public void onRequestFinished() {
        if (remark == 1) {
            // The lookup succeeded, which means the number is already in use, so no code is sent.
            Toast.makeText(this, R.string.mobile_verify_err_isexsts, Toast.LENGTH_LONG).show();
        } else if (remark == 3) {
            // A passed code check moves on to the final request, and its own callback then sees 4.
            remark = 4;
            submit(mMobile.getText().toString(), mCode.getText().toString());
        } else if (remark == 4) {
            finish();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only an error on the lookup leads on. Errors in later steps change nothing and show
        // nothing.
        if (remark == 1) {
            // Set to 2, which no callback branch handles, so the outcome of sending the code is
            // ignored.
            remark = 2;
            FennotroRequest.requestSendVerify(mMobile.getText().toString(), mDc, mSmsType, this);
        }
    }
}
