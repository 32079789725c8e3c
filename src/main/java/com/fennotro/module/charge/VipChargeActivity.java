/*
 * Shows a purchase screen for membership plans: on creation it starts an advert carousel,
 * downloads the standard plan prices, and only after that succeeds downloads the advanced plan
 * prices, building one radio button per plan in each period group. Once both lists are loaded,
 * init wires the listeners that keep the total price label in step with the selection and picks
 * the tier given by the "viplevel" extra. The confirm button reads the chosen pay method and runs
 * one of four payment flows, each sending the selected plan's id to a server and acting on the
 * JSON reply. Success reaches the screen through that reply, through mHandler, through a share
 * callback or through a local broadcast, and each of these sets RESULT_OK and finishes.
 */
package com.fennotro.module.charge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alipay.android.sdk.pay.PayResult;
import com.jallanor.circlelibrary.ImageCycleView;
import com.fennotro.MPay;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.util.FetchJsonTask;
import com.fennotro.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.Fennotro;

public class VipChargeActivity extends Activity {
    /**
     * Price list for the advanced tier; it is downloaded second, by getAdvanceVipInfo, and fills
     * mAVipPriceInfoList.
     */
    static final String AVIP_INFO_URL = "http://market.vendor.example/api/category/subscribing/774/zh.json";
    /**
     * Price list for the standard tier; it is downloaded first, by initPriceInfo, and fills
     * mVipPriceInfoList.
     */
    static final String VIP_INFO_URL = "http://market.vendor.example/api/category/subscribing/49/zh.json";
    /**
     * mHandler acts only on messages with this what value and ignores all others.
     */
    private static final int SDK_PAY_FLAG = 1;

	ImageCycleView 			mCycleView;
	ArrayList<Integer> 		mAdDrawableList 	= new ArrayList<Integer>();
	RadioGroup  			mVipTypeGroup;
	RadioGroup  			mVipPeriodGroup;
	RadioGroup  			mAVipPeriodGroup;
	RadioGroup  			mPayMethodGroup;
	RadioButton 			mOneMonthBtn;
	RadioButton 			mThreeMonthBtn;
	RadioButton 			mSixMonthBtn;
	RadioButton 			mOneYearBtn;
	TextView 				mTotalPriceTV;
	String 					mFormatPrice;
	Button 					mConfirmbtn;
	CircleImageView 		mAvatar;
	/**
	 * Tier chosen on entry: 0 selects the standard group and any other value selects the advanced
	 * group, but init applies it only after both price lists have loaded.
	 */
	int                     mVipType = 0;
	LayoutInflater          mInflater;
	
