/*
 * Entry screen offering login, registration, help and skip. onButtonClick dispatches on the
 * clicked view's id. Login and registration are launched for a result. When either returns
 * RESULT_OK, this activity passes back to its own caller the account email, uid and vip values
 * held in static fields of AccountLoginActivity, then finishes.
 */
package com.fennotro.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennotro.R;

public class MWelcomeActivity extends Activity {

	/**
	 * Request codes that tell the two child activities apart in onActivityResult; both lead to the
	 * same handling.
	 */
	public static final int REQUEST_ACCOUNT_CREATE = 0x00010000;
	public static final int REQUEST_ACCOUNT_LOGIN = 0x00010001;

	private TextView mDescriptionTv;

	private Button mHelpBtn, mLoginBtn, mRegisterBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_homepage);

		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mRegisterBtn = (Button) findViewById(R.id.regist_btn);
		mRegisterBtn = (Button) findViewById(R.id.help_btn);
		mDescriptionTv = (TextView) findViewById(R.id.account_explain);

		// Lets links inside the description text respond to taps.
		mDescriptionTv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void onButtonClick(View v) {
		Intent it = new Intent();
		// Ids that match no case are ignored.
		switch (v.getId()) {
		case R.id.login_btn:
			it.setClass(this, AccountLoginActivity.class);
			startActivityForResult(it, REQUEST_ACCOUNT_LOGIN);
			break;
		case R.id.regist_btn:
			it.setClass(this, AccountCreateActivity.class);
			startActivityForResult(it, REQUEST_ACCOUNT_CREATE);
			break;
		// Skipping finishes without calling setResult, so the caller receives the default
		// cancelled result.
		case R.id.skip_btn:
			finish();
			break;
		case R.id.help_btn:
			it.setClass(this, AccountHelpActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_CREATE:
		case REQUEST_ACCOUNT_LOGIN:
			// Any other result code, such as a cancelled login, leaves this screen open.
			if (resultCode == RESULT_OK) {
				Intent it = new Intent();
				it.putExtra("fennotro_account", AccountLoginActivity.sEmailAddress);
				it.putExtra("fennotro_uid", AccountLoginActivity.sUid);
				it.putExtra("vip", AccountLoginActivity.sVip);
				setResult(RESULT_OK, it);
				finish();
			}
			break;
		default:
			break;
		}
	}

}
