/*
 * Reuses the bind screen's request chain to set a six-digit pay password. The screen shows the
 * password fields, sends the SMS code of type 2 without the number lookup, checks that the two
 * entries match, and submits the MD5 of the password with the checked code.
 */
package com.fennotro.module;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.paylibrary.util.MD5Util;

/**
 * Sets the pay password: an SMS code (type 2) to the account's phone, then six digits twice.
 */
public class MobileSetPayPasswordActivity extends MobileBindActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, before any click can occur, so both the code request and the
        // check send type 2.
        mSmsType = 2;
        findViewById(R.id.password_group).setVisibility(View.VISIBLE);
    }

    @Override
    protected void sendVerify(String mobile) {
        // remark 2 makes both callbacks of the code request do nothing, as no branch handles 2.
        remark = 2;
        FennotroRequest.requestSendVerify(mobile, mDc, mSmsType, this);
    }

    @Override
    protected boolean checkInput() {
        String password = mPassword.getText().toString();
        // The entry must be exactly six digits and equal to the repeat. For example, "123456"
        // twice passes, while "12345", "12a456" or a differing repeat fail.
        if (!password.matches("\\d{6}") || !password.equals(mPasswordAgain.getText().toString())) {
            Toast.makeText(this, R.string.pay_password_err, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    protected void submit(String mobile, String code) {
        // Only the MD5 digest of the password goes into the request, not the typed text.
        FennotroRequest.requestSetPayPassword(AccountLoginActivity.sUid, AccountLoginActivity.sToken, mobile, code,
                MD5Util.MD5(mPassword.getText().toString()), this);
    }
}
