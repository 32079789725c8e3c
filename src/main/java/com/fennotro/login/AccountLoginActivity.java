/*
 * Login screen and holder of the logged-in session: the public static fields keep the account's
 * id, token, role and flags for other classes to read, and AccountCreateActivity also writes the
 * email and user-name ones. login posts the typed id and hashed password with FetchJsonTask, and
 * handleLoginResult parses the reply, fills the static fields, saves them to the "fennotro" shared
 * preferences, signs in to the chat service and finishes with RESULT_OK. Two clickable spans open
 * password recovery and registration; a registration that returns data pre-fills the id field. The
 * loading dialog id is shared with AccountCreateActivity.
 */
package com.fennotro.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.fennotro.R;
import com.fennotro.module.FennotroRequest;
import com.fennotro.util.FetchJsonTask;
import com.fennotro.util.MNetworkUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.torvorix.crypto.MD5Code;
import org.json.JSONObject;

public class AccountLoginActivity extends Activity {

    /**
     * Also used by AccountCreateActivity.loginBackground.
     */
    public static final String FENNOTRO_LOGIN_URL = "https://i.portal.example/users/login.json";
    public static final String FENNOTRO_BIND_URL = "https://i.portal.example/users/bind.json";
    public static final String FENNOTRO_FORGOT_PASSWORD_URL = "http://i.portal.example/users/forgot.json";

    public static final int REQUEST_REGISTER = 0x1003;
    /**
     * Dialog id passed to showDialog and dismissDialog here and in AccountCreateActivity;
     * onCreateDialog builds the progress dialog for it.
     */
    public static final int LOADING_DIALOG_ID = 0x1000;

    /**
     * Session fields are static so they outlive this activity. handleLoginResult sets them only on
     * a code "1" reply, except sEmailAddress and sUserName, which login sets as soon as a request
     * starts.
     */
    public static String sEmailAddress;
    public static String sUserName;
    public static String sNickName;
    public static String sMobile;

    public static boolean sVip;
    public static int sRole;
    public static String sToken;
    public static String sUcUid;
    public static String sUid;
    public static boolean sIsRealVip = false;

    private EditText mFennotroIdET;
    private EditText mPasswordET;

    private TextView mFindPasswdTV;
    private TextView mRegisterTV;
    private TextView mSkipTV;
    private Button mLoginBtn;
    private CheckBox mShowPasswordCB;
    private ImageView mShadowIV;

    /**
     * Package-private. onCreateDialog creates the dialog once and reuses it, and the task is held
     * so the dismiss listener can stop it.
     */
    MProgressDialog mProgressDialog = null;
    FetchJsonTask mLoginTask = null;

