/*
 * Shows the advanced VIP purchase screen: a list whose header holds four subscription-length
 * options, five promo blocks and a balance line. onActivityCreated starts three loads. The VIP
 * item list and the prices are fetched through FennotroRequest, and both report back to
 * onRequestFinished. RefreshBalanceTask fetches the account balance off the UI thread into the
 * shared FennotroRequest.FennotroBean_Blance. onRequestFinished copies the shared static lists
 * into the header views through fillData and fillprice, which also store each tier's price,
 * description and id. A tier tap copies that tier into the selected money, vip_desc and vid
 * fields. Submit compares the selected price with the balance and either opens the payment screen
 * or requests the VIP purchase.
 */
package com.fennotro.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.paylibrary.PaymentMainActivity;
import com.fennotro.paylibrary.util.HttpGetData;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Listens for clicks on the four tier images and the submit button, and is passed as the finish
 * listener to both FennotroRequest loads.
 */
public class AdvancedVipListFragment extends SimpleListFragment implements
		View.OnClickListener, FennotroRequest.RequestFinishListener {
	private boolean isRefresh = false; 
	private VipDataAdapter mAdapter;
	private DropDownListView mListView;
	private Button submit_button;
	// 1 month , 3 month, 6 month, 12 month // 4 kind of vip.
	private ImageView t1;
	private ImageView t2;
	private ImageView t3;
	private ImageView t4;
	// money
	private TextView blance,m1,m3,m6,m12,m1_,m3_,m6_,m12_;
	private String tip;
	// vip validate time
	private TextView v1,v3,v6,v12;
	// parse money
	private String money="";// selected price
	private String money1="";//1 months price
	private String money3="";// 3 months price
	private String money6="";// 6 months price
	private String money12="";//12 months price
	/**
	 * Numeric form of the one-month price; if that price text is not a number, it keeps its
	 * previous value.
	 */
	private float month_price=0;// 1 months price
	private String vip_desc="";// vip desc
	private String vip_desc1="";//1 months desc
	private String vip_desc3="";// 3 months desc
	private String vip_desc6="";// 6 months desc
	private String vip_desc12="";//12 months desc
	/**
	 * Id of the selected price entry sent to requestVip. Like money, it stays empty until
	 * fillprice sees a "+1 years" entry.
	 */
	private String vid="";
	private String vid1="";
	private String vid3="";
	private String vid6="";
	private String vid12="";
	private VipDatas vipDatas;
	ScrollView sv;
	private TextView vip_title1, vip_subtitle1;
	private TextView vip_title2, vip_subtitle2;
	private TextView vip_title3, vip_subtitle3;
	private TextView vip_title4, vip_subtitle4;
	private TextView vip_title5, vip_subtitle5;
	private ImageView vip_t1, vip_t2, vip_t3, vip_t4, vip_t5, vip_adbar;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter gets the same static list that fillData iterates, so the list rows and the
		// header promo blocks share one source.
		mAdapter = new VipDataAdapter(getActivity(), FennotroRequest.AdvancedVipDatalist);
		setListAdapter(mAdapter);
		FennotroRequest.requestAdvancedVipData(mAdapter, this);
		FennotroRequest.requestVipPrice("774", this);
		// The balance fetch runs independently of the two requests. A submit before it finishes
		// compares against whatever FennotroBean_Blance already held.
		RefreshBalanceTask refresh = new RefreshBalanceTask();
		refresh.execute();
	}

	@Override
	public void onRequestFinished() {
		// Runs for success and, through onErrorResponse, for failure, so the loading overlay is
		// switched to content either way.
		Asserts.checkNotNull(mLoadingDataViewManager);
		mLoadingDataViewManager.setViewState(LoadingDataViewManager.CONTENT);
		setListAdapter(mAdapter);
		// Any exception from these refresh-state calls is swallowed so that fillData and fillprice
		// below still run.
		try { 
			mPullToRefreshLayout.setRefreshComplete();
			mListView.onBottomComplete();
			mListView.setOnBottomStyle(false);
		} catch (Exception e) {
		}
		// onCreateView runs before onActivityCreated starts the requests, so the header views are
		// already bound when they are filled here.
		fillData();
		fillprice();
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// 错误回调
		onRequestFinished();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mListView = (DropDownListView) v.findViewById(android.R.id.list);
		mListView.setEmptyView(v.findViewById(android.R.id.empty));
		mListView.setOnBottomStyle(false);
		// The header is inflated without a parent and added here, before onActivityCreated sets
		// the adapter.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.sns_simple_list_fragment_vip, null);
		mListView.addHeaderView(view);
		// init view.
		submit_button=(Button) view.findViewById(R.id.submit_button);
		submit_button.setOnClickListener(this);
		// the button
		t1=(ImageView)view.findViewById(R.id.t1);
		t1.setOnClickListener(this);
		t2=(ImageView)view.findViewById(R.id.t2);
		t2.setOnClickListener(this);
		t3=(ImageView)view.findViewById(R.id.t3);
		t3.setOnClickListener(this);
		t4=(ImageView)view.findViewById(R.id.t4);
		t4.setOnClickListener(this);
		// month money
		m1=(TextView)view.findViewById(R.id.m1);
		m3=(TextView)view.findViewById(R.id.m3);
		m6=(TextView)view.findViewById(R.id.m6);
		m12=(TextView)view.findViewById(R.id.m12);
		
		m1_=(TextView)view.findViewById(R.id.m1_);
		m3_=(TextView)view.findViewById(R.id.m3_);
		m6_=(TextView)view.findViewById(R.id.m6_);
		m12_=(TextView)view.findViewById(R.id.m12_);
		// OR-ing in STRIKE_THRU_TEXT_FLAG keeps the existing paint flags and draws the original
		// prices struck through.
		m1_.getPaint().setFlags(m1_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		m3_.getPaint().setFlags(m3_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		m6_.getPaint().setFlags(m6_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		m12_.getPaint().setFlags(m12_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// vip validate time
		v1=(TextView)view.findViewById(R.id.v1);
		v3=(TextView)view.findViewById(R.id.v3);
		v6=(TextView)view.findViewById(R.id.v6);
		v12=(TextView)view.findViewById(R.id.v12);
		blance=(TextView)view.findViewById(R.id.blance);
		// onPostExecute writes this prefix before the rounded balance.
		tip=getResources().getString(R.string.vip_tip);
		
		vip_t1 = (ImageView) view.findViewById(R.id.vip_t1);
		vip_t2 = (ImageView) view.findViewById(R.id.vip_t2);
		vip_t3 = (ImageView) view.findViewById(R.id.vip_t3);
		vip_t4 = (ImageView) view.findViewById(R.id.vip_t4);
		vip_t5 = (ImageView) view.findViewById(R.id.vip_t5);
		vip_title1 = (TextView) view.findViewById(R.id.vip_title1);
		vip_title2 = (TextView) view.findViewById(R.id.vip_title2);
		vip_title3 = (TextView) view.findViewById(R.id.vip_title3);
		vip_title4 = (TextView) view.findViewById(R.id.vip_title4);
		vip_title5 = (TextView) view.findViewById(R.id.vip_title5);
		vip_subtitle1 = (TextView) view.findViewById(R.id.vip_subtitle1);
		vip_subtitle2 = (TextView) view.findViewById(R.id.vip_subtitle2);
		vip_subtitle3 = (TextView) view.findViewById(R.id.vip_subtitle3);
		vip_subtitle4 = (TextView) view.findViewById(R.id.vip_subtitle4);
		vip_subtitle5 = (TextView) view.findViewById(R.id.vip_subtitle5);
		vip_adbar = (ImageView) view.findViewById(R.id.vip_adbar);
		return v;
	}
	
	@Override
	public void onRefreshStarted(View view) {
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	// fill data
	public void fillData(){
		try {
			Fennotro.imageLoader.displayImage(FennotroRequest.AdvancedVipImagePath, vip_adbar);
			// Entries map to the five header slots by position. i also counts nulls, so a null
			// third entry leaves slot 3 unchanged. Entries after the fifth are ignored. Any
			// exception stops filling the remaining slots without a message.
			int i = 0;
			for (VipData vipdata : FennotroRequest.AdvancedVipDatalist) {
				i++;
				if(vipdata == null) continue;
				if(i == 1){
					vip_title1.setText(vipdata.title);
					vip_subtitle1.setText(Html.fromHtml(vipdata.excerpt));
					Fennotro.imageLoader.displayImage(vipdata.face_path, vip_t1);
				}
				if(i == 2){
					vip_title2.setText(vipdata.title);
					vip_subtitle2.setText(Html.fromHtml(vipdata.excerpt));
					Fennotro.imageLoader.displayImage(vipdata.face_path, vip_t2);
				}
				if(i == 3){
					vip_title3.setText(vipdata.title);
					vip_subtitle3.setText(Html.fromHtml(vipdata.excerpt));
					Fennotro.imageLoader.displayImage(vipdata.face_path, vip_t3);
				}
				if(i == 4){
					vip_title4.setText(vipdata.title);
					vip_subtitle4.setText(Html.fromHtml(vipdata.excerpt));
					Fennotro.imageLoader.displayImage(vipdata.face_path, vip_t4);
				}
				if(i == 5){
					vip_title5.setText(vipdata.title);
					vip_subtitle5.setText(Html.fromHtml(vipdata.excerpt));
					Fennotro.imageLoader.displayImage(vipdata.face_path, vip_t5);
				}
			}
		} catch (Exception e) {
		} 
	}
	 
	// fill money		
	 public void fillprice(){
		try{
			// Entries are matched by their exact time_quantum text, and other values are skipped.
			// A later entry with the same quantum overwrites the earlier one. An exception such as
			// a null time_quantum ends the loop, leaving the remaining tiers unfilled.
			for(Price priceObj:FennotroRequest.AdvancedVipPriceslist){
				if(priceObj.time_quantum.equals("+1 months")){
				
					m1.setText(priceObj.subscribe_price+"魔币");
					// An original price of "0" leaves the struck-through view unchanged, so no old
					// price is shown for that tier.
					if(!priceObj.original_price.equals("0")){
						m1_.setText(priceObj.original_price+"魔币");
					}
					money1 = priceObj.subscribe_price;
					v1.setText(priceObj.time_quantum_name);
					vip_desc1 = priceObj.time_quantum_name;
					vid1 = priceObj.id;
					// The nested try means a non-numeric price only leaves month_price as it was,
					// and the loop continues to the other tiers.
					try {
						month_price = Float.parseFloat(priceObj.subscribe_price);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else	if(priceObj.time_quantum.equals("+3 months")){
					
					m3.setText(priceObj.subscribe_price+"魔币");
					if(!priceObj.original_price.equals("0")){
						m3_.setText(priceObj.original_price+"魔币");
					}
					money3 = priceObj.subscribe_price;
					vip_desc3 = priceObj.time_quantum_name;
					v3.setText(priceObj.time_quantum_name);
					vid3 = priceObj.id;
				}else	if(priceObj.time_quantum.equals("+6 months")){
					m6.setText(priceObj.subscribe_price+"魔币");
					if(!priceObj.original_price.equals("0")){
						m6_.setText(priceObj.original_price+"魔币");
					}
					money6 = priceObj.subscribe_price;
					vip_desc6 = priceObj.time_quantum_name;
					v6.setText(priceObj.time_quantum_name);
					vid6 = priceObj.id;
				}else	if(priceObj.time_quantum.equals("+1 years")){
					m12.setText(priceObj.subscribe_price+"魔币");
					if(!priceObj.original_price.equals("0")){
						m12_.setText(priceObj.original_price+"魔币");
					}
					v12.setText(priceObj.time_quantum_name);
					money12 = priceObj.subscribe_price;
					vip_desc12 = priceObj.time_quantum_name;
						// default.
					money = money12;
					vid12 = priceObj.id;
					vid = vid12;
					vip_desc =priceObj.time_quantum_name;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	 }
	 
	@Override
	public void onClick(View v) {
		 // Each tier tap first clears all four check images through reset, then marks one tier and
		 // copies its price, description and id into the fields submit reads.
		 switch (v.getId()) {
		case R.id.t1:
			reset();
			t1.setImageResource(R.drawable.check);
			money = money1;
			vip_desc = vip_desc1;
			vid = vid1;
			break;
		case R.id.t2:
			reset();
			t2.setImageResource(R.drawable.check);
			money = money3;
			vip_desc = vip_desc3;
			vid = vid3;
			break;
		case R.id.t3:
			reset();
			t3.setImageResource(R.drawable.check);
			money = money6;
			vip_desc = vip_desc6;
			vid = vid6;
			break;
		case R.id.t4:
			reset();
			t4.setImageResource(R.drawable.check);
			money = money12;
			vip_desc = vip_desc12;
			vid = vid12;
			break;
		case R.id.submit_button:
			 //judgement Money1 is less than balance
			// if blance is less fill.
			try {
				// Example: with money "30" and a balance of 12.5, 12.5 < 30, so a toast shows and
				// the payment screen opens with price "30". With a balance of 40, the VIP request
				// is sent instead. If money is empty or non-numeric, parsing throws and the click
				// ends with nothing shown.
				double m = Double.parseDouble(money);
				if (FennotroRequest.FennotroBean_Blance < m) {
					Toast.makeText(Fennotro.instance(), R.string.vip_blance_small,
							Toast.LENGTH_SHORT).show();
					RequestPay(money);
				} else {
					//request validate Vip.
					FennotroRequest.requestVip(AccountLoginActivity.sUid, AccountLoginActivity.sToken, vid,
						new FennotroRequest.RequestFinishListener() {
						
						@Override
						public void onRequestFinished() {
							// getActivity() is null-checked because the fragment can be detached
							// by the time the request completes. On success the host returns
							// RESULT_OK and closes.
							Activity activity = getActivity();
							if (activity != null) {
								activity.setResult(Activity.RESULT_OK);
								activity.finish();
							}
						}
						
						@Override
						public void onErrorResponse(com.android.volley.VolleyError error) {
							
						}
					});
				}
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}
		
	 public void reset(){
		 t1.setImageResource(R.drawable.uncheck);
		 t2.setImageResource(R.drawable.uncheck);
		 t3.setImageResource(R.drawable.uncheck);
		 t4.setImageResource(R.drawable.uncheck);
	 }
	 
	 public void RequestPay(String price){// refill money. require money. 
			int REQUEST_CODE_TEMP=1234;
			Intent intentPayment = new Intent(getActivity(),PaymentMainActivity.class);
			try{
				// A null or non-numeric sUid throws here, so the payment screen is not opened and
				// only a stack trace is printed.
				int uid=Integer.parseInt(AccountLoginActivity.sUid);
				intentPayment.putExtra("uid", uid);// uid
				intentPayment.putExtra("price", price);
				startActivityForResult(intentPayment,REQUEST_CODE_TEMP);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	 
	/**
	 * Fetches the balance on a background thread and stores it in the shared static
	 * FennotroBean_Blance. It then shows the balance rounded on the UI thread. onPostExecute reads
	 * the static field, not its string result.
	 */
	class RefreshBalanceTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				float money = getBalanceByLoginId(AccountLoginActivity.sUid);
				System.out.println("money--------------------------" + money);
				FennotroRequest.FennotroBean_Blance = money;
				return money + "";
			} catch (Exception e) {
				// On failure the static balance keeps its previous value. The -1 progress value
				// reaches onProgressUpdate, which only calls super.
				publishProgress(-1);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Any exception while setting the balance text is dropped.
				blance.setText(tip+roundToCents(FennotroRequest.FennotroBean_Blance));
			} catch (Exception e) {
			}
		}
		
		private double roundToCents(double p) { 
			// Rounds half up to two decimals by shifting, adding 0.5 and truncating: 7.256 → 725.6
			// + 0.5 = 726.1 → 726 → 7.26. For values above about 21.4 million, the int cast
			// saturates.
			int i = (int) (p * 100.0 + 0.5); 
			return i / 100.0; 
		} 

		// get balance
		public float getBalanceByLoginId(String loginid) {
			// Returns 0 for the no-data strings or when the JSON lacks a "money" key, because
			// JSONException is caught here. A non-numeric money value or a null response throws
			// out to doInBackground instead.
			float balance = 0.0f;
			String url = "http://market.appstore.example" + "/pay/account/balance/"
					+ loginid;
			String jsoncontent = HttpGetData.downFile(url, FennotroRequest.language_shorthand);
			System.out.println("jsoncontent ======= : " + jsoncontent);

			// The strings "null", "error" and "" are treated as no data and return 0 without
			// parsing.
			if (jsoncontent.equals("null") || jsoncontent.equals("error")
					|| jsoncontent.equals("")) {
				return balance;
			}
			try {
				JSONObject jsonObject = new JSONObject(jsoncontent);
				balance = Float.parseFloat(jsonObject.getString("money"));
				System.out.println("blance ======= : " + balance);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return balance;
		}
	}

}
