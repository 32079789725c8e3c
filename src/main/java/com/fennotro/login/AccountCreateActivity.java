/*
 * Registration screen: it checks the password length, posts a form to the account server, and on
 * success hands the new account id to RegisterResultActivity. The loading dialog shares its id
 * with AccountLoginActivity and is created through onCreateDialog; its cancel listener stops
 * whichever request task is in flight. When RegisterResultActivity returns, this activity forwards
 * that result and data to its own caller and closes, which is how AccountLoginActivity receives
 * the new id. loginBackground builds a login request like AccountLoginActivity's and writes the
 * typed nickname into that class's static email and user-name fields.
 */
package com.fennotro.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotro.R;
import com.fennotro.util.FetchJsonTask;
import com.fennotro.util.MNetworkUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.torvorix.crypto.MD5Code;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreateActivity extends Activity {

    /**
     * Request code for the RegisterResultActivity launch; onActivityResult keys on it to pass the
     * outcome back up.
     */
    public static final int REQUEST_SHOW_REGISTER = 0x10002;

    private static final String FENNOTRO_REGISTER_URL = "https://i.portal.example/simpleregist.json";
    private static final String FENNOTRO_BIND_URL = "https://i.portal.example/users/bind.json";

    private EditText mNicknameET;
    private EditText mPasswordET;
    private RadioGroup mGenderRG;

    private CheckBox mShowPasswordCB;
    private TextView mReturnBtn;
    private Button mRegisterBtn;

    /**
     * Created lazily in onCreateDialog and reused on later showDialog calls.
     */
    private MProgressDialog mProgressDialog = null;
    /**
     * Holds the running request so the dialog's cancel listener can stop it; it is set when a
     * request starts and cleared on cancel.
     */
    private FetchJsonTask mRegisterTask = null;

    private FetchJsonTask mLoginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_register);

        mNicknameET = (EditText)findViewById(R.id.register_nickname);

        mPasswordET = (EditText)findViewById(R.id.register_password);

        mReturnBtn = (TextView)findViewById(R.id.register_return);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting a result, so the caller receives RESULT_CANCELED with no
                // data.
                finish();
            }
        });

        mRegisterBtn = (Button)findViewById(R.id.register_register);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        mGenderRG = (RadioGroup)findViewById(R.id.gender_rg);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AccountLoginActivity.LOADING_DIALOG_ID:
                if (mProgressDialog == null) {
                    mProgressDialog = new MProgressDialog(this);
                }
                // Cancelling the dialog, for example with the back key, stops whichever of the two
                // tasks exists and clears its field so a later cancel does not touch it again.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mRegisterTask != null) {
                            mRegisterTask.cancelDownload();
                            mRegisterTask = null;
                        }

                        if (mLoginTask != null) {
                            mLoginTask.cancelDownload();
                            mLoginTask = null;
                        }
                    }
                });

                dialog = mProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs only when the password passes checkInput and MNetworkUtil reports a network. The form
     * carries the nickname, the MD5 of the password rather than the password itself, the MD5 of
     * the Wi-Fi MAC as openid, the device model, the UI language (also sent as Accept-Language)
     * and a gender code.
     */
    private void createAccount() {
        if (checkInput() && MNetworkUtil.checkNetwork(this)) {
            // Gender code: boy gives 0, girl gives 1, and 2 stays when no button or any other id
            // is checked.
            String genderStr = "2";
            switch (mGenderRG.getCheckedRadioButtonId()) {
                case R.id.gender_boy:
                    genderStr = "0";
                    break;
                case R.id.gender_girl:
                    genderStr = "1";
                    break;
            }
            HttpPost post = new HttpPost(FENNOTRO_REGISTER_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("nikename", mNicknameET.getText().toString()));
            String passwordStr = MD5Code.MD5(mPasswordET.getText().toString().getBytes());
            nameValuePairs.add(new BasicNameValuePair("password", passwordStr));
            nameValuePairs.add(new BasicNameValuePair("seccodeverify", "v3"));
            String language = getResources().getConfiguration().locale.getLanguage();
            nameValuePairs.add(new BasicNameValuePair("lang", language));
            nameValuePairs.add(new BasicNameValuePair("openid", MD5Code.MD5(MNetworkUtil.getWifiMac(this).getBytes())));
            nameValuePairs.add(new BasicNameValuePair("name", android.os.Build.MODEL));
            nameValuePairs.add(new BasicNameValuePair("sex", genderStr));
            post.setHeader("Accept-Language", language);
            UrlEncodedFormEntity entity;
            try {
                // UTF-8 keeps non-ASCII nicknames intact; if encoding fails the method returns
                // before the dialog is shown.
                entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_LONG).show();
                return;
            }
            post.setEntity(entity);
            showDialog(AccountLoginActivity.LOADING_DIALOG_ID);

            // The callback dismisses the dialog first on every path. A code of "1" counts as
            // success; any other code shows the server's msg, and an empty body, unparsable JSON
            // or a missing code field shows the generic failure.
            mRegisterTask = new FetchJsonTask() {
                @Override
                protected void onPostExecute(String result) {
                    dismissDialog(AccountLoginActivity.LOADING_DIALOG_ID);

                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(AccountCreateActivity.this, R.string.create_fennotro_failed, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String retCode = obj.getString("code");
                            String fennotroId = obj.optString("uid");
                            if (retCode.equals("1")) {
                                Intent it = new Intent();
                                it.putExtra("fennotro_id", fennotroId);
                                // The plain-text password typed here is passed on, not the hash
                                // that was sent to the server.
                                it.putExtra("passwd", mPasswordET.getText().toString());
                                it.setClass(AccountCreateActivity.this, RegisterResultActivity.class);
                                // Launched for a result so that onActivityResult can relay it up
                                // to this activity's caller.
                                startActivityForResult(it, REQUEST_SHOW_REGISTER);
                            } else {
                                Toast.makeText(AccountCreateActivity.this, getString(R.string.create_fennotro_failed) + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(AccountCreateActivity.this, R.string.create_fennotro_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
            mRegisterTask.execute(post);
        }
    }

    /**
     * Accepts passwords of 6 to 18 characters inclusive; 5 or 19 characters show the invalid toast
     * and block the request. The nickname is not checked.
     */
    private boolean checkInput() {
        boolean rs = true;
        String password = mPasswordET.getText().toString();
        if (password.length() < 6 || password.length() > 18) {
            Toast.makeText(this, R.string.password_invalid, Toast.LENGTH_LONG).show();
            rs = false;
        }

        return rs;
    }

    /**
     * Shows the shared loading dialog, then posts the login form: the nickname as email, the
     * hashed password, the hashed Wi-Fi MAC, a fixed fennotro value of 2 and the language. Unlike
     * createAccount it uses UrlEncodedFormEntity's default charset.
     */
    public void loginBackground(){
        showDialog(AccountLoginActivity.LOADING_DIALOG_ID);
        // Writes into AccountLoginActivity's static session fields, so the nickname becomes the
        // stored account name before any response arrives.
        AccountLoginActivity.sEmailAddress = mNicknameET.getText().toString();
        AccountLoginActivity.sUserName = AccountLoginActivity.sEmailAddress;
        HttpPost post = new HttpPost(AccountLoginActivity.FENNOTRO_LOGIN_URL);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        String passwordStr = MD5Code.MD5(mPasswordET.getText().toString().getBytes());
        nameValuePairs.add(new BasicNameValuePair("email", AccountLoginActivity.sEmailAddress));
        nameValuePairs.add(new BasicNameValuePair("password", passwordStr));
        nameValuePairs.add(new BasicNameValuePair("openid", MD5Code.MD5(MNetworkUtil.getWifiMac(this).getBytes())));
        nameValuePairs.add(new BasicNameValuePair("fennotro", "2"));
        String language = getResources().getConfiguration().locale.getLanguage();
        nameValuePairs.add(new BasicNameValuePair("lang", language));
        post.setHeader("Accept-Language", language);
        UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_LONG).show();
            return;
        }
        post.setEntity(entity);

        mLoginTask = new FetchJsonTask() {
            @Override
            protected void onPostExecute(String result) {
            }
        };
        // The task is kept in mLoginTask so the dialog's cancel listener can stop it.
        mLoginTask.execute(post);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the registration-result request is relayed: its result code and data, such as
        // fennotro_id, go to whoever started this activity, then this screen closes.
        if (requestCode == REQUEST_SHOW_REGISTER) {
            setResult(resultCode, data);
            finish();
        }
    }
}
