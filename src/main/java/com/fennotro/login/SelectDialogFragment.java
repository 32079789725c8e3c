/*
 * Dialog that asks how to recover a password and starts FindPasswordActivity with the matching
 * find_method extra. Both buttons go through the one onClick, which switches on the view id, and
 * the dialog dismisses itself after starting the activity.
 */
package com.fennotro.login;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennotro.R;

public class SelectDialogFragment extends DialogFragment implements
		View.OnClickListener {
	Button mByEmailBtn;
	Button mByMessageBtn;

	static SelectDialogFragment newInstance() {
		SelectDialogFragment f = new SelectDialogFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_find_password, container,
				false);
		// Sets the title of the dialog window. This relies on the fragment being shown as a
		// dialog, since otherwise getDialog() has no dialog to return.
		getDialog().setTitle(R.string.choose_find_password_method);
		mByEmailBtn = (Button) view.findViewById(R.id.by_email_btn);
		mByMessageBtn = (Button) view.findViewById(R.id.by_message_btn);
		mByEmailBtn.setOnClickListener(this);
		mByMessageBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// One Intent serves both buttons; only the extra value differs.
		Intent it = new Intent();
		it.setClass(getActivity(), FindPasswordActivity.class);
		switch (v.getId()) {
		case R.id.by_email_btn:
			it.putExtra(FindPasswordActivity.EXTRA_FIND_METHOD,
					FindPasswordActivity.METHOD_BY_EMAIL);
			// Started through the host activity, so dismiss() afterwards removes only this dialog
			// and leaves the host open.
			getActivity().startActivity(it);
			dismiss();
			break;
		case R.id.by_message_btn:
			it.putExtra(FindPasswordActivity.EXTRA_FIND_METHOD,
					FindPasswordActivity.METHOD_BY_MESSAGE);
			getActivity().startActivity(it);
			dismiss();
			break;
		}
	}

}