    /**
     * Span over the whole forgot-password text; tapping it calls findPassword.
     */
    private ClickableSpan mClickableSpan = new ClickableSpan()  {
        @Override
        public void onClick(View view) {
            findPassword();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.rgb(244,126,95));
            ds.setUnderlineText(true);
        }
    };

    /**
     * Opens AccountCreateActivity under REQUEST_REGISTER; onActivityResult reads the result that
     * activity relays back.
     */
    private ClickableSpan mRegisterClickableSpan = new ClickableSpan()  {
        @Override
        public void onClick(View view) {
            Intent it = new Intent();
            it.setClass(AccountLoginActivity.this, AccountCreateActivity.class);
            startActivityForResult(it, REQUEST_REGISTER);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.rgb(244,126,95));
            ds.setUnderlineText(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login);

        mFennotroIdET = (EditText)findViewById(R.id.login_mofingid);

        mPasswordET = (EditText)findViewById(R.id.login_password);

        mFindPasswdTV = (TextView)findViewById(R.id.forgot_password);
        SpannableString ss = new SpannableString(getString(R.string.forgot_passwd));
        // SPAN_EXCLUSIVE_EXCLUSIVE over 0 to length makes the whole string a single link.
        ss.setSpan(mClickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFindPasswdTV.setText(ss);
        mFindPasswdTV.setMovementMethod(LinkMovementMethod.getInstance());	 // 点击生效，不然无法跳转
        mFindPasswdTV.setBackgroundResource(R.drawable.account_link_bg);

        mRegisterTV = (TextView)findViewById(R.id.free_register);
        SpannableString registerSs = new SpannableString(getString(R.string.free_register));
        registerSs.setSpan(mRegisterClickableSpan, 0, registerSs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mRegisterTV.setText(registerSs);
        mRegisterTV.setMovementMethod(LinkMovementMethod.getInstance());
        mRegisterTV.setBackgroundResource(R.drawable.account_link_bg);

        mSkipTV = (TextView)findViewById(R.id.login_skip);
        mSkipTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping reports RESULT_CANCELED so the caller can tell it apart from a
                // completed login.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mLoginBtn = (Button)findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying data, whatever its result code, pre-fills the id field with
        // fennotro_id and clears the password, so the password must be typed again.
        if (requestCode == REQUEST_REGISTER && data != null) {
            String fennotroId = data.getStringExtra("fennotro_id");
            mFennotroIdET.setText(fennotroId);
            mPasswordET.setText("");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case LOADING_DIALOG_ID:
                if (mProgressDialog == null) {
                    mProgressDialog = new MProgressDialog(this);
                }
                // A dismiss listener runs on every dismissal, including the dismissDialog calls in
                // handleLoginResult, so cancelDownload is also called on a task that has just
                // delivered its result, and mLoginTask is cleared each time.
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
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
     * Does nothing without a network. The dialog is shown and sEmailAddress and sUserName are set
     * before the request is built. The form holds the typed id as email, the MD5 of the password,
     * the MD5 of the Wi-Fi MAC as openid, fennotro 2, the language, the device model and "Android"
     * followed by the release version.
     */
    public void login() {
        if (MNetworkUtil.checkNetwork(this)) {
            showDialog(LOADING_DIALOG_ID);
            sEmailAddress = mFennotroIdET.getText().toString();
            sUserName = sEmailAddress;
            HttpPost post = new HttpPost(FENNOTRO_LOGIN_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("email", sEmailAddress));
            String passwordStr = MD5Code.MD5(mPasswordET.getText().toString().getBytes());
            nameValuePairs.add(new BasicNameValuePair("password", passwordStr));
            nameValuePairs.add(new BasicNameValuePair("openid", MD5Code.MD5(MNetworkUtil.getWifiMac(this).getBytes())));
            nameValuePairs.add(new BasicNameValuePair("fennotro", "2"));
            String language = getResources().getConfiguration().locale.getLanguage();
            nameValuePairs.add(new BasicNameValuePair("lang", language));
            nameValuePairs.add(new BasicNameValuePair("name", android.os.Build.MODEL));
            nameValuePairs.add(new BasicNameValuePair("sys", "Android" + android.os.Build.VERSION.RELEASE));
            post.setHeader("Accept-Language", language);
            UrlEncodedFormEntity entity;
            try {
                entity = new UrlEncodedFormEntity(nameValuePairs);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_SHORT).show();
                return;
            }
            post.setEntity(entity);

            mLoginTask = new FetchJsonTask() {
                @Override
                protected void onPostExecute(String result) {
                    // The response string, possibly empty, goes straight to handleLoginResult with
                    // this activity.
                    handleLoginResult(AccountLoginActivity.this, result);
                }
            };
            mLoginTask.execute(post);
        }
    }

    /**
     * Takes the activity to dismiss the dialog on, toast on and finish, so it can run on behalf of
     * another screen; the shake branch still uses this instance's password field. Each branch,
     * including the exception one, dismisses LOADING_DIALOG_ID.
     */
    public void handleLoginResult(Activity activity, String result) {
        if (TextUtils.isEmpty(result)) {
            activity.dismissDialog(LOADING_DIALOG_ID);
            Toast.makeText(activity, activity.getString(R.string.fennotro_login_failed), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                String retCode = obj.getString("code");
                // Code "1" is success. Each field is read with a throwing getter, so a reply
                // missing any of them, for example "mobile", drops into the catch as a plain
                // failure, possibly after some static fields are already assigned.
                if (retCode.equals("1")) {
                    sUcUid = obj.getString("uc_uid");
                    sUid = obj.getString("uid");
                    sVip = obj.getBoolean("vip");
                    sRole = obj.getInt("role");
                    sToken = obj.getString("token");
                    sNickName= obj.getString("zhName");
                    sMobile = obj.getString("mobile");
                    sIsRealVip = obj.getBoolean("is_real");
                    FennotroRequest.ispaypassword = obj.getBoolean("ispaypassword");
                    // commit writes the preferences synchronously, under keys such as fennotro_uid
                    // and token, before the chat login starts.
                    SharedPreferences pref = activity.getSharedPreferences("fennotro", Context.MODE_PRIVATE);
                    pref.edit().putString("fennotro_uid", sUid)
                            .putString("fennotro_account", sEmailAddress)
                            .putInt("fennotro_role", sRole)
                            .putString("token", sToken)
                            .putString("zhName", sNickName)
                            .putString("mobile", sMobile)
                            .putBoolean("vip", sVip)
                            .putBoolean("is_real", sIsRealVip)
                            .putBoolean("ispaypassword", FennotroRequest.ispaypassword).commit();
                    // Chat sign-in uses the uid and the MD5 of the token. It is asynchronous, so
                    // the dialog dismissal and finish below do not wait for it.
                    EMChatManager.getInstance().login(sUid, MD5Code.MD5(sToken.getBytes()), new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            Log.i("Chat","login succeed!");
                        }

                        @Override
                        public void onProgress(int progress, String status) { }

                        @Override
                        public void onError(int code, String message) {
                            Log.i("Chat", "login faild! Error is:" + message);
                            // A failed chat login is retried once with the same credentials; the
                            // outcome of the retry is ignored.
                            EMChatManager.getInstance().login(sUid, MD5Code.MD5(sToken.getBytes()), new EMCallBack() {//回调
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onProgress(int progress, String status) { }

                                @Override
                                public void onError(int code, String message) { }
                            });
                        }
                    });
                    activity.dismissDialog(LOADING_DIALOG_ID);
                    Toast.makeText(activity, R.string.fennotro_login_succeed, Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the caller that the static session fields are now filled.
                    activity.setResult(RESULT_OK);
                    activity.finish();
                } else if (retCode.equals("-12")) {
                    activity.dismissDialog(LOADING_DIALOG_ID);
                    Animation animation = AnimationUtils.loadAnimation(activity,
                            R.anim.shake_horizontal);
                    mPasswordET.startAnimation(animation);
                    mPasswordET.setText("");
                    Toast.makeText(activity, activity.getString(R.string.fennotro_login_failed)+", " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    activity.dismissDialog(LOADING_DIALOG_ID);
                    Toast.makeText(activity, activity.getString(R.string.fennotro_login_failed)+", " + obj.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.dismissDialog(LOADING_DIALOG_ID);
                Toast.makeText(activity, activity.getString(R.string.fennotro_login_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows SelectDialogFragment through the platform fragment manager under the tag "select".
     */
    private void findPassword() {
        DialogFragment ft = SelectDialogFragment.newInstance();
        ft.show(getFragmentManager(), "select");
    }
}
