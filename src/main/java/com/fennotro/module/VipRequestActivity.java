/*
 * Screen for buying a plan for another user. It shows the plan from the Intent extras, lets the
 * user fill in an ad number and a target user number, and looks up that user's plan status. Every
 * FennotroRequest call made with this as listener reports to the two callbacks here. remark
 * records which request is pending: 1 for the pay-password check, 2 for the purchase, 3 for the
 * status lookup, 0 for none. Submitting runs the pay-password check first and sends the purchase
 * with vid only from that check's completion.
 */
package com.fennotro.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;

import org.qtproject.qt5.android.bindings.Fennotro;

public class VipRequestActivity extends Activity implements View.OnClickListener , FennotroRequest.RequestFinishListener{
	
	private EditText mAd_num;
	
	private EditText mGet_ad_num;
    
    private EditText mFennotro_num;
    
    private TextView mTip;
    
    private TextView title_novip;
    
    private TextView title_vip;
    
    private TextView title_avip;
    
    private TextView title_svip;
    
    private EditText mGetVip;
    
    private Button mSubmitButton;
    
    private String vip_desc = "";
    private String money = "";
    private String vid = "";
    private String type ="vip";
    private String touid ="";
    private String invitation_code = "";
    /**
     * Pending-request marker set before each request and read by onRequestFinished and
     * onErrorResponse to pick their branch.
     */
    private int remark = 0;
    /**
     * Next position in FennotroRequest.AdNumList for the get_ad_num field.
     */
    private int index = 0;           

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sns_vip_request_fragment);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAd_num = (EditText)findViewById(R.id.ad_num);
		mGet_ad_num = (EditText)findViewById(R.id.get_ad_num);
		mGet_ad_num.setOnClickListener(this);
		mFennotro_num = (EditText)findViewById(R.id.fennotro_num);
        mTip = (TextView)findViewById(R.id.tip);
        title_novip = (TextView)findViewById(R.id.title_novip);
        title_vip = (TextView)findViewById(R.id.title_vip);
        title_avip = (TextView)findViewById(R.id.title_avip);
        title_svip = (TextView)findViewById(R.id.title_svip);
        
        
        mGetVip = (EditText)findViewById(R.id.getVip);
        mGetVip.setOnClickListener(this);
        
        mSubmitButton = (Button)findViewById(R.id.submit_button1);
        mSubmitButton.setOnClickListener(this);

	    money = this.getIntent().getStringExtra("money");
	    vip_desc = this.getIntent().getStringExtra("vip_desc");
	    vid = this.getIntent().getStringExtra("vid");
	    // The type extra must be present, since equals is called on it; values other than supervip
	    // and advancedvip keep the layout's default title.
	    type = this.getIntent().getStringExtra("type");
	    
	    if(type.equals("supervip"))
	    {
	    	getActionBar().setTitle(getResources().getString(R.string.vip_request_super_title));
	    }
	    else if(type.equals("advancedvip"))
	    {
	    	getActionBar().setTitle(getResources().getString(R.string.vip_request_advanced_title));
	    }
	    mTip.setText(vip_desc + ":" + money + "元");
	    // Its own listener: the screen's callbacks answer the request that remark names.
	    FennotroRequest.requestAdNum(new FennotroRequest.RequestFinishListener() {
	        @Override
	        public void onRequestFinished() {
	        }

	        @Override
	        public void onErrorResponse(VolleyError error) {
	        }
	    });
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.submit_button1)
		{
			if(checkinput())
			{
				invitation_code = mAd_num.getText().toString();
				touid = mFennotro_num.getText().toString();
				
				remark = 1 ;
				// The ad number and target user number are read first; the purchase itself waits
				// for this check's callback.
				FennotroRequest.requestPayPassword(AccountLoginActivity.sUid, AccountLoginActivity.sToken, this);
			}
		}
		else if(v.getId() == R.id.getVip)
		{
			if(mFennotro_num.getText().length() == 0)
			{
				Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.vip_fennotro_please), Toast.LENGTH_LONG).show();
			}
			else
			{
				remark = 3;
			String num = mFennotro_num.getText().toString();
			FennotroRequest.requestVipInfo(num , this);
			}
		}
		else if(v.getId() == R.id.get_ad_num)
		{
			if(FennotroRequest.AdNumList.size() != 0)
			{
				// Wraps around: with three ad numbers, taps show items 0, 1 and 2, then index 3
				// exceeds 2 and the next tap shows item 0 again. An empty list does nothing.
				if(index > FennotroRequest.AdNumList.size() - 1)
				{
					index = 0;
				}
				String adnum = FennotroRequest.AdNumList.get(index);
				mAd_num.setText(adnum);
				index++;
			}
		}
	}
	 
	 public boolean checkinput()
	 {
		 boolean ret = true;
		 
		 if(mFennotro_num.getText().length() == 0)
		 {
		     Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.vip_fennotro_please), Toast.LENGTH_LONG).show();
		     ret = false;
		 }
		 
		 
		 return ret;
	 }

	 @SuppressLint("ResourceAsColor")
	@Override
    public void onErrorResponse(VolleyError error)
	 {
		// Only a failed pay-password check is handled. Code -21 opens MobileBindActivity, -22
		// opens MobileSetPayPasswordActivity, and any other code just clears remark. Errors while
		// remark is 2 or 3 leave it set.
		if(remark == 1)
		{
			remark = 0;
			if (FennotroRequest.PayPasswordCode == -21) {
	            Intent intent = new Intent(this, MobileBindActivity.class);
	            startActivity(intent);
	        } else if (FennotroRequest.PayPasswordCode == -22) {
	            Intent intent = new Intent(this, MobileSetPayPasswordActivity.class);
	            startActivity(intent);
	        }
		}
    }

	@SuppressLint("ResourceAsColor")
	@Override
    public void onRequestFinished()
	{
		if(remark == 1)
		{
			remark = 2;
			FennotroRequest.requestVip(AccountLoginActivity.sUid, AccountLoginActivity.sToken, vid, this);
		}
		
		// The branch above has just set remark to 2, so this runs in the same call. The activity
		// finishes right after requestVip is sent, and that request's own callback then sees
		// remark 0 and does nothing.
		if(remark == 2)
		{
			remark = 0;
			this.finish();
		}
		
		if(remark == 3)
		{
			remark = 0;
			// vip and hvip are checked separately: hvip true hides title_novip even when vip is
			// false, and title_svip is hidden after every lookup.
			if(FennotroRequest.sVipInfo.vip)
			{
				title_vip.setVisibility(View.VISIBLE);
				title_novip.setVisibility(View.GONE);
			}
			else
			{
				title_vip.setVisibility(View.GONE);
				title_novip.setVisibility(View.VISIBLE);
			}
			
			if(FennotroRequest.sVipInfo.hvip)
			{
				title_avip.setVisibility(View.VISIBLE);
				title_novip.setVisibility(View.GONE);
			}
			else
			{
				title_avip.setVisibility(View.GONE);
			}
			
			title_svip.setVisibility(View.GONE);
		}
    }
	
	/**
     * Handles the action bar home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rst = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                rst = true;
                break;
            }
        }
        // Items other than home are passed to the superclass.
        rst = (rst) ? rst : super.onOptionsItemSelected(item);
        return rst;
    }
	
}