	/**
	 * Standard plans in server order; entry i belongs to the radio button with tag i and id 1000+i
	 * in mVipPeriodGroup.
	 */
	List<VipPriceInfo>      mVipPriceInfoList = new ArrayList<VipChargeActivity.VipPriceInfo>();
	/**
	 * Advanced plans in server order; entry i belongs to the button with tag i and id 10000+i in
	 * mAVipPeriodGroup.
	 */
	List<VipPriceInfo>      mAVipPriceInfoList = new ArrayList<VipChargeActivity.VipPriceInfo>();
	/**
	 * Receives the result string posted to it by the MPay object that payByAlipay sets up with
	 * setHandler, and maps its status to a toast; only the success status closes the screen with
	 * RESULT_OK.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(Fennotro.instance(), "支付成功", Toast.LENGTH_SHORT)
							.show();
					VipChargeActivity.this.setResult(Activity.RESULT_OK);
					VipChargeActivity.this.finish();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(Fennotro.instance(), "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						if(!TextUtils.equals(resultStatus, "8000")){
							Toast.makeText(Fennotro.instance(), "支付失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdDrawableList.add(R.drawable.vip_advert1);
        mAdDrawableList.add(R.drawable.vip_advert2);

        setContentView(R.layout.activity_vip_charge);

        mVipType = getIntent().getIntExtra("viplevel", 0);

        // Starts the chained price downloads; their callbacks add buttons to mVipPeriodGroup and
        // mAVipPeriodGroup, which are assigned further down in this method.
        initPriceInfo();
        
        mCycleView = (ImageCycleView) findViewById(R.id.adCycleView);
        // No captions are passed, only the two drawable ids added above.
        initCarsuelView(null, mAdDrawableList);

        mTotalPriceTV = (TextView) findViewById(R.id.total_price_tv);
        mFormatPrice = getResources().getString(R.string.real_total_price);
        // Shows a total of 10 until init replaces it with the first plan's price.
        mTotalPriceTV.setText(String.format(mFormatPrice, 10));
        
        mVipPeriodGroup = (RadioGroup) findViewById(R.id.vip_period_group);
        mAVipPeriodGroup = (RadioGroup) findViewById(R.id.avip_period_group);
        mVipTypeGroup = (RadioGroup) findViewById(R.id.vip_type_radiogroup);
        mPayMethodGroup = (RadioGroup) findViewById(R.id.pay_method_group);
        mConfirmbtn = (Button) findViewById(R.id.confirm_pay_btn);
        mConfirmbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any checked id other than the three listed, including -1 when nothing is
                // checked, falls through to payByWechat.
                int checkedId = mPayMethodGroup.getCheckedRadioButtonId();
                if(checkedId == R.id.pay_method_fennotro){
                    payByFennotroCoins();
                }else if(checkedId == R.id.pay_method_wechat_friends){
                    payByWechatFriends();
                }else if(checkedId == R.id.pay_method_alipay){
                	payByAlipay();
                }
                else{
                    payByWechat();
                }
            }
        });
        
        //注册充值结果的接收器
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Fennotro.instance());
        // WeChat payment results arrive as local broadcasts with this action; the receiver is
        // removed again in onDestroy.
        IntentFilter filter = new IntentFilter("fennotro.intent.action.WECHAT_PAY_RESULT");
        lbm.registerReceiver(mWechatResultReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Fennotro.instance());
        // Paired with the registration in onCreate; both go through the LocalBroadcastManager
        // obtained from Fennotro.instance().
        lbm.unregisterReceiver(mWechatResultReceiver);
    }
    
    /**
     * Called only from getAdvanceVipInfo, after both price lists and their buttons exist, because
     * the listeners and the initial price lookup index into both lists.
     */
    void init(){
        mVipPeriodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = (RadioButton) group.findViewById(checkedId);
                // The button's tag is its list index: for example, the third standard button has
                // tag 2, so the label shows mVipPriceInfoList.get(2).price.
                mTotalPriceTV.setText(String.format(mFormatPrice, mVipPriceInfoList.get((Integer)btn.getTag()).price));
            }
        });
        mAVipPeriodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = (RadioButton) group.findViewById(checkedId);
                mTotalPriceTV.setText(String.format(mFormatPrice, mAVipPriceInfoList.get((Integer)btn.getTag()).price));
            }
        });
        
        // Switching tier shows that tier's period group, hides the other one, and recomputes the
        // price from that group's checked id.
        mVipTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = (RadioButton) group.findViewById(checkedId);
                if(checkedId == R.id.normal_vip){
                    mVipPeriodGroup.setVisibility(View.VISIBLE);
                    mAVipPeriodGroup.setVisibility(View.INVISIBLE);
                    // The checked id minus the 1000 base gives the list index; for example, id
                    // 1001 maps to entry 1.
                    mTotalPriceTV.setText(String.format(mFormatPrice, mVipPriceInfoList.get(mVipPeriodGroup.getCheckedRadioButtonId() - 1000).price));
                }else{
                    mAVipPeriodGroup.setVisibility(View.VISIBLE);
                    mVipPeriodGroup.setVisibility(View.INVISIBLE);
                    // Same lookup for the advanced group, with 10000 as the base.
                    mTotalPriceTV.setText(String.format(mFormatPrice, mAVipPriceInfoList.get(mAVipPeriodGroup.getCheckedRadioButtonId() - 10000).price));
                }
            }
        });
        
        mPayMethodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                }
            }
        });
        // Both period groups had their first button checked while loading, so entry 0 of the
        // chosen tier matches what is selected.
        if(mVipType == 0){
            mVipTypeGroup.check(R.id.normal_vip);
            mTotalPriceTV.setText(String.format(mFormatPrice, mVipPriceInfoList.get(0).price));
        }else{
            mVipTypeGroup.check(R.id.advance_vip);
            mTotalPriceTV.setText(String.format(mFormatPrice, mAVipPriceInfoList.get(0).price));
        }
    }
    
    /**
     * Asks the server for a prepay id for the selected plan, with the plan id and user name in the
     * query string, and hands that id to MPay.payByWechat. In this class, only
     * mWechatResultReceiver closes the screen after this flow.
     */
    void payByWechat(){
        URL url = null;
        
        final VipPriceInfo info = getCurrentPriceInfo();
        
        try {
            url = new URL("http://wx.vendor.example/appprepay.json?id=" + info.id + "&type=5&appid=YOUR_WECHAT_APP_ID&uid=" + Fennotro.getUserName() + "&amount=1");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        
        AsyncTask<URL, Integer, String> asyncTask = new AsyncTask<URL, Integer, String>(){
            @Override
            protected String doInBackground(URL... urls) {
                String result = null;
                try{
                    // Runs off the main thread; any exception, including one from a null URL, is
                    // caught and leaves result null, which onPostExecute reports as a failure.
                    HttpURLConnection connection = (HttpURLConnection)urls[0].openConnection();
                    // The POST has no body; all parameters travel in the URL built above.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.connect();
                    
                    result = Utils.inputStreamToString(connection.getInputStream(), "UTF-8");
                }catch(Exception e){
                    e.printStackTrace();
                }
                return result;
            }
            @Override
            protected void onPostExecute(String result) {
                String errDesc = "";
                // A reply counts as success only with code 200; otherwise data.desc is added to
                // the failure toast, and if reading it throws, errDesc stays empty.
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject obj = new JSONObject(result);
                        if(obj.getInt("code") == 200){
		                    String prepay_id = obj.getJSONObject("data").getString("prepay_id");
                                        MPay pay = new MPay();
                                pay.payByWechat(prepay_id);
                            return;
                        }
                        errDesc = obj.getJSONObject("data").getString("desc");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
                Toast.makeText(Fennotro.instance(), "支付失败。"+errDesc, Toast.LENGTH_LONG).show();
            }
        };
        
        asyncTask.execute(url);
    }
    
    /**
     * Maps the checked period button back to its list entry by subtracting the id base used when
     * the buttons were built (1000 for standard, 10000 for advanced). It depends on a period
     * button being checked, which the loaders ensure by checking the first one.
     */
    VipPriceInfo getCurrentPriceInfo(){
        VipPriceInfo info;
        if(mVipTypeGroup.getCheckedRadioButtonId() == R.id.normal_vip){
            info = mVipPriceInfoList.get(mVipPeriodGroup.getCheckedRadioButtonId() - 1000);
        }else{
            info = mAVipPriceInfoList.get(mAVipPeriodGroup.getCheckedRadioButtonId() - 10000);
        }
        return info;
    }
    
    void payByWechatFriends(){
        // This flow needs the app with package com.tencent.mm; without it, only a toast is shown
        // and no order is created.
        if(!Utils.isPackageInstalled(Fennotro.instance(), "com.tencent.mm")) {
            Toast.makeText(this, R.string.wechat_not_installed, Toast.LENGTH_LONG).show();
        } else {
            final VipPriceInfo info = getCurrentPriceInfo();
            HttpPost post = new HttpPost("http://market.vendor.example/appprepay.json");
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("id", info.id));
            nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(5)));
            nameValuePairs.add(new BasicNameValuePair("uid", Fennotro.getUserName()));
            nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(1)));
            // These are the same form fields that payByAlipay sends, with ptype added.
            nameValuePairs.add(new BasicNameValuePair("ptype", "wxpay"));

            UrlEncodedFormEntity entity;
            try {
                // If encoding the form fails, a toast is shown and the payment is abandoned before
                // any request is made.
                entity = new UrlEncodedFormEntity(nameValuePairs);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_SHORT).show();
                return;
            } 
            
            post.setEntity(entity);
            FetchJsonTask task = new FetchJsonTask(){
                @Override
                protected void onPostExecute(String result) {
                    String errDesc = "";
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject obj = new JSONObject(result);
                            if(obj.getInt("code") == 200){
                                // This flow reads the order id from data.id, not from
                                // data.prepay_id as payByWechat does.
                                String prepay_id = obj.getJSONObject("data").getString("id");
                                Bitmap bitmap = BitmapFactory.decodeResource(VipChargeActivity.this.getResources(), R.drawable.pay_by_wechat_friends);
                                Wechat.ShareParams sp = new Wechat.ShareParams();
                                sp.setTitle(VipChargeActivity.this.getString(R.string.pay_for_me));
                                sp.setText("我想成为爱易课的会员，好好学习天天向上，土豪，求付一下款！");
                                sp.setImageData(bitmap);
                                // The shared web page carries the order id in its o parameter.
                                sp.setUrl("http://wx.vendor.example/helppay.html?o=" + prepay_id);
                                sp.setShareType(Platform.SHARE_WEBPAGE);
                                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                                // A completed share counts as completion and closes the screen
                                // with RESULT_OK; an error or a cancel only logs and leaves the
                                // screen open.
                                wechat.setPlatformActionListener(new PlatformActionListener() {
                                    @Override
                                    public void onError(Platform platform, int action, Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                    @Override
                                    public void onComplete(Platform platform, int action,
                                            HashMap<String, Object> res) {
                                        Log.i("SHARE", "onComplete arg1 is:" + action);
                                        
                                        VipChargeActivity.this.setResult(Activity.RESULT_OK);
                                        VipChargeActivity.this.finish();
                                    }
                                    @Override
                                    public void onCancel(Platform platform, int action) {
                                        Log.i("SHARE", "onCancel arg1 is:" + action);
                                    }
                                });
                                wechat.share(sp);
                                
                                // Returning here skips the failure toast below.
                                return;
                            }
                            errDesc = obj.getJSONObject("data").getString("desc");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                    }
                    Toast.makeText(Fennotro.instance(), "支付失败。"+errDesc, Toast.LENGTH_LONG).show();
                }
            };
            task.execute(post);
        }
    }
    /**
     * Creates an order for the selected plan, then passes the reply's title, desc, total and id to
     * MPay with mHandler attached, so the payment status ends up in mHandler's handling.
     */
    void payByAlipay(){
    	final VipPriceInfo info = getCurrentPriceInfo();
        HttpPost post = new HttpPost("http://market.vendor.example/appprepay.json");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", info.id));
        nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(5)));
        nameValuePairs.add(new BasicNameValuePair("uid", Fennotro.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(1)));

        UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_SHORT).show();
            return;
        } 
        
        post.setEntity(entity);
        FetchJsonTask task = new FetchJsonTask(){
            @Override
            protected void onPostExecute(String result) {
                String errDesc = "";
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject obj = new JSONObject(result);
                        if(obj.getInt("code") == 200){
                        	JSONObject data = obj.getJSONObject("data");
                            String prepay_id = data.getString("id");
                            String title = data.getString("title");
                            String desc = data.getString("desc");
                            String price = data.getString("total");
                            MPay pay = new MPay();
                            pay.setHandler(mHandler);
                        	pay.payByAlipay(title, desc, price, prepay_id, 5);
                            return;
                        }
                        // On a non-200 code the error text is read from data.desc; if that throws,
                        // the toast shows no detail.
                        JSONObject data = obj.getJSONObject("data");
                        errDesc = data.getString("desc");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
                Toast.makeText(Fennotro.instance(), "支付失败。"+errDesc, Toast.LENGTH_LONG).show();
            }
        };
        task.execute(post);
	}
    /**
     * Buys the plan from the account balance in a single server call, sending the login token held
     * in AccountLoginActivity.sToken. Both uid and touid carry the current user, so the membership
     * goes to the buyer.
     */
    void payByFennotroCoins(){
        final VipPriceInfo info = getCurrentPriceInfo();
        HttpPost post = new HttpPost("http://account.vendor.example/buyvip.json");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("vid", info.id));
        nameValuePairs.add(new BasicNameValuePair("token", AccountLoginActivity.sToken));
        nameValuePairs.add(new BasicNameValuePair("uid", Fennotro.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("touid", Fennotro.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("dataCategory", "payvip"));
        // Language code of the current locale, for example zh for a Chinese locale.
        nameValuePairs.add(new BasicNameValuePair("lang", getResources().getConfiguration().locale.getLanguage()));

        UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_SHORT).show();
            return;
        } 
        
        post.setEntity(entity);
        FetchJsonTask task = new FetchJsonTask(){
            @Override
            protected void onPostExecute(String result) {
                String errDesc = "";
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject obj = new JSONObject(result);
                        int retCode = obj.getInt("code");
                        // Unlike the other flows, this endpoint reports success as code 1 and puts
                        // its error text in a top-level msg field.
                        if(retCode == 1){
                            Toast.makeText(Fennotro.instance(), "支付成功。", Toast.LENGTH_LONG).show();
                            VipChargeActivity.this.setResult(Activity.RESULT_OK);
                            VipChargeActivity.this.finish();
                            return;
                        }
                        errDesc = obj.getString("msg");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
                Toast.makeText(Fennotro.instance(), "支付失败。"+errDesc, Toast.LENGTH_LONG).show();
            }
        };
        task.execute(post);
    }
    
	/**
	 * First of two chained downloads: it fills mVipPriceInfoList and the standard group, then
	 * calls getAdvanceVipInfo. An empty reply, a status other than 200, or any parse error shows a
	 * network error and closes the screen.
	 */
	private void initPriceInfo(){
	    mInflater = LayoutInflater.from(this);
	    HttpGet get = new HttpGet(VIP_INFO_URL);
	    FetchJsonTask task = new FetchJsonTask(){
	        protected void onPostExecute(String result) {
	            if (!TextUtils.isEmpty(result)) {
	                try {
	                    JSONObject obj = new JSONObject(result);
	                    if(obj.getInt("status") == 200){
	                        JSONArray infoArray = obj.getJSONObject("data").getJSONArray("prices");
	                        for (int i = 0; i < infoArray.length(); i++) {
	                            JSONObject info = (JSONObject) infoArray.get(i);
	                            VipPriceInfo item = new VipPriceInfo();
	                            item.id = info.getString("id");
	                            item.name = info.getString("time_quantum_name");
	                            item.price = info.getString("subscribe_price");
	                            item.extra = info.getString("introduction");
	                            mVipPriceInfoList.add(item);
	                            
	                            // Each name gets 11 spaces of padding, which the block below
	                            // adjusts by twice the length difference from the previous name.
	                            // For example, with a previous name of 3 characters, a 4-character
	                            // name drops 2 spaces to 9, and a 2-character name gains 2 spaces
	                            // to 13.
	                            String name = item.name + "           ";
	                            RadioButton btn = (RadioButton) mInflater.inflate(R.layout.vip_period_radio, null);
	                            // Align the price column with the previous entry's name length
	                            if(i > 0){
	                                VipPriceInfo previous = mVipPriceInfoList.get(i - 1);
	                                int dist = item.name.length() - previous.name.length();
	                                if(dist > 0){
	                                    name = name.substring(0, name.length() - dist*2);
	                                    
	                                }else if(dist < 0){
	                                    for(int j = 0; j < -dist*2; j++){
	                                        name = name + ' ';
	                                    }
	                                }
	                            }
	                            String text = name + "￥" + item.price;
	                            if(!TextUtils.isEmpty(item.extra)){
	                                text = text + '(' + item.extra + ')';
	                            }
	                            
	                            btn.setText(text);
	                            // The tag holds the list index for the period listener, and the id
	                            // 1000+i lets getCurrentPriceInfo and the tier listener recover
	                            // the same index from the checked id.
	                            btn.setTag(Integer.valueOf(i));
	                            mVipPeriodGroup.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	                            btn.setId(1000+i);
	                        }
	                        // Checks the first plan, so a period is selected before any payment
	                        // can start.
	                        mVipPeriodGroup.check(1000);
	                        
	                        // The advanced list loads only after the standard list has succeeded.
	                        getAdvanceVipInfo();
	                        return;
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            // The screen cannot work without prices, so every failure path closes it.
	            Toast.makeText(VipChargeActivity.this, R.string.network_err, Toast.LENGTH_LONG).show();;
	            VipChargeActivity.this.finish();
	        }
	        
	    };
	    
	    task.execute(get);
	}
	
	/**
	 * Second download, reading the same reply shape as initPriceInfo but with fixed padding and
	 * ids based at 10000; on success it calls init, and on any failure it shows a network error
	 * and closes the screen.
	 */
	private void getAdvanceVipInfo(){
	    HttpGet get = new HttpGet(AVIP_INFO_URL);
        FetchJsonTask task = new FetchJsonTask(){
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if(obj.getInt("status") == 200){
                            JSONArray infoArray = obj.getJSONObject("data").getJSONArray("prices");
                            for (int i = 0; i < infoArray.length(); i++) {
                                JSONObject info = (JSONObject) infoArray.get(i);
                                VipPriceInfo item = new VipPriceInfo();
                                item.id = info.getString("id");
                                item.name = info.getString("time_quantum_name");
                                item.price = info.getString("subscribe_price");
                                item.extra = info.getString("introduction");
                                mAVipPriceInfoList.add(item);
                                
                                RadioButton btn = (RadioButton) mInflater.inflate(R.layout.vip_period_radio, null);
                                String text = item.name + "           ￥" + item.price;
                                if(!TextUtils.isEmpty(item.extra)){
                                    text = text + '(' + item.extra + ')';
                                }
                                
                                btn.setText(text);
                                btn.setTag(Integer.valueOf(i));
                                mAVipPeriodGroup.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                btn.setId(10000+i);
                            }
                            mAVipPeriodGroup.check(10000);
                            
                            // This is the only call to init, so the selection listeners exist only
                            // after both lists have loaded.
                            init();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(VipChargeActivity.this, R.string.network_err, Toast.LENGTH_LONG).show();;
                VipChargeActivity.this.finish();
            }
            
        };
        
        task.execute(get);
	}
    
	/**
	 * Binds the resource ids to the carousel and starts cycling; every image click opens the same
	 * member page through a BROWSE intent, and a failure to start it is only logged.
	 */
	public void initCarsuelView(ArrayList<String> imageDescList,
								ArrayList<Integer> idList) {

		ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
			@Override
			public void onImageClick(int position, View imageView) {
			    try{
                    Intent it = new Intent("fennotro.intent.action.BROWSE");
                    it.setData(Uri.parse("http://m.vendor.example/member/index.html"));
                    startActivity(it);
			    }catch(Exception e){
			        e.printStackTrace();
			    }
			}

			@Override
			public void displayImage(int drawableId, ImageView imageView) {
				// The carousel passes back the ids given in idList, so each one is a drawable
				// resource.
				imageView.setImageResource(drawableId);
			}
		};

		//设置图片及监听   
		mCycleView.setImageResources(imageDescList, idList,
				mAdCycleViewListener);

		//开始轮播  
		mCycleView.startImageCycle();
	}
	
	/**
	 * One plan row from a price reply. All four fields keep the reply's strings: price is shown
	 * as-is in the labels, and extra appears in parentheses only when it is not empty.
	 */
	static class VipPriceInfo{
	    String id;
	    String name;
	    String price;
	    String extra;
	}

    /**
     * Only code 0 closes the screen with RESULT_OK. When the extra is absent the default -1
     * applies, and that value, like any other non-zero code, is ignored and leaves the user on the
     * screen.
     */
    private BroadcastReceiver mWechatResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra("code", -1);
            switch(code){
            case 0:
                VipChargeActivity.this.setResult(RESULT_OK);
                VipChargeActivity.this.finish();
                break;
            }
        }
    };
}
