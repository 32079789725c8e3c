/*
 * Shows the account help screen from the account_help layout, with no behaviour beyond that.
 */
package com.fennotro.login;

import android.app.Activity;
import android.os.Bundle;

import com.fennotro.R;

public class AccountHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_help);
    }
}
