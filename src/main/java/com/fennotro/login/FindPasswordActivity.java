/*
 * Hosts one of the two password-recovery fragments, chosen by the find_method extra. Only the
 * exact value by_email picks the email flow; any other value, or no extra at all, picks the SMS
 * flow. The fragment is placed directly in the window's content view.
 */
package com.fennotro.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class FindPasswordActivity extends Activity {
	boolean mIsByEmail = true;
	static final String EXTRA_FIND_METHOD = "find_method";
	static final String METHOD_BY_EMAIL = "by_email";
	static final String METHOD_BY_MESSAGE = "by_message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsByEmail = METHOD_BY_EMAIL.equals(getIntent().getStringExtra(
				EXTRA_FIND_METHOD));
		// After recreation the fragment manager restores the earlier fragment, so adding one only
		// on a fresh start avoids a second copy.
		if (savedInstanceState == null) {
			// Do first time initialization -- add initial fragment.
			if (mIsByEmail) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				Fragment newFragment = FindByEmailFragment.newInstance("email");
				ft.add(android.R.id.content, newFragment);
				ft.commit();
			} else {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				Fragment newFragment = FindByMessageFragment
						.newInstance("message");
				ft.add(android.R.id.content, newFragment);
				ft.commit();
			}
		}
	}
}
