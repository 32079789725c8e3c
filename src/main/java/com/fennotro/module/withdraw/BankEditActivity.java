/*
 * Lets the user view or enter the bank details used for withdrawals, which are kept in the shared
 * static FennotroRequest.MyAccount. onCreate renders that cached account at once. When
 * FennotroRequest.MyBankAccountNeedRefresh is set, it fetches the account again and renders a
 * second time. Submitting runs checkInput, which copies the form into instance fields, and then a
 * confirm dialog that sends those fields with requestEditBankInfo. That order matters, since the
 * request reads only what checkInput stored. Every request uses the static
 * AccountLoginActivity.sUid and sToken.
 */
package com.fennotro.module.withdraw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.FennotroRequest;

/**
 * Shows the stored withdrawal bank account from FennotroRequest.MyAccount. If that account is
 * incomplete, the form is editable and the changes can be submitted.
 */
public class BankEditActivity extends AppCompatActivity implements View.OnClickListener {

	private Button mButton;
	private TextView mAccount_info_tip;
	private EditText mAccount_name;
	private EditText mProvince_name;
	private EditText mCity_name;
	private EditText mBank_name;
	private EditText mAccount_bank;
	private EditText mAccount_id;
	private EditText mAccount_id_confirm;

	/**
	 * Values to submit. checkInput fills them from the form, and the bank list dialog also sets
	 * bank_id and bank_name.
	 */
	private String account_name;
	private String account_id;
	private String account_id_confirm;
	
	private String province_name;
	private String city_name;

	private String bank_id;
	private String bank_name;
	private String account_bank;
	
