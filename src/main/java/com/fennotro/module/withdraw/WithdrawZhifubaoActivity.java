/*
 * Submits an Alipay withdrawal in three steps. On submit, checkinput validates the fields and
 * stores name and acount. dialogTipShow then shows a confirmation built from
 * FennotroRequest.withdraw_amount. Its OK button shows the progress dialog and sends the request
 * with FennotroRequest.pay_password. On success the progress dialog is dismissed and a dialog
 * appears whose OK button closes the activity. On error an error dialog appears and the activity
 * stays open.
 */
package com.fennotro.module.withdraw;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.FennotroRequest;

/**
 * Collects an Alipay name and account, confirms the amount from FennotroRequest.withdraw_amount,
 * then submits the withdrawal. The outcome comes back through onRequestFinished or
 * onErrorResponse.
 */
@SuppressLint("ResourceAsColor") public class WithdrawZhifubaoActivity extends AppCompatActivity implements
 View.OnClickListener ,FennotroRequest.RequestFinishListener{
	private Button NextStepBtn;
	private TextView mName,mAcount,mReInput;
	/**
	 * checkinput fills these on every submit, and the confirm handler reads them later, so the
	 * request sends the values as they were when validated.
	 */
	private String name,acount;
    /**
     * The field is static, and setDialog_progress replaces it on each onCreate, so the dialog most
     * recently created is the one shown and dismissed.
     */
    public static ProgressDialog dialog_progress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_zhifubao_withdraw);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		((TextView)findViewById(R.id.toolbar_title)).setText(R.string.withdraw_zhifubao_title);
		
		NextStepBtn = (Button) findViewById(R.id.submit_button);
		NextStepBtn.setOnClickListener(this);
		mName=(TextView)findViewById(R.id.name);
		mAcount=(TextView)findViewById(R.id.acount);
		mReInput=(TextView)findViewById(R.id.reinput);
		// Must run before any submit, because the confirm handler and both request callbacks use
		// dialog_progress.
		setDialog_progress();
	}

	/**
	 * Runs the checks in order and shows the message for the first one that fails. It returns true
	 * only when name and account are non-empty and the re-entered account matches exactly. Nothing
	 * is trimmed, so "abc" and "abc " do not match.
	 */
	private boolean checkinput(){
		boolean isok = false;
		name=mName.getText().toString();
		acount=mAcount.getText().toString();
		if(	mName.getText().toString().isEmpty()){
			dialoghshow("请输入姓名.");
		}else if(mAcount.getText().toString().isEmpty()){
			dialoghshow("请输入支付宝账号.");
		}else if(!mAcount.getText().toString().equals(mReInput.getText().toString())){
			dialoghshow("两次输入的支付宝账号不匹配.");
		}else{
			isok = true;
		}
		return isok;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_button:
			// Only opens the confirmation dialog; nothing is sent until its OK button is pressed.
			if (checkinput()) {
				dialogTipShow();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError arg0) {
		// The progress dialog is dismissed before the error dialog, and the activity stays open so
		// the user can try again.
		dialog_progress.dismiss();
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about)
		.setTitle(R.string.partener_tip1)
		.setMessage(R.string.withdraw_requre_err)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onRequestFinished() {
		// Success path: the dialog shown next finishes the activity when its OK button is pressed.
		dialog_progress.dismiss();
		dialogFinishshow();
	}
	
	public void dialoghshow(String msg){
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about)
		.setTitle(R.string.partener_tip1)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
	
	public void dialogTipShow() {
		// The dialog title is made of three parts: the first string, the amount, then the second
		// string. For an amount of 100 it reads first text + "100" + second text.
		String content = getResources().getString(R.string.withdraw_money_to_bank1) + FennotroRequest.withdraw_amount
				+ getResources().getString(R.string.withdraw_money_to_bank2_zhifubao);

		View custom_view = getLayoutInflater().inflate(R.layout.custom_view_zhifubao, null);
		TextView mName = (TextView) custom_view.findViewById(R.id.name);
		TextView mBankid=(TextView) custom_view.findViewById(R.id.bankid);
		// The entered name and account appear in the confirmation view only when
		// FennotroRequest.MyAccount is set.
		if(FennotroRequest.MyAccount!=null){
			mName.setText(name);
			mBankid.setText(acount);
		}
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about)
				.setTitle(content).setView(custom_view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// The progress dialog is shown before the request, so it stays
									// visible until onRequestFinished or onErrorResponse dismisses
									// it.
									dialog_progress.show();
									FennotroRequest.requestApplyWithdrawZhifubao(
											AccountLoginActivity.sUid, AccountLoginActivity.sToken, 
											FennotroRequest.withdraw_amount,FennotroRequest.pay_password,
											name,acount,
											WithdrawZhifubaoActivity.this);
								} catch (Exception e) {

								}
							}
						}).show();
	}

	public void dialogFinishshow(){
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about)
		.setTitle(R.string.partener_tip1)
		.setMessage(R.string.withdraw_requre_ok)
		.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        	WithdrawZhifubaoActivity.this.finish();
                        }
                    }).show();
	}
	
	public void setDialog_progress() {

		dialog_progress = new ProgressDialog(this);

		dialog_progress.setTitle(R.string.login_to_weixin);
		dialog_progress.setMessage(getString(R.string.please_wait));
		// Indeterminate: the dialog shows a spinner and no progress amount.
		dialog_progress.setIndeterminate(true);

	}
	
}
