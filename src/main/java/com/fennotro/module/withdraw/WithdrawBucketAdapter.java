/*
 * Feeds a list of withdrawal records to a list view, one row per record built from
 * listitem_withdraw_list. The constructor resolves all label and status strings once. getView
 * inflates or reuses a row and hands the record to an inner ViewHolder, which writes "label:value"
 * text and picks a background by row parity.
 */
package com.fennotro.module.withdraw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennotro.R;

import java.util.List;

public class WithdrawBucketAdapter extends ArrayAdapter<AccountWithdraw>{

	 public String name;
	 public String account;
	 public String money;
	 public String time;
	 public String status;
	 public String status0;
	 public String status2;
	 public String status1;

	
	 /**
	  * Resource id 0 is passed to the superclass because getView inflates its own layout instead
	  * of relying on ArrayAdapter's default row.
	  */
	 public WithdrawBucketAdapter(Activity context, List<AccountWithdraw> elements) {
        super(context, 0, elements);
        name = context.getResources().getString(R.string.withdraw_name);
        account = context.getResources().getString(R.string.withdraw_account);
        money = context.getResources().getString(R.string.withdraw_money);
        time = context.getResources().getString(R.string.withdraw_time);
        status = context.getResources().getString(R.string.withdraw_status);
        status0 = context.getResources().getString(R.string.aboutme_withdraw_status0);
        status2 = context.getResources().getString(R.string.aboutme_withdraw_status2);
        status1 = context.getResources().getString(R.string.aboutme_withdraw_status1);
       
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder = null;
    	
        if(convertView == null){
        	convertView = View.inflate(getContext(),R.layout.listitem_withdraw_list,null);
        	
        }
         
       // A recycled row carrying a ViewHolder in its tag reuses it; otherwise the views are looked
       // up again from the row.
       if(convertView.getTag()!=null){
        	
        	viewHolder = (ViewHolder)convertView.getTag();
        }
        else
        	viewHolder = new ViewHolder(convertView);
       
        AccountWithdraw parserTarget = getItem(position);
        if(viewHolder != null) {
        	viewHolder.populateViews(parserTarget, position, name, account, money, time, status);
        }
        return convertView;
    }
    
    /**
     * Inner rather than static, so populateViews can read the adapter's status strings.
     */
    private class ViewHolder{
    	
    	private final View mConvertView;
        private final View mContaint;
    	private final TextView mName;
        private final TextView mAccount;
        private final TextView mMoney;
        private final TextView mTime;
        private final TextView mStatus;

        protected ViewHolder(View view ) {
        	mContaint = view.findViewById(R.id.containt);
        	mName = (TextView)view.findViewById(R.id.name);		
        	mAccount = (TextView)view.findViewById(R.id.account);		
        	mMoney = (TextView)view.findViewById(R.id.money);         
        	mTime = (TextView)view.findViewById(R.id.time);         
        	mStatus= (TextView)view.findViewById(R.id.status);  
            mConvertView = view;
                    
        }
    	
	    public void populateViews(AccountWithdraw parserTarget , int pos,String sName, String sAccount, String sMoney, String sTime, String sStatus) {
	    	// Even positions get the item_odd colour and odd ones the selector drawable. For
	    	// example, position 3 gives 3 % 2 = 1 and uses the selector.
	    	int index = pos % 2;
			if ( index == 0) {
				mContaint.setBackgroundResource(R.color.item_odd);
			} else {
				mContaint.setBackgroundResource(R.drawable.bglistitem_selector_user);
			}
			
			if (parserTarget != null) {
				mName.setText(sName + ":" + parserTarget.account_name);
				mAccount.setText(sAccount + ":" + parserTarget.account_id);
				mMoney.setText(sMoney + ":" + parserTarget.amount);
				mTime.setText(sTime + ":" + parserTarget.modified);
				
				// Status text comes from the adapter's own fields: "2" maps to status2, "-1" to
				// status1, and every other state, such as "0", to status0.
				if (parserTarget.state.equals("2")) {
					mStatus.setText(sStatus + ":" + status2);
				} else if (parserTarget.state.equals("-1")) {
					mStatus.setText(sStatus + ":" + status1);
				} else {
					mStatus.setText(sStatus + ":" + status0);
				}
			}
	    }


    }
}
