/*
 * Drives a withdrawal screen. The user picks or types an amount, which is checked against the
 * loaded balance, then chooses a withdrawal way. Next comes either a check of the six-digit pay
 * password or, when none is set, a phone-code flow that ends in setting one. Every server call
 * passes this activity as its listener, so the int field remark records which request is in
 * flight, and onRequestFinished and onErrorResponse branch on it to pick the next dialog. Dialogs
 * are built in onCreate into static fields and shown or dismissed from clicks and callbacks. Two
 * Handler countdowns gate re-sending codes, and balance, user info, withdraw way and pay-password
 * state live in static FennotroRequest fields.
 */
package com.fennotro.module.withdraw;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.jungly.gridpasswordview.GridPasswordView;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.FennotroRequest;
import com.fennotro.paylibrary.util.MD5Util;

import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MWithDrawEditActivity extends AppCompatActivity implements View.OnClickListener,FennotroRequest.RequestFinishListener{
    /**
     * Tag of the request in flight, read by both callbacks: 0 pay-password check, 1
     * does-mobile-exist check, 2 set pay password, 3 apply withdraw, 4 send code, 5 code check in
     * the set flow, 6 code check in the reset flow. It must be set before each request call,
     * because the callback only sees this value.
     */
    private int remark = 0;
    private TextView getVerifyNum_txt,getVerifyNum_txt_v;
    private EditText mInputEditText;
    private TextView v8,v10,v15,v20,v30,v50;

    private Button getVerifyNum,getVerifyNum_v;

    /**
     * firstPwd holds the first of two entries in the set-password dialog, and isFirst tells which
     * entry is being typed. password holds the MD5 of the confirmed entry, or "" when none is
     * confirmed.
     */
    String firstPwd;
    boolean isFirst = true;
    String password = "";
    /**
     * Last parsed amount from the submit button; dialogShow re-parses the text field on its own
     * rather than reading this.
     */
    double amount=0;
    /**
     * verifynum_str is the code typed in the verify or reset dialog, and it is reused later by
     * requestSetPayPassword. Dc is a random 0–999 string made when a code is sent and passed again
     * when that code is checked. Phonenum is the number a code was sent to.
     */
    private  String verifynum_str;
    private  String Dc,Phonenum;
    private String resendStr;
    /**
     * Static, so other classes can reach the dialogs; each is replaced whenever its set... method
     * runs again.
     */
    public static AlertDialog dialog_password,dialog_password_set_verify,dialog_password_set,dialog_password_set_finish,dialog_progress, dialog_password_reset;
    private Button mSubmitBtn;
    /**
     * Kept so the submit path can find the GridPasswordView and clear it before showing the
     * password dialog again.
     */
    View mPasswdDialogContent ;

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * creation and after destruction.
     */
    private static MWithDrawEditActivity instance;

    public static MWithDrawEditActivity getInstance(){
        return instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the static reference when it still points at this activity, so a newer
        // instance that has already registered is not cleared.
        if (instance == this) {
            instance = null;
        }
        // Stops both countdowns so no pending tick touches views of a destroyed activity.
        handler.removeCallbacks(runnable);
        handler_v.removeCallbacks(runnable_v);
    }

    /**
     * Shown after a successful withdraw request (remark 3); pressing OK finishes the activity and
     * returns to the previous screen.
     */
    public void dialogFinishshow() {

        new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage(R.string.withdraw_requre_ok).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 关闭提现页面
                finish();
            }
        }).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_withdraw_edit_fragment);

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.mymoney_withdraw);

        mInputEditText = (EditText)findViewById(R.id.withdraw_edit);
        v8 = (TextView) findViewById(R.id.v8);
        v10 = (TextView) findViewById(R.id.v10);
        v15 = (TextView) findViewById(R.id.v15);
        v20 = (TextView) findViewById(R.id.v20);
        v30 = (TextView) findViewById(R.id.v30);
        v50 = (TextView) findViewById(R.id.v50);
        v8.setOnClickListener(this);
        v10.setOnClickListener(this);
        v15.setOnClickListener(this);
        v20.setOnClickListener(this);
        v30.setOnClickListener(this);
        v50.setOnClickListener(this);

        mSubmitBtn = (Button) findViewById(R.id.w3);
        mSubmitBtn.setOnClickListener(this);
        setDialog_password();
        setDialog_verify();
        setPassword_set();
        setPassword_set_finsh();
        setDialog_password_reset();

        resendStr = getResources().getString(R.string.mobile_title_betify_resend1);
        // Assigned before the profile requests below are made, so their callbacks can already find
        // this instance.
        instance = this;
        setSoft();

        // The balance and card (MyAccount) and the phone (userInfo) that this screen reads; the
        // phone dialogs are built again once they arrive.
        FennotroRequest.RequestFinishListener profile = new FennotroRequest.RequestFinishListener() {
            @Override
            public void onRequestFinished() {
                setDialog_verify();
                setDialog_password_reset();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // The account is fetched only when the shared flag asks for it; otherwise the cached
        // FennotroRequest.MyAccount is used for the balance check.
        if (FennotroRequest.MyBankAccountNeedRefresh) {
            FennotroRequest.requestMyAccount(AccountLoginActivity.sUid, AccountLoginActivity.sToken, profile);
        }
        // User info is always fetched; on success the verify and reset dialogs are rebuilt so
        // their phone fields show the loaded mobile.
        FennotroRequest.requestUserInfo(AccountLoginActivity.sUid, profile);
    }

    /**
     * Builds the pay-password prompt. OK hashes the six digits with MD5, stores the hash in
     * FennotroRequest.pay_password and sends it for checking with remark 0. A success then
     * continues in onRequestFinished, and an error code goes to dialogErrShow.
     */
    public void setDialog_password() {
        // Six density-independent units in pixels; for example, a density of 2.0 gives a 12 px
        // padding on each side.
        final int padding = (int)(6.0f*Fennotro.s_density);
        mPasswdDialogContent = LayoutInflater.from(this).inflate(R.layout.password_custom_view, null);
        dialog_password = new AlertDialog.Builder(this).setTitle(R.string.vip_input_password_title).setView(mPasswdDialogContent,padding,padding,padding,padding).create();
        dialog_password.setCancelable(false);


        TextView forget_password = (TextView)mPasswdDialogContent.findViewById(R.id.forget_password);
        forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgetting the password switches to the reset dialog, which sends a code to the
                // stored phone.
                dialog_password_reset.show();
                setSoft();
                dialog_password.dismiss();
            }
        });

        final Button button_ok = (Button)mPasswdDialogContent.findViewById(R.id.ok);
        // OK starts disabled and is only enabled while exactly six digits are entered.
        button_ok.setEnabled(false);
        final GridPasswordView passwordView = (GridPasswordView) mPasswdDialogContent.findViewById(R.id.password);
        passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String psw) {
                if (psw.length() == 6) {
                    button_ok.setEnabled(true);
                } else {
                    button_ok.setEnabled(false);
                }
            }

            @Override
            public void onInputFinish(String psw) {

            }
        });
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pay_password = MD5Util.MD5(passwordView.getPassWord());
                FennotroRequest.pay_password=pay_password;
                remark = 0;
                // The empty fourth argument is passed as shown; remark is reset to 0 first so the
                // callback treats the reply as a pay-password check.
                FennotroRequest.requestPayPassword(AccountLoginActivity.sUid, AccountLoginActivity.sToken, pay_password,"",MWithDrawEditActivity.this);
                dialog_password.dismiss();
            }
        });

        Button button_cancel = (Button) mPasswdDialogContent.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the grid so the next showing starts empty; the submit path also clears it
                // before showing.
                passwordView.clearPassword();
                dialog_password.dismiss();
            }
        });

    }

    /**
     * Toggles the soft keyboard once, 300 ms after the call, so the toggle lands after a
     * just-shown dialog has appeared. The Timer cancels itself after the single run, so no thread
     * is left scheduled.
     */
    private void setSoft(){

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) MWithDrawEditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
                // already open hides it.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 300);
    }

    /**
     * Builds the dialog used when no pay password is set. The user enters a phone, gets a code,
     * and after a successful check (remark 5) the set-password dialog opens. Unlike the reset
     * dialog, the phone field here stays editable.
     */
    public void setDialog_verify() {

        final int padding = (int)(6.0f*Fennotro.s_density);
        View view = LayoutInflater.from(this).inflate(R.layout.password_custom_view_setpassword, null);
        dialog_password_set_verify = new AlertDialog.Builder(this).setTitle(R.string.vip_set_password_title_no).setView(view,padding,padding,padding,padding).create();

        dialog_password_set_verify.setCancelable(false);

        final TextView mPhoneNum = (TextView)view.findViewById(R.id.phone_num);
        if(FennotroRequest.userInfo!=null){
            mPhoneNum.setText(FennotroRequest.userInfo.mobile);
        }
        final TextView verifynum = (TextView)view.findViewById(R.id.verify_num);
        getVerifyNum_txt_v = (TextView)view.findViewById(R.id.getVerifyNum_txt);
        getVerifyNum_v = (Button)view.findViewById(R.id.getVerifyNum);
        getVerifyNum_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard against clicks while the button is disabled.
                if(!getVerifyNum_v.isEnabled()){
                    return;
                }
                if(!isMobileNO(mPhoneNum.getText().toString())){
                    Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.mobile_err), Toast.LENGTH_LONG).show();
                    return;
                }
                // A new Dc is made for every send, and the later code check passes the same Dc, so
                // a second send replaces which Dc is expected.
                Dc = String.valueOf((int) (Math.random() * (1000)));
                Phonenum = mPhoneNum.getText().toString();

                // If the typed number is the account's own mobile, the code is sent at once
                // (remark 4) and the countdown starts. Any other number is first checked for
                // existence (remark 1), and onErrorResponse then sends the code.
                if(FennotroRequest.userInfo != null && FennotroRequest.userInfo.mobile != null && FennotroRequest.userInfo.mobile.equals(mPhoneNum.getText().toString())){
                    remark = 4;
                    getVerifyNum_v.setVisibility(View.GONE);
                    String.valueOf((int) (Math.random() * (1000)));
                    FennotroRequest.requestSendVerify(Phonenum, Dc, 3,MWithDrawEditActivity.this);
                    getVerifyNum_txt_v.setVisibility(View.VISIBLE);
                    getVerifyNum_txt_v.setText("");
                    getVerifyNum_txt_v.setTextColor(getResources().getColor(R.color.lightgray));
                    // First countdown tick fires TIME ms later; the send button stays hidden until
                    // the countdown ends.
                    handler_v.postDelayed(runnable_v, TIME);
                }else {
                    remark = 1;
                    FennotroRequest.requestIsMobileExsts(Phonenum, Dc,MWithDrawEditActivity.this);
                }
            }
        });
        Button button_ok = (Button)view.findViewById(R.id.ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code check uses Phonenum from the last send, not the current text of the
                // phone field, so editing the number after sending has no effect here.
                verifynum_str = verifynum.getText().toString();
                if(verifynum_str.isEmpty()){
                    // An empty code shows a hint to enter the verification code and sends nothing.
                    new AlertDialog.Builder(MWithDrawEditActivity.this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage("请输入验证码").setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                remark = 5;
                // On success onRequestFinished opens a fresh set-password dialog and stores
                // Phonenum as the user's mobile.
                FennotroRequest.requestMobileVerify(Phonenum, verifynum_str, Dc, 3, MWithDrawEditActivity.this);
            }
        });

        Button button_cancel = (Button) view.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the typed code but leaves any countdown running.
                verifynum.setText("");
                dialog_password_set_verify.dismiss();

            }
        });
    }

    /**
     * Builds the reset dialog reached from forget-password. The phone is the account's mobile and
     * cannot be edited; a code is sent to it, and a successful check (remark 6) opens the
     * set-password dialog.
     */
    public void setDialog_password_reset() {

        final int padding = (int)(6.0f*Fennotro.s_density);
        View view = LayoutInflater.from(this).inflate(R.layout.password_custom_view_resetpassword, null);
        dialog_password_reset = new AlertDialog.Builder(this).setTitle(R.string.vip_set_password_title_no_reset).setView(view,padding,padding,padding,padding).create();

        dialog_password_reset.setCancelable(false);

        final TextView mPhoneNum = (TextView)view.findViewById(R.id.phone_num);
        if(FennotroRequest.userInfo!=null){
            mPhoneNum.setText(FennotroRequest.userInfo.mobile);
        }
        mPhoneNum.setEnabled(false);
        final TextView verifynum = (TextView)view.findViewById(R.id.verify_num);
        getVerifyNum_txt = (TextView)view.findViewById(R.id.getVerifyNum_txt);
        getVerifyNum = (Button)view.findViewById(R.id.getVerifyNum);
        getVerifyNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getVerifyNum.isEnabled()){
                    // Disabled at once so a second tap before the send cannot start a second
                    // countdown. It is only re-enabled below on a bad number or by the countdown's
                    // end.
                    getVerifyNum.setEnabled(false);
                    if(!isMobileNO(mPhoneNum.getText().toString())){
                        Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.mobile_err), Toast.LENGTH_LONG).show();
                        // A failed number check re-enables the button so the user can try again.
                        getVerifyNum.setEnabled(true);
                        return;
                    }

                    Dc = String.valueOf((int) (Math.random() * (1000)));
                    Phonenum = mPhoneNum.getText().toString();

                    remark = 4;
                    getVerifyNum.setVisibility(View.GONE);
                    String.valueOf((int) (Math.random() * (1000)));
                    // The send's success callback has no remark 4 branch, so nothing happens on
                    // success; an error falls into dialogErrShow.
                    FennotroRequest.requestSendVerify(Phonenum, Dc, 3, MWithDrawEditActivity.this);
                    getVerifyNum_txt.setVisibility(View.VISIBLE);
                    getVerifyNum_txt.setText("");
                    getVerifyNum_txt.setTextColor(getResources().getColor(R.color.lightgray));
                    handler.postDelayed(runnable, TIME);
                }
            }
        });
        Button button_ok = (Button)view.findViewById(R.id.ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifynum_str = verifynum.getText().toString();
                if(verifynum_str.isEmpty()){
                    new AlertDialog.Builder(MWithDrawEditActivity.this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage("请输入验证码").setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                remark = 6;
                FennotroRequest.requestMobileVerify(Phonenum, verifynum_str, Dc, 3, MWithDrawEditActivity.this);
            }
        });

        Button button_cancel = (Button) view.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifynum.setText("");
                dialog_password_reset.dismiss();

            }
        });
    }

    /**
     * Tick interval in milliseconds for both countdowns and their first delay.
     */
    private int TIME = 1000;
    Handler handler = new Handler();
    // 重置密码对话框的验证码倒计时
    Runnable runnable = new Runnable(){
        private int i = 0;
        @SuppressLint("ResourceAsColor")
        public void run() {
            try{
                // The next tick is queued before the text is updated, so the countdown keeps going
                // even if setText throws and is caught.
                handler.postDelayed(this, TIME);
                // i starts at 0, so the text reads 60, 59, … 0 over 61 ticks; after the tick that
                // shows 0, i is 61.
                getVerifyNum_txt.setText("(" + Integer.toString(60-i++) + "秒后可重新发送)");
                // At i = 61 the counter resets for the next send, the tick just queued is removed,
                // and the send button comes back enabled with the resend label.
                if(i >60){
                    i = 0;
                    handler.removeCallbacks(runnable);
                    getVerifyNum_txt.setVisibility(View.GONE);
                    getVerifyNum.setVisibility(View.VISIBLE);
                    getVerifyNum.setEnabled(true);
                    getVerifyNum.setText(resendStr);
                }
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Same countdown as above, driving the views of the verify dialog instead of the reset dialog.
     */
    Handler handler_v = new Handler();
    // 设置密码验证对话框的验证码倒计时
    Runnable runnable_v = new Runnable(){
        private int i = 0;
        @SuppressLint("ResourceAsColor")
        public void run() {
            try{
                handler_v.postDelayed(this, TIME);
                getVerifyNum_txt_v.setText("(" + Integer.toString(60-i++) + "秒后可重新发送)");
                if(i >60){
                    i = 0;
                    // Removes the tick queued at the top of this run so the countdown stops.
                    handler_v.removeCallbacks(runnable_v);
                    getVerifyNum_txt_v.setVisibility(View.GONE);
                    getVerifyNum_v.setVisibility(View.VISIBLE);
                    getVerifyNum_v.setEnabled(true);
                    getVerifyNum_v.setText(resendStr);
                }
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Builds the set-password dialog, which needs the same six digits entered twice. It is rebuilt
     * before each showing after a code check, so isFirst and the tips start over. OK sends the MD5
     * with the phone and code from the check (remark 2).
     */
    public void setPassword_set() {
        isFirst = true;
        View view = LayoutInflater.from(this).inflate(R.layout.password_custom_view_set, null);
        dialog_password_set = new AlertDialog.Builder(this).setTitle(R.string.vip_set_password_new).setView(view).create();

        dialog_password_set.setCancelable(false);

        final TextView tip = (TextView)view.findViewById(R.id.tip);
        final TextView tip1 = (TextView)view.findViewById(R.id.tip1);
        final TextView error_msg = (TextView)view.findViewById(R.id.error_msg);
        final Button button_ok = (Button)view.findViewById(R.id.ok);
        button_ok.setEnabled(false);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // password is only non-empty after two matching entries, so OK does nothing
                // without a confirmed password.
                if(!password.isEmpty()){
                    remark = 2;
                    FennotroRequest.requestSetPayPassword(AccountLoginActivity.sUid, AccountLoginActivity.sToken, Phonenum, verifynum_str, password,MWithDrawEditActivity.this);
                    dialog_password_set.dismiss();
                }

            }
        });

        Button button_cancel = (Button) view.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_password_set.dismiss();
            }
        });
        final GridPasswordView passwordView = (GridPasswordView) view.findViewById(R.id.password);
        passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String psw) {
                error_msg.setVisibility(View.GONE);
                // On the first full entry the digits are kept in firstPwd and the grid is cleared
                // for the second entry; the tip switches to the confirm prompt.
                if(psw.length() == 6 && isFirst){
                    passwordView.clearPassword();
                    isFirst = false;
                    firstPwd = psw;
                    tip.setVisibility(View.GONE);
                    tip1.setVisibility(View.VISIBLE);
                }else if(psw.length() == 6 && !isFirst){
                    // A matching second entry, for example 123456 then 123456, sets password to
                    // its MD5 and enables OK.
                    if(psw.equals(firstPwd)){
                        password = MD5Util.MD5(firstPwd);
                        button_ok.setEnabled(true);
                    }else{
                        tip.setVisibility(View.VISIBLE);
                        tip1.setVisibility(View.GONE);
                        error_msg.setVisibility(View.VISIBLE);
                        passwordView.clearPassword();
                        isFirst = true;
                        password = "";
                        button_ok.setEnabled(false);
                    }
                }
            }

            @Override
            public void onInputFinish(String psw) {

            }
        });
    }

    /**
     * Builds the dialog shown after the pay password is set; its OK only closes it.
     */
    public void setPassword_set_finsh() {

        View view = LayoutInflater.from(this).inflate(R.layout.password_custom_view_set_finish, null);
        final int padding = (int)(6.0f*Fennotro.s_density);
        dialog_password_set_finish = new AlertDialog.Builder(this).setView(view,padding,padding,padding,padding).create();
        Button button_ok = (Button)view.findViewById(R.id.ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_password_set_finish.dismiss();
            }
        });

    }

    /**
     * The six preset views fill the amount field with a fixed value. The submit button validates
     * the amount and then asks for the withdrawal way.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.v8:
                mInputEditText.setText("800");
                break;
            case R.id.v10:
                mInputEditText.setText("1000");
                break;
            case R.id.v15:
                mInputEditText.setText("1500");
                break;
            case R.id.v20:
                mInputEditText.setText("2000");
                break;
            case R.id.v30:
                mInputEditText.setText("3000");
                break;
            case R.id.v50:
                mInputEditText.setText("5000");
                break;
            case R.id.w3:
                String withdraw_amount = mInputEditText.getText().toString();
                double blance = 0;
                try {
                    // A missing account or an unparsable money string leaves the balance at 0, so
                    // any amount of at least 1 then fails the balance check.
                    blance = Double.parseDouble(FennotroRequest.MyAccount.money);
                }catch (Exception e){

                }
                try {
                    // Empty input and text that fails to parse both end in dialogInfoShow(2)
                    // through the outer catch.
                    if(withdraw_amount.isEmpty()){
                        dialogInfoShow(2);
                        return;
                    }
                    // Amounts below 1.0 are refused. For example, with "1500" entered and a
                    // balance of "1200.5", 1500 > 1200.5 shows dialogInfoShow(0) and stops.
                    amount = Double.parseDouble(withdraw_amount);
                    if(amount < 1.0){
                        dialogInfoShow(1);
                        return;
                    }
                    if(amount > blance  ){
                        dialogInfoShow(0);
                        return;
                    }
                    // Stored in the shared field before the way is chosen; the amount field itself
                    // is read again in dialogShow.
                    FennotroRequest.withdraw_amount = amount;
                    // The way (FennotroRequest.WithDrawType) is GroupItemData's index: 1 Alipay, 2 bank card.
                    new AlertDialog.Builder(this).setItems(GroupItemData.sWithDrawStrings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FennotroRequest.WithDrawType = which;
                            // With a pay password set, the password prompt is shown with a cleared
                            // grid; otherwise the phone-code flow to set one starts.
                            if(FennotroRequest.ispaypassword){
                                GridPasswordView passwordView = (GridPasswordView) mPasswdDialogContent.findViewById(R.id.password);
                                passwordView.clearPassword();
                                dialog_password.show();
                            }else{
                                dialog_password_set_verify.show();
                            }
                            setSoft();
                        }
                    }).show();
                }catch (Exception e){
                    dialogInfoShow(2);
                }
                break;

        }

    }

    /**
     * Asks for final confirmation of a bank-card withdrawal. The title wraps the entered amount in
     * two resource strings, and the body shows the account name, bank and account id when an
     * account is loaded.
     */
    public void dialogShow() {

        final String withdraw_amount = mInputEditText.getText().toString();
        String content = getResources().getString(R.string.withdraw_money_to_bank1) + withdraw_amount + getResources().getString(R.string.withdraw_money_to_bank2);

        View custom_view = getLayoutInflater().inflate(R.layout.custom_view, null);
        TextView mName = (TextView) custom_view.findViewById(R.id.name);
        TextView mBank = (TextView) custom_view.findViewById(R.id.bank);
        TextView mBankid = (TextView) custom_view.findViewById(R.id.bankid);
        if (FennotroRequest.MyAccount != null) {
            mName.setText(FennotroRequest.MyAccount.account_name);
            mBank.setText(FennotroRequest.MyAccount.bank_name);
            mBankid.setText(FennotroRequest.MyAccount.account_id);
        }
        new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(content).setView(custom_view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // remark is set before parsing, so a parse failure leaves remark 3 without any
                // request being sent.
                remark = 3;
                try {
                    // Re-reads the text field rather than the amount field, so the value sent is
                    // whatever the field holds at confirm time.
                    double amount = Double.parseDouble(withdraw_amount);
                    FennotroRequest.requestApplyWithdraw(AccountLoginActivity.sUid, AccountLoginActivity.sToken, amount, MWithDrawEditActivity.this);
                } catch (Exception e) {

                }

            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Selects the validation message: 0 when the amount exceeds the balance, 1 when it is below 1,
     * and any other value for empty or unparsable input.
     */
    public void dialogInfoShow(int k) {
        if (k == 0) {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage(R.string.withdraw_requre_small).setPositiveButton(android.R.string.ok, null).show();
        } else if (k == 1) {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage(R.string.withdraw_requre_800).setPositiveButton(android.R.string.ok, null).show();
        } else {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage(R.string.withdraw_txt_requre).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Maps the code carried as the error's message. -21 (no bound phone) and -22 (no pay password
     * set) both close the password prompt and open the phone-verify dialog. -23 reports a wrong
     * pay password. Any other code shows nothing.
     */
    public void dialogErrShow(String code){

        if ("-21".equals(code)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage("账户未绑定手机号码").setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog_password_set_verify.show();
                            dialog_password.dismiss();
                            setSoft();
                        }
                    }).show();
        } else if ("-22".equals(code)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage("账户未设置支付密码").setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog_password_set_verify.show();
                            dialog_password.dismiss();
                            setSoft();
                        }
                    }).show();
        }else if ("-23".equals(code)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage("支付密码输入错误").setPositiveButton(android.R.string.ok, null).show();
        }

    }
    /**
     * Branches on remark to tell which request failed; remark is not reset in the final branch.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // An error from the does-mobile-exist check is how a number not yet in use is reported, so
        // the code is then sent to it with a new Dc and the countdown starts.
        if(remark == 1){//手机号码验证请求
            remark = 4;
            getVerifyNum_v.setVisibility(View.GONE);
            Dc = String.valueOf((int) (Math.random() * (1000)));
            FennotroRequest.requestSendVerify(Phonenum, Dc, 3,MWithDrawEditActivity.this);
            getVerifyNum_txt_v.setVisibility(View.VISIBLE);
            getVerifyNum_txt_v.setText("");
            getVerifyNum_txt_v.setTextColor(getResources().getColor(R.color.lightgray));
            handler_v.postDelayed(runnable_v, TIME);
            // Re-enables the button while it stays hidden; the countdown brings it back visible at
            // the end.
            getVerifyNum_v.setEnabled(true);

        }else if(remark == 3){
            remark = 0;
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage(R.string.withdraw_requre_err).setPositiveButton(android.R.string.ok, null).show();
        }else{
            // Remarks 0, 2, 4, 5 and 6 all land here, and the message text is matched against the
            // known codes.
            String code = error.getMessage();
            dialogErrShow(code);
        }
    }


    /**
     * Continues the flow for whichever request succeeded, then resets remark to 0 in every branch
     * except the pay-password check.
     */
    @Override
    public void onRequestFinished() {
        if(remark == 0){//支付密码验证请求
            // After a correct pay password, way 2 opens the bank-card confirmation and way 1 opens
            // the Alipay activity; any other way does nothing.
            if (FennotroRequest.WithDrawType == 2) {
                dialogShow();
            } else if(FennotroRequest.WithDrawType == 1) {
                Intent intent_1 = new Intent(this,WithdrawZhifubaoActivity.class);
                startActivity(intent_1);
            }

        } else if (remark == 1) {//手机号码验证请求
            remark = 0;
            new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about).setTitle(R.string.partener_tip1).setMessage(R.string.mobile_verify_err_isexsts).setPositiveButton(android.R.string.ok, null).show();

        }else if(remark == 2){
            remark = 0;
            dialog_password_set_finish.show();
            // Marked so the next submit goes straight to the pay-password prompt.
            FennotroRequest.ispaypassword =true;
        }else if(remark == 3){
            remark = 0;
            dialogFinishshow();
        }else if (remark == 5) {
            remark = 0;
            // The dialog is rebuilt rather than reused so the earlier entries and tips are gone;
            // the verify dialog is dismissed after the new one is shown.
            setPassword_set();
            isFirst = true;
            dialog_password_set.show();
            dialog_password_set_verify.dismiss();
            setSoft();
            if(FennotroRequest.userInfo!=null){
                // The verified number becomes the cached mobile, so later dialogs built from
                // userInfo show it.
                FennotroRequest.userInfo.mobile = Phonenum;
            }
        }else if (remark == 6) {
            remark = 0;
            setPassword_set();
            isFirst = true;
            dialog_password_set.show();
            dialog_password_reset.dismiss();
            setSoft();
            if(FennotroRequest.userInfo!=null){
                FennotroRequest.userInfo.mobile = Phonenum;
            }
        }
    }

    /**
     * 验证手机号码
     */
    public static boolean isMobileNO(String mobiles) {
        String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。

        // Empty or null input is rejected before matching, so, for example, "13800000000" passes
        // and "12800000000" fails on its second digit.
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }
}
