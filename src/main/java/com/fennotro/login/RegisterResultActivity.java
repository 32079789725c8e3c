/*
 * Shows a newly registered id and password, passed in the fennotro_id and passwd extras. The enter
 * button returns RESULT_OK with the id under the same fennotro_id key, then finishes. If an extra
 * is missing, its text view is left blank.
 */
package com.fennotro.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennotro.R;

public class RegisterResultActivity extends Activity {
	TextView mFennotroIdTV;
	TextView mPasswordTV;
	Button mEnterFennotroBtn;
	/**
	 * Kept as a field because the click listener reads it after onCreate has returned.
	 */
	String mFennotroId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register_result);
		Intent it = getIntent();
		mFennotroId = it.getStringExtra("fennotro_id");
		String passwd = it.getStringExtra("passwd");

		mFennotroIdTV = (TextView) findViewById(R.id.result_fennotro_id);
		mPasswordTV = (TextView) findViewById(R.id.result_password);
		mEnterFennotroBtn = (Button) findViewById(R.id.enter_fennotro);

		mFennotroIdTV.setText(mFennotroId);
		mPasswordTV.setText(passwd);

		mEnterFennotroBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("fennotro_id", mFennotroId);
				setResult(RESULT_OK, it);
				finish();
			}
		});

	}

}
