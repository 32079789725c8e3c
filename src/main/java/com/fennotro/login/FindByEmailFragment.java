/*
 * Sends a password-reset request for an email address and swaps the form for a confirmation prompt
 * once the server accepts it. The confirm button does two jobs, chosen by mHasSent: before a
 * successful send it checks the address and posts it, with the device language, as a UTF-8 form;
 * after that, it closes the host activity. The progress dialog is created in onCreateView, shown
 * before each request and dismissed in the result callback, so onCreateView must run before
 * findPasswordByEmail.
 */
package com.fennotro.login;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotro.R;
import com.fennotro.util.FetchJsonTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class FindByEmailFragment extends Fragment {
	EditText mEmailET;
	TextView mSendPromptTV;
	Button mConfirmBtn;
	MProgressDialog mProgressDialog = null;
	FetchJsonTask mRequestTask = null;
	/**
	 * Set to true only by a successful reply, and never reset. It is what turns the confirm button
	 * into a close button.
	 */
	boolean mHasSent = false;

	/**
	 * Create a new instance of FindByEmailFragment, providing "label" as an
	 * argument.
	 */
	public static FindByEmailFragment newInstance(String label) {
		FindByEmailFragment f = new FindByEmailFragment();

		// Supply label input as an argument.
		Bundle args = new Bundle();
		args.putCharSequence("label", label);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_find_by_email, null);
		mEmailET = (EditText) view.findViewById(R.id.input_email_et);
		mSendPromptTV = (TextView) view.findViewById(R.id.by_email_prompt);
		mConfirmBtn = (Button) view.findViewById(R.id.confirm_find_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mHasSent) {
					findPasswordByEmail();
				} else {
					getActivity().finish();
				}
			}
		});

		mProgressDialog = new MProgressDialog(getActivity());
		return view;
	}

	void findPasswordByEmail() {
		// Input that does not match the platform email pattern gets a toast, and no request is
		// made. For example, "name@" is refused here.
		if (!Patterns.EMAIL_ADDRESS.matcher(mEmailET.getText().toString())
				.matches()) {
			Toast.makeText(getActivity(), R.string.input_email_first, Toast.LENGTH_LONG).show();
			return;
		}
		HttpPost httpPost = new HttpPost("http://i.service.example/users/forgot.json");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);
		nameValuePairs.add(new BasicNameValuePair("email", mEmailET.getText()
				.toString()));
		// Language code of the current locale, sent as the lang field. For an English locale this
		// is "en".
		String lang = getResources().getConfiguration().locale.getLanguage();
		nameValuePairs.add(new BasicNameValuePair("lang", lang));

		UrlEncodedFormEntity ent = null;
		// UTF-8 is a charset every Java runtime must support, so this catch should not fire. If it
		// does, the request is dropped before the dialog is shown.
		try {
			ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Illgal charactor!", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is shown only after the entity is built, so the early returns above never
		// leave it on screen.
		mProgressDialog.show();
		httpPost.setEntity(ent);
		mRequestTask = new FetchJsonTask() {

			@Override
			protected void onPostExecute(String result) {
				mProgressDialog.dismiss();
				// Only the exact reply "error\n", trailing newline included, counts as an unknown
				// address. Any other text, including an empty reply, is taken as success.
				if (result.equals("error\n")) {
					Toast.makeText(getActivity(), R.string.email_not_exist, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The address field is hidden and the prompt revealed. Because mHasSent stays
					// true, the next confirm click finishes the activity.
					mHasSent = true;
					mEmailET.setVisibility(View.GONE);
					mSendPromptTV.setVisibility(View.VISIBLE);
				}
			}
		};
		mRequestTask.execute(httpPost);
	}
}
