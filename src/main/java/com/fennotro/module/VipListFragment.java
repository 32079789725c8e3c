/*
 * Builds the header of a plan list screen and drives a purchase that checks the balance first.
 * onActivityCreated starts three loads: the plan entries and the price tiers through
 * FennotroRequest, with this fragment as listener, and the balance through RefreshBalanceTask.
 * Each request completion calls onRequestFinished, which copies the shared static lists into the
 * header views through fillData and fillprice. Tapping a tile copies that tier's cached price,
 * label and id into money, vip_desc and vid. Submit then compares money with the shared static
 * balance and either buys with vid or opens the payment screen.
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
 * Header of the plan list: shows up to five entries from FennotroRequest.VipDatalist, four price
 * tiles from FennotroRequest.VipPriceslist and the balance. Submit buys the selected plan from the
 * balance, or opens top-up when the balance is short.
 */
public class VipListFragment extends SimpleListFragment implements View.OnClickListener , FennotroRequest.RequestFinishListener
{

	/**
	 * Wraps the shared static FennotroRequest.VipDatalist, which fillData also reads directly.
	 */
	private VipDataAdapter mAdapter;
	private DropDownListView mListView;
	private Button submit_button;
	/**
	 * Four selectable price tiles mapped in onClick to the 1, 3, 6 and 12 month caches; reset and
	 * onClick swap their check and uncheck images.
	 */
	private ImageView t1;
	private ImageView t2;
	private ImageView t3;
	private ImageView t4;
	/**
	 * Current price per tier; the matching m*_ views show the struck-through original price and
	 * the v* views show the tier label.
	 */
	private TextView m1;
	private TextView m3;
	private TextView m6;
	private TextView m12;
	private TextView v1;
	private TextView v3;
	private TextView v6;
	private TextView v12;
	private TextView m1_;
	private TextView m3_;
	private TextView m6_;
	private TextView m12_;
	private TextView blance;
	/**
	 * Prefix from R.string.vip_tip, placed before the rounded balance in blance.
	 */
	private String tip;
	
	private ImageView vip_t1;
	private ImageView vip_t2;
	private ImageView vip_t3;
	private ImageView vip_t4;
	private ImageView vip_t5;
	
	private ImageView vip_adbar;
	
    private TextView vip_title1;
    private TextView vip_title2;
    private TextView vip_title3;
    private TextView vip_title4;
    private TextView vip_title5;
    private TextView vip_subtitle1;
    private TextView vip_subtitle2;
    private TextView vip_subtitle3;
    private TextView vip_subtitle4;
    private TextView vip_subtitle5;
	
	private boolean isRefresh = false;
	
	private VipDatas vipDatas;
	
	/**
	 * Current selection. It is always copied from one tier's cache, so money, vip_desc and vid
	 * match. It stays empty until fillprice sees a "+1 years" entry or a tile is tapped.
	 */
	private String money = "";
	/**
	 * Per-tier caches filled by fillprice and read by the tile clicks.
	 */
	private String money1 = "";
	private String money3 = "";
	private String money6 = "";
	private String money12 = "";
	private float month_price = 0 ;
	private String vip_desc = "";
	private String vip_desc1 = "";
	private String vip_desc3 = "";
	private String vip_desc6 = "";
	private String vip_desc12= "";
	
	private String vid = "";
	private String vid1 = "";
	private String vid3 = "";
	private String vid6 = "";
	private String vid12= "";
	
	ScrollView sv;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The adapter must exist before requestVipData, which receives it; setListAdapter is
		// called again in onRequestFinished after data arrives.
		mAdapter = new VipDataAdapter(getActivity(), FennotroRequest.VipDatalist);
		setListAdapter(mAdapter);
	
		FennotroRequest.requestVipData(mAdapter, this);
		// Content is shown at once rather than a loading state; the header fills in as each
		// request completes.
		mLoadingDataViewManager.setViewState(LoadingDataViewManager.CONTENT);
		
		
		// This fragment is the listener for both requests, so onRequestFinished can run for either
		// one, and each run refills both the entries and the prices.
		FennotroRequest.requestVipPrice( "49" , this);
		