	private Effectstype effect;
	/**
	 * Bank names from R.array.bank_array; a name's 1-based index here is the bank id that gets
	 * submitted.
	 */
	private String[] banks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m_editbank);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);		
		ActionBar actionBar = getSupportActionBar(); 
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		((TextView) findViewById(R.id.toolbar_title)).setText(R.string.aboutme_accountinfo);
		
        mAccount_info_tip = (TextView) findViewById(R.id.account_bank_tip);
        mButton = (Button) findViewById(R.id.submit_button);
        mButton.setOnClickListener(this);
        mAccount_name = (EditText) findViewById(R.id.account_name_edit);
     
        mProvince_name = (EditText) findViewById(R.id.province_name_edit);
        mCity_name = (EditText) findViewById(R.id.city_name_edit);
        mBank_name = (EditText) findViewById(R.id.bank_name_edit);
        mBank_name.setOnClickListener(this);
        mAccount_bank = (EditText) findViewById(R.id.account_bank_edit);
        mAccount_id = (EditText) findViewById(R.id.account_id_edit);
        mAccount_id_confirm = (EditText) findViewById(R.id.account_confirm_edit);
        
        // Must be loaded before any click can reach showListDialog or getBankid, which both index
        // into it.
        banks = getResources().getStringArray(R.array.bank_array); 
		// The cached account is shown immediately, so the screen is filled even if the refresh
		// below is skipped or fails.
		showAccount();
		if (FennotroRequest.MyBankAccountNeedRefresh) {
			// When the request finishes, the form is filled again and locked or unlocked from the
			// refreshed account. onErrorResponse does nothing, leaving the form as first shown.
			FennotroRequest.requestMyAccount(AccountLoginActivity.sUid, AccountLoginActivity.sToken, new FennotroRequest.RequestFinishListener() {
				@Override
				public void onRequestFinished() {
					showAccount();
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}

	/** Shows FennotroRequest.MyAccount, read-only when it is complete. */
	private void showAccount() {
		// Fields are filled before the lock state is decided, so a complete account ends up shown
		// but disabled.
		filldata();		
		
		if (checkAccount()) {			
			mAccount_info_tip.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.GONE);
			mAccount_name.setEnabled(false);
			mProvince_name.setEnabled(false);
			mCity_name.setEnabled(false);
			mBank_name.setEnabled(false);
			mAccount_bank.setEnabled(false);
			mAccount_id.setEnabled(false);
			mAccount_id_confirm.setEnabled(false);
		} else {
			mAccount_info_tip.setVisibility(View.GONE);
			mAccount_name.setEnabled(true);
			mProvince_name.setEnabled(true);
			mCity_name.setEnabled(true);
			mBank_name.setEnabled(true);
			mAccount_bank.setEnabled(true);
			mAccount_id.setEnabled(true);
			mAccount_id_confirm.setEnabled(true);
		}
		
	}
	
	/**
	 * Treats the account as complete only when account_bank, account_id, bank_id and bank_name are
	 * each non-null, non-empty and not the text "null"; account_name, province and city are not
	 * checked. For example, bank_id "null" returns false, so the form stays editable. A missing
	 * MyAccount also returns false.
	 */
	public boolean checkAccount() {
		boolean isEdit = true;
		if (FennotroRequest.MyAccount == null) {
			return false;
		}
		if (FennotroRequest.MyAccount.account_bank == null ||  FennotroRequest.MyAccount.account_bank.isEmpty() || FennotroRequest.MyAccount.account_bank.equals("null")) {
			isEdit = false;
		}
		if (FennotroRequest.MyAccount.account_id == null ||  FennotroRequest.MyAccount.account_id.isEmpty() || FennotroRequest.MyAccount.account_id.equals("null")) {
			isEdit = false;
		}
		if (FennotroRequest.MyAccount.bank_id == null ||  FennotroRequest.MyAccount.bank_id.isEmpty() || FennotroRequest.MyAccount.bank_id.equals("null")) {
			isEdit = false;
		}
		if (FennotroRequest.MyAccount.bank_name == null ||  FennotroRequest.MyAccount.bank_name.isEmpty() || FennotroRequest.MyAccount.bank_name.equals("null")) {
			isEdit = false;
		}
		return isEdit;
	}

	@Override
	public void onClick(View clickedView) {
		int id = clickedView.getId();
		switch (id) {
		// Tapping the bank field opens the bank list picker.
		case R.id.bank_name_edit:
			showListDialog();
			break;
		case R.id.submit_button:
			// The confirm dialog opens only after validation has stored the values it will submit.
			if (checkInput()) {				 
				dialogShow();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops at the first empty field, shows the same toast and returns false. When all seven
	 * fields are filled, the account number must equal its confirmation exactly, case and spaces
	 * included, or a different toast is shown. Only on full success are the submit fields copied
	 * and true returned.
	 */
	public boolean checkInput() {
		boolean isCheckpased = false;
		if (mAccount_name.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else if (mProvince_name.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else if (mCity_name.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else if (mBank_name.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else if (mAccount_bank.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else if (mAccount_id.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else if (mAccount_id_confirm.getText().length() == 0) {
			Toast.makeText(this, this.getString(R.string.modify_bankinfo_empty), Toast.LENGTH_LONG).show();
		} else {
			account_id = mAccount_id.getText().toString();
			account_id_confirm = mAccount_id_confirm.getText().toString();
			if (!account_id.equals(account_id_confirm)) {
				Toast.makeText(this, this.getString(R.string.modify_bankinfo_bankiderr),  Toast.LENGTH_LONG).show();
			} else {
				account_name= mAccount_name.getText().toString();
				  
				province_name = mProvince_name.getText().toString();
				 
				city_name = mCity_name.getText().toString();
				  
				bank_name = mBank_name.getText().toString();
				
				account_bank = mAccount_bank.getText().toString();
				
				// The id is recomputed from the bank name text, overriding any id set by the
				// picker. For example, with banks [A, B, C] and text "B" it becomes "2", and a
				// typed name not in the list gives "100".
				bank_id = ""+getBankid(bank_name);
				
				isCheckpased = true;
			}
		}
		return isCheckpased;
	}
	
	// 1-based position in the bank list, or 100 for a bank not in the list
	public int getBankid(String bankname)
	{
		int id = 0;
		// Matching is exact, and the first equal entry wins if a name appears twice.
		for (int i = 0; i < banks.length; i++) {
			if(banks[i].equals(bankname))
			{
				id = i+1;
				break;
			}
		}
		// A match always yields at least 1, so 0 here means no entry matched.
		if (id == 0) {
			id = 100;
		}
		return id;
	}
	
	/**
	 * Copies each readable field of MyAccount into its EditText, skipping null and the text
	 * "null"; a skipped field keeps whatever text it already had. bank_id and the confirmation
	 * field are never filled, so a user editing an incomplete account must retype the account
	 * number to confirm it.
	 */
	public void filldata() {
		if ( FennotroRequest.MyAccount != null ) {
			if ( FennotroRequest.MyAccount.account_name != null && !FennotroRequest.MyAccount.account_name.equals("null") ) {
				mAccount_name.setText( FennotroRequest.MyAccount.account_name);   
			}
			if ( FennotroRequest.MyAccount.province_name != null && !FennotroRequest.MyAccount.province_name.equals("null") ) {
				mProvince_name.setText( FennotroRequest.MyAccount.province_name);   
			}
			if ( FennotroRequest.MyAccount.city_name != null && !FennotroRequest.MyAccount.city_name.equals("null") ) {
				mCity_name.setText( FennotroRequest.MyAccount.city_name);   
			}
			if ( FennotroRequest.MyAccount.bank_name != null && !FennotroRequest.MyAccount.bank_name.equals("null") ) {
				mBank_name.setText( FennotroRequest.MyAccount.bank_name);   
			}
			if ( FennotroRequest.MyAccount.account_bank != null && !FennotroRequest.MyAccount.account_bank.equals("null") ) {
				mAccount_bank.setText( FennotroRequest.MyAccount.account_bank);   
			}
			if ( FennotroRequest.MyAccount.account_id != null && !FennotroRequest.MyAccount.account_id.equals("null") ) {
				mAccount_id.setText( FennotroRequest.MyAccount.account_id);   
			}
	
		}
	}

	private void showListDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.aboutme_accountinfo_selectbank);
		builder.setItems(banks, new DialogInterface.OnClickListener() {

		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   // which is the 0-based list position, so the first bank gets id "1",
		        	   // matching getBankid.
		        	   bank_id = ""+(which+1);
					   bank_name = banks[which];
		        	   mBank_name.setText(bank_name);    
		                   final Handler handler = new Handler();
		                   final Runnable runnable = new Runnable() {
		                       @Override
		                       public void run() {
		                       }
		                   };
		                   handler.postDelayed(runnable, 5000);
		           }
		       });
		       builder.create().show();
	}

	/**
	 * The request gets no listener, so this screen neither waits for nor reports its outcome, and
	 * the activity stays open afterwards. The negative button has no listener and just closes the
	 * dialog.
	 */
	public void dialogShow () {
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_setting_about)
		.setTitle(R.string.aboutme_dialog_title)
		.setMessage(R.string.bankinfo_submit_tip)
				.setPositiveButton(R.string.bankinfo_submit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							    FennotroRequest.requestEditBankInfo(AccountLoginActivity.sUid, AccountLoginActivity.sToken, account_name, province_name, city_name, bank_id, bank_name, account_bank, account_id);
							}
						})
						.setNegativeButton(R.string.bankinfo_back, null)
								.show();    
	}
	
	/**
	 * Builds the same confirmation with NiftyDialogBuilder. Its submit button closes the dialog,
	 * sends the request and then finishes the activity.
	 */
	public void dialogShow(View view) {
		final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);
		effect = Effectstype.RotateBottom;
		dialogBuilder
		.withTitle(getResources().getString(R.string.aboutme_dialog_title))
        .withTitleColor("#FFFFFF")
        .withDividerColor("#11000000")
        .withMessage(getResources().getString(R.string.bankinfo_submit_tip))
        .withMessageColor("#FFFFFFFF")
        .withDialogColor("#FFE74C3C")
        .withIcon(getResources().getDrawable(R.drawable.icon_setting_about))
        .isCancelable(true)
        .withDuration(700)
        .withEffect(effect)
        .withButton1Text(getResources().getString(R.string.bankinfo_submit))
        .withButton2Text(getResources().getString(R.string.bankinfo_back))
        .setButton1Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();
				FennotroRequest.requestEditBankInfo(AccountLoginActivity.sUid, AccountLoginActivity.sToken, account_name, province_name, city_name, bank_id, bank_name, account_bank, account_id);
				finish();
			}
		}).setButton2Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();
			}
		})
        .show();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the parent activity declared for this one rather than simply popping the
		// back stack.
		NavUtils.navigateUpFromSameTask(this);
	}

}
