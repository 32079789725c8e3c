/*
 * Resets a password through a phone number and an SMS code, using two server calls. The send
 * button checks the number and issues a GET for a code, with the current time in milliseconds as
 * an extra query value. The confirm button posts the number, the entered code, the new password
 * and the device language as a UTF-8 form. Both replies are parsed as JSON with an integer
 * "status" and a string "msg", where 200 means success. mHasChanged is set only by a successful
 * reset and then makes the confirm button close the activity; the shared progress dialog from
 * onCreateView brackets each request.
 */
package com.fennotro.login;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class FindByMessageFragment extends Fragment {
	TextView mPromptTV;
	EditText mPhoneET;
	EditText mVerifyCodeEt;
	EditText mNewPasswdEt;
	Button mSendVerifyBtn;
	Button mConfirmBtn;
	MProgressDialog mProgressDialog = null;
	/**
	 * Holds whichever request was started last. A new click replaces this reference without
	 * touching a task already running.
	 */
	FetchJsonTask mRequestTask = null;
	boolean mHasChanged = false;

	/**
	 * The first slot takes the Uri.encode'd number, so "+1 555" becomes "%2B1%20555". The second
	 * slot takes a millisecond timestamp.
	 */
	final String REQUEST_VERIFY_URL = "https://i.service.example/sendsmscode.json?mobile=%s&_dc=%s&type=1";
	final String CHANGE_PASSWD_BY_MESSAGE_URL = "https://i.service.example/mobileresetpassword.json";

	/**
	 * Create a new instance of FindByMessageFragment, providing "label" as an
	 * argument.
	 */
	public static FindByMessageFragment newInstance(String label) {
		FindByMessageFragment f = new FindByMessageFragment();

		// Supply label input as an argument.
		Bundle args = new Bundle();
		args.putCharSequence("label", label);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_find_by_message, null);
		mPromptTV = (TextView) view.findViewById(R.id.by_message_prompt);
		mPhoneET = (EditText) view.findViewById(R.id.input_phone_et);
		mVerifyCodeEt = (EditText) view.findViewById(R.id.input_verify_code_et);
		mNewPasswdEt = (EditText) view.findViewById(R.id.input_password_et);
		mSendVerifyBtn = (Button) view.findViewById(R.id.send_verify_btn);
		mSendVerifyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestVerifyCode();
			}
		});
		mConfirmBtn = (Button) view.findViewById(R.id.confirm_find_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mHasChanged) {
					getActivity().finish();
				} else {
					findPasswordByMessage();
				}
			}
		});

		mProgressDialog = new MProgressDialog(getActivity());
		return view;
	}

	void requestVerifyCode() {
		// Patterns.PHONE accepts digits with optional separators and a leading plus. "555-0100"
		// passes; text with letters fails.
		if (!Patterns.PHONE.matcher(mPhoneET.getText().toString()).matches()) {
			Toast.makeText(getActivity(), R.string.input_email_first, Toast.LENGTH_LONG).show();
			return;
		}
		HttpGet get = new HttpGet(String.format(REQUEST_VERIFY_URL, Uri.encode(mPhoneET
				.getText().toString()), System.currentTimeMillis()));
		mProgressDialog.show();
		mRequestTask = new FetchJsonTask() {

			@Override
			protected void onPostExecute(String result) {
				mProgressDialog.dismiss();
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					String msg = json.getString("msg");
					// For a non-200 status, the server's msg is appended to the failure text. A
					// reply that is not JSON, or that lacks either key, lands in the catch below
					// and shows the plain failure text.
					if (status != 200) {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.request_verify_failed)
										+ ". " + msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(),
								R.string.request_verify_successed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.request_verify_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		mRequestTask.execute(get);

	}

	void findPasswordByMessage() {
		if (!Patterns.PHONE.matcher(mPhoneET.getText().toString()).matches()) {
			Toast.makeText(getActivity(), R.string.input_email_first, Toast.LENGTH_LONG).show();
			return;
		}

		// Only the code must be non-empty. The new password is sent as typed, with no check here.
		if (TextUtils.isEmpty(mVerifyCodeEt.getText().toString())) {
			Toast.makeText(getActivity(), R.string.input_verify_code_hint, Toast.LENGTH_LONG)
					.show();
			return;
		}

		HttpPost httpPost = new HttpPost(CHANGE_PASSWD_BY_MESSAGE_URL);
		// The initial capacity is only a hint; the list grows to hold the four fields added below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);
		nameValuePairs.add(new BasicNameValuePair("mobile", mPhoneET.getText()
				.toString()));
		nameValuePairs.add(new BasicNameValuePair("code", mVerifyCodeEt
				.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("password", mNewPasswdEt
				.getText().toString()));
		String lang = getResources().getConfiguration().locale.getLanguage();
		nameValuePairs.add(new BasicNameValuePair("lang", lang));

		UrlEncodedFormEntity ent = null;
		try {
			ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Illgal charactor!", Toast.LENGTH_SHORT).show();
			return;
		}

		mProgressDialog.show();
		httpPost.setEntity(ent);
		mRequestTask = new FetchJsonTask() {

			@Override
			protected void onPostExecute(String result) {
				mProgressDialog.dismiss();
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					String msg = json.getString("msg");
					// On success the prompt shows the success text and the flag flips, so the next
					// confirm click closes the activity.
					if (status == 200) {
						mHasChanged = true;
						mPromptTV.setVisibility(View.VISIBLE);
						mPromptTV.setText(R.string.change_passwd_successed);
					} else {
						mPromptTV.setVisibility(View.VISIBLE);
						mPromptTV.setText(getActivity().getString(
								R.string.change_passwd_failed)
								+ " " + msg);
					}
				} catch (Exception e) {
					// This also catches a 200 reply that lacks msg, because msg is read before
					// status is tested.
					e.printStackTrace();
					mPromptTV.setVisibility(View.VISIBLE);
					mPromptTV.setText(R.string.change_passwd_failed);
				}
			}
		};
		mRequestTask.execute(httpPost);
	}
}