		// The balance loads off the main thread. Submit reads FennotroRequest.FennotroBean_Blance,
		// so a tap before this task finishes compares against whatever value that field already
		// holds.
		RefreshBalanceTask refresh = new RefreshBalanceTask();
		refresh.execute();
	}

	@Override
	public void onRequestFinished()
	{
		Asserts.checkNotNull(mLoadingDataViewManager);
		mLoadingDataViewManager.setViewState(LoadingDataViewManager.CONTENT);
		setListAdapter(mAdapter);
		
		// Exceptions from the refresh and list-bottom calls are swallowed so fillData and
		// fillprice still run.
		try
		{
			mPullToRefreshLayout.setRefreshComplete();
			mListView.onBottomComplete();
			mListView.setOnBottomStyle(false);
		}
		catch (Exception e)
		{
		
		}
		fillData();
		fillprice();
	}
	
	
	
	@Override
	public void onErrorResponse(VolleyError error)
	{
		// Errors take the same path as success, so the header is drawn from whatever the shared
		// lists already hold.
		onRequestFinished();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mListView = (DropDownListView) v.findViewById(android.R.id.list);
		// The real list is android.R.id.list from the superclass layout; the plan views live in a
		// separately inflated header added to it.
		mListView.setEmptyView(v.findViewById(android.R.id.empty));

		mListView.setOnBottomStyle(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.sns_simple_list_fragment_vip, null);
		mListView.addHeaderView(view);
		
		// Every header view from here on is looked up in the inflated header, not in v.
		submit_button = (Button) view.findViewById(R.id.submit_button);
		submit_button.setOnClickListener(this);

		t1 = (ImageView) view.findViewById(R.id.t1);
		t1.setOnClickListener(this);

		t2 = (ImageView) view.findViewById(R.id.t2);
		t2.setOnClickListener(this);

		t3 = (ImageView) view.findViewById(R.id.t3);
		t3.setOnClickListener(this);

		t4 = (ImageView) view.findViewById(R.id.t4);
		t4.setOnClickListener(this);

		m1 = (TextView) view.findViewById(R.id.m1);
		m3 = (TextView) view.findViewById(R.id.m3);
		m6 = (TextView) view.findViewById(R.id.m6);
		m12 = (TextView) view.findViewById(R.id.m12);

		m1_ = (TextView) view.findViewById(R.id.m1_);
		m3_ = (TextView) view.findViewById(R.id.m3_);
		m6_ = (TextView) view.findViewById(R.id.m6_);
		m12_ = (TextView) view.findViewById(R.id.m12_);
		// ORing STRIKE_THRU_TEXT_FLAG into the existing flags keeps the paint's other settings
		// while striking through the original prices.
		m1_.getPaint().setFlags(m1_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		m3_.getPaint().setFlags(m3_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		m6_.getPaint().setFlags(m6_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		m12_.getPaint().setFlags(m12_.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		v1 = (TextView) view.findViewById(R.id.v1);
		v3 = (TextView) view.findViewById(R.id.v3);
		v6 = (TextView) view.findViewById(R.id.v6);
		v12 = (TextView) view.findViewById(R.id.v12);

		blance = (TextView) view.findViewById(R.id.blance);
		tip = this.getResources().getString(R.string.vip_tip);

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
	public void onRefreshStarted(View view)
	{
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	}

	@Override
	public void onDestroyView()
	{

		super.onDestroyView();
	}

	public void fillData()
	{

		try
		{
			// The banner comes from FennotroRequest.VipImagePath whatever the list holds.
			Fennotro.imageLoader.displayImage(FennotroRequest.VipImagePath, vip_adbar);
			
			// i counts every element, nulls included. A null at position 2 leaves slot 2
			// unchanged, and the next entry still goes to slot 3. Elements past the fifth are
			// ignored, so a list of seven fills slots 1 to 5.
			int i = 0;
			for (VipData data : FennotroRequest.VipDatalist)
			{
				i++;
				
				
				
				if(data!=null)
				{
					if(i == 1)
					{
						vip_title1.setText(data.title);
						// excerpt is rendered as HTML through Html.fromHtml.
						vip_subtitle1.setText(Html.fromHtml(data.excerpt));
						Fennotro.imageLoader.displayImage(data.face_path, vip_t1);
					}
					
					if(i == 2)
					{
						vip_title2.setText(data.title);
						vip_subtitle2.setText(Html.fromHtml(data.excerpt));
						Fennotro.imageLoader.displayImage(data.face_path, vip_t2);
					}
					
					if(i == 3)
					{
						vip_title3.setText(data.title);
						vip_subtitle3.setText(Html.fromHtml(data.excerpt));
						Fennotro.imageLoader.displayImage(data.face_path, vip_t3);
					}
					
					if(i == 4)
					{
						vip_title4.setText(data.title);
						vip_subtitle4.setText(Html.fromHtml(data.excerpt));
						Fennotro.imageLoader.displayImage(data.face_path, vip_t4);
					}
					if(i == 5)
					{
						vip_title5.setText(data.title);
						vip_subtitle5.setText(Html.fromHtml(data.excerpt));
						Fennotro.imageLoader.displayImage(data.face_path, vip_t5);
					}
				}
				
			}
						
		}catch (Exception e)
		{
		}
	}
	
	public void fillprice()
	{

		try
		{
			// Tiers are matched by exact time_quantum strings. An entry with any other value is
			// skipped, and a later duplicate overwrites an earlier one.
			for (Price price : FennotroRequest.VipPriceslist)
			{
				if(price.time_quantum.equals("+1 months"))
				{
					m1.setText(price.subscribe_price + "魔币");
					// An original price of "0" leaves the struck-through view with its previous
					// text.
					if(!price.original_price.equals("0"))
					{
						m1_.setText(price.original_price + "魔币");
					}
					money1 = price.subscribe_price;
					v1.setText(price.time_quantum_name);
					
					vip_desc1 = price.time_quantum_name;
					vid1 = price.id;
					
					try
					{
						// Parsed in its own try, so a non-numeric price only skips month_price;
						// the one-month views and caches are already set.
						month_price = Float.parseFloat(price.subscribe_price);
					} catch (Exception e) {
						e.printStackTrace();
					}
								
				}
				
				else if(price.time_quantum.equals("+3 months"))
				{
					m3.setText(price.subscribe_price + "魔币");
					if(!price.original_price.equals("0"))
					{
						m3_.setText(price.original_price + "魔币");
					}
					money3 = price.subscribe_price;
					vip_desc3 = price.time_quantum_name;
					v3.setText(price.time_quantum_name);
					vid3 = price.id;
				}
				
				else if(price.time_quantum.equals("+6 months"))
				{
					m6.setText(price.subscribe_price + "魔币");
					if(!price.original_price.equals("0"))
					{
						m6_.setText(price.original_price + "魔币");
					}
					money6 = price.subscribe_price;
					vip_desc6 = price.time_quantum_name;
					v6.setText(price.time_quantum_name);
					vid6 = price.id;
					
					
				}
				
				else if(price.time_quantum.equals("+1 years"))
				{
					m12.setText(price.subscribe_price + "魔币");
					if(!price.original_price.equals("0"))
					{
						m12_.setText(price.original_price + "魔币");
					}
					
					v12.setText(price.time_quantum_name);
					
					money12 = price.subscribe_price;
					vip_desc12 = price.time_quantum_name;
					// The yearly tier also becomes the default selection, so submit without a tile
					// tap buys the yearly plan; t4's image is not changed here.
					money = money12;
					vid12= price.id;
					vid=vid12;
					vip_desc = price.time_quantum_name;
					
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.submit_button:
			try
			{
		    
				// An empty or non-numeric money throws here, and the catch below ends the click
				// with no message, as happens before any prices arrive.
				double m= Double.parseDouble(money) ;
		
				// Example: with a balance of 30.0 and money "50" the balance is short, so the
				// top-up screen opens for 50. With a balance of 60.0 the plan is bought with vid.
				if (FennotroRequest.FennotroBean_Blance < m)
		        {
		            Toast.makeText(Fennotro.instance(),R.string.vip_blance_small, Toast.LENGTH_SHORT).show();
		            // The full plan price is passed to the payment screen, not the difference from
		            // the balance.
		            RequestPay( money );
		
		        }else{
					FennotroRequest.requestVip(AccountLoginActivity.sUid, AccountLoginActivity.sToken, vid, new FennotroRequest.RequestFinishListener()
					{
						
						@Override
						public void onRequestFinished() {
							// The callback may run after the fragment is detached, when
							// getActivity returns null; then nothing is finished.
							Activity activity = getActivity();
							if (activity != null) {
								// RESULT_OK tells the caller of the host activity that requestVip
								// reported completion.
								activity.setResult(Activity.RESULT_OK);
								activity.finish();
							}
						}
						
						@Override
						public void onErrorResponse(VolleyError error) {
							
						}
					});
				}
			} catch (Exception e) {
			}
			
			
			break;
		case R.id.t1:
			// reset clears all four checks before one is set, so only the tapped tile shows as
			// checked.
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
		default:
			break;
		}
	}
	public void reset()
	{
		t1.setImageResource(R.drawable.uncheck);
		t2.setImageResource(R.drawable.uncheck);
		t3.setImageResource(R.drawable.uncheck);
		t4.setImageResource(R.drawable.uncheck);
	}
	
	/*
	 *  opens the payment screen to top up the balance
	 * */
	public void RequestPay(String price){
		// Started for a result with request code 1234.
		Intent intentPayment = new Intent(getActivity(), PaymentMainActivity.class);
		int uid=0;
	    int requestCodeTemp = 1234;
	    try
	    {
	        // A non-numeric sUid throws here, and the payment screen is not opened. uid is sent as
	        // an int while price stays a string.
	        uid = Integer.parseInt(AccountLoginActivity.sUid);

	        intentPayment.putExtra("uid", uid);
	        intentPayment.putExtra("price", price);
	        
	        startActivityForResult(intentPayment, requestCodeTemp);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }

	}
	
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
	        protected String doInBackground(Void... arg0) {
	        	String blanceString = "";
	            float blence = 0f;
	            try
	            {
	                // Runs off the main thread. The result is stored in
	                // FennotroRequest.FennotroBean_Blance, which submit compares against; a failure
	                // leaves the old value there.
	                blence = getBalanceByLoginId(AccountLoginActivity.sUid);
	                System.out.println("money--------------------------"+blence);

	                FennotroRequest.FennotroBean_Blance = blence;
	                blanceString = blence + "";
	            }
	            catch (Exception e)
	            {
	                publishProgress(-1);
	            }

	            return blanceString;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            try
                {
                    // Reads the shared field rather than result, so after a failed fetch the
                    // previously stored balance is shown.
                    blance.setText(tip + roundToCents(FennotroRequest.FennotroBean_Blance));
                }
	            catch (Exception e)
	            {
                }
	        }
	        private double roundToCents(double p)
	        {
	        	// Adds half a cent and truncates: 3.456 gives 345.6 + 0.5 = 346.1, cast to 346, so
	        	// the result is 3.46.
	        	int cents = (int)(p*100+0.5);
	            return cents/100.0;
	        }
	    public float getBalanceByLoginId(String loginid) {
	    	float   balance = 0;
	    	String url = "https://market.shop.example/pay/account/balance/"
	                + loginid + "";
	        // Blocks on the network, so it must run on the background thread, as it does from
	        // doInBackground.
	        String jsoncontent = HttpGetData.downFile(url, FennotroRequest.language_shorthand);
	        System.out.println("jsoncontent ======= : " + jsoncontent);
	        // The strings "null", "error" and empty count as no data and return 0, which
	        // doInBackground then stores as the balance.
	        if (!jsoncontent.equals("null") && !jsoncontent.equals("error") && !jsoncontent.equals("")) {
	            try {
	                JSONObject jsonObject = new JSONObject(jsoncontent);
	                // A missing money key is caught and returns 0. A non-numeric value throws
	                // NumberFormatException, which is not caught here and reaches the catch in
	                // doInBackground.
	                balance = Float.parseFloat(jsonObject.getString("money"));
	                System.out.println("blance ======= : " + balance);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return balance;
	    }
	}
}
