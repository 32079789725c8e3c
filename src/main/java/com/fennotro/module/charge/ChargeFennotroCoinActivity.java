/*
 * Runs a coin-charge screen where the user picks a preset amount or types one, and pays by one of
 * three routes. The amount EditText and the preset RadioGroup keep each other in sync, and each
 * text change refreshes the coin, bonus and price labels. The confirm button posts the amount to a
 * server to get an order id, then hands it to MPay for WeChat or Alipay, or shares a pay-for-me
 * link through ShareSDK. Success arrives by three routes (mHandler, a local broadcast, or the
 * share listener), and each sets RESULT_OK and finishes. The receiver is registered in onCreate
 * and must be unregistered in onDestroy on the same manager.
 */
package com.fennotro.module.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alipay.android.sdk.pay.PayResult;
import com.fennotro.MPay;
import com.fennotro.R;
import com.fennotro.util.FetchJsonTask;
import com.fennotro.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.Fennotro;

public class ChargeFennotroCoinActivity extends Activity {
	ImageView mAdImageView;
	TextView mTotalPriceTV;
	TextView mSelectedAmountTV;
	EditText mAmountET;
	RadioGroup mChargeAmountGroup;
	RadioGroup mPayMethodGroup;
	Button mConfirmbtn;
	LayoutInflater mInflater;
	/**
	 * Format string read once in onCreate and reused on every text change to render the price.
	 */
	String mFormatPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_mofingcoin);

		mAdImageView = (ImageView)findViewById(R.id.adImageView);
		mTotalPriceTV = (TextView)findViewById(R.id.total_price_tv);
		mFormatPrice = getResources().getString(R.string.real_total_price);
		// The initial price of 50 matches the charge_amount_1 preset that is checked at the end of
		// onCreate.
		mTotalPriceTV.setText(String.format(mFormatPrice, 50));
		mChargeAmountGroup = (RadioGroup)findViewById(R.id.charge_amount_group);
		// The listener must be attached before the check at the end of onCreate, so that check
		// writes "50" into the EditText and fills the labels.
		mChargeAmountGroup.setOnCheckedChangeListener(mChargeAmoutnOnCheckedChangeListener);
		mPayMethodGroup = (RadioGroup)findViewById(R.id.pay_method_group);
		mConfirmbtn = (Button)findViewById(R.id.confirm_pay_btn);
		mConfirmbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any other id, including -1 when nothing is checked, falls through to
				// payByWechat.
				int checkedId = mPayMethodGroup.getCheckedRadioButtonId();
				if(checkedId == R.id.pay_method_wechat_friends) {
					payByWechatFriends();
				} else if(checkedId == R.id.pay_method_alipay) {
					payByAlipay();
				} else {
					payByWechat();
				}
			}
		});
		mAmountET = (EditText)findViewById(R.id.charge_amount_et);
		mSelectedAmountTV = (TextView)findViewById(R.id.selected_amount_tv);
		mAmountET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The listener is detached so that check() below does not call setText back into
                // this EditText, which would re-enter onTextChanged repeatedly; it is restored
                // right after.
                mChargeAmountGroup.setOnCheckedChangeListener(null);
                // Only exact strings match a preset, so "050" or "50 " clears the selection
                // instead.
                if("50".equals(s.toString())) {
            	    mChargeAmountGroup.check(R.id.charge_amount_1);
                } else if("100".equals(s.toString())) {
                	mChargeAmountGroup.check(R.id.charge_amount_2);
                } else if("200".equals(s.toString())) {
                	mChargeAmountGroup.check(R.id.charge_amount_3);
                } else if("500".equals(s.toString())) {
                	mChargeAmountGroup.check(R.id.charge_amount_4);
                } else {
                	mChargeAmountGroup.clearCheck();
                }
                mChargeAmountGroup.setOnCheckedChangeListener(mChargeAmoutnOnCheckedChangeListener);
                int totalCoins = getChargeCoinAmount();
                // The bonus is a tenth of the coins, using integer division: typing 125 shows 125
                // and 12, and typing 5 shows 5 and 0.
                int presentCoins = totalCoins / 10;
                mSelectedAmountTV.setText(getString(R.string.selected_charge_amount, totalCoins, presentCoins));
                // The displayed price equals the coin count, parsed again by getChargeCoinAmount.
                mTotalPriceTV.setText(String.format(mFormatPrice, getChargeCoinAmount()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
		});
        // This fires the listener, which sets the text to "50", and onTextChanged then fills both
        // labels.
        mChargeAmountGroup.check(R.id.charge_amount_1);
        
        // Registered on the manager of Fennotro.instance() rather than this activity, and
        // onDestroy unregisters from that same instance.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Fennotro.instance());
        IntentFilter filter = new IntentFilter("fennotro.intent.action.WECHAT_PAY_RESULT");
        lbm.registerReceiver(mWechatResultReceiver, filter);
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Fennotro.instance());
        lbm.unregisterReceiver(mWechatResultReceiver);
    }
	
	/**
	 * Returns 0 when the field is empty, not numeric, or outside int range, because every
	 * exception is swallowed; each pay method sends this value as "id".
	 */
	public int getChargeCoinAmount() {
		int total = 0;
		try {
			total = Integer.parseInt(mAmountET.getText().toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return total;
	}
	
    /**
     * Only messages whose what equals this value are acted on by mHandler; others are ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" closes the screen with RESULT_OK. "8000" only shows a toast
                    // and leaves the screen open, and any other status shows a failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(Fennotro.instance(), "支付成功",
                                Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(Fennotro.instance(), "支付结果确认中",
                                Toast.LENGTH_SHORT).show();

                    } else if(!TextUtils.equals(resultStatus, "8000")){
                        Toast.makeText(Fennotro.instance(), "支付失败",
                                Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        };
    };
    
	/**
	 * Only the four preset ids write text; the -1 from clearCheck takes the default branch and
	 * leaves the typed amount untouched.
	 */
	RadioGroup.OnCheckedChangeListener mChargeAmoutnOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId) {
			case R.id.charge_amount_1:
				mAmountET.setText("50");
				break;
			case R.id.charge_amount_2:
				mAmountET.setText("100");
				break;
			case R.id.charge_amount_3:
				mAmountET.setText("200");
				break;
			case R.id.charge_amount_4:
				mAmountET.setText("500");
				break;
			default:
				break;
			}
		}
	};
	
	void payByWechat() {
		URL url = null;
		try {
			// If the URL is malformed, url stays null. openConnection then throws inside
			// doInBackground, the exception is caught there, and the flow ends in the failure
			// toast.
			url = new URL("http://pay.example/appprepay.json?id=" + getChargeCoinAmount() + "&type=11&appid=YOUR_WECHAT_APP_ID&uid=" + Fennotro.getUserName() + "&amount=1");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// The request runs in doInBackground off the main thread, and onPostExecute handles the
		// reply on the UI thread.
		new AsyncTask<URL, Integer, String>() {
			@Override
			protected String doInBackground(URL... params) {
				String result = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) params[0].openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.connect();
					// Any exception while connecting or reading leaves result null, which leads
					// straight to the generic failure toast.
					result = Utils.inputStreamToString(connection.getInputStream(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				String errDesc = "";
				// The expected reply has an int "code"; on 200 it has data.prepay_id, otherwise
				// data.desc is appended to the toast. A JSON parse error falls through with an
				// empty errDesc.
				if(!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt("code") == 200) {
							String prepay_id = obj.getJSONObject("data").getString("prepay_id");
							MPay pay = new MPay();
							// The outcome of the WeChat payment is not returned here; it arrives
							// later through mWechatResultReceiver.
							pay.payByWechat(prepay_id);
							return;
						} else {
							errDesc = obj.getJSONObject("data").getString("desc");
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(Fennotro.instance(), "支付失败。" + errDesc, Toast.LENGTH_LONG).show();
			}
		}.execute(url);
	}
	
	void payByWechatFriends() {
		// Without the WeChat package no request is sent and only a toast is shown.
		if(!Utils.isPackageInstalled(Fennotro.instance(), "com.tencent.mm")) {
			Toast.makeText(this, R.string.wechat_not_installed, Toast.LENGTH_LONG).show();
		} else {
			HttpPost post = new HttpPost("http://shop.example/appprepay.json");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(getChargeCoinAmount())));
			nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(11)));
			nameValuePairs.add(new BasicNameValuePair("uid", Fennotro.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(1)));
			// Same fields as payByAlipay, plus ptype, which selects WeChat for the order created
			// for a friend to pay.
			nameValuePairs.add(new BasicNameValuePair("ptype", "wxpay"));
			UrlEncodedFormEntity entity;
			try {
				// An encoding failure aborts before any request is made.
				entity = new UrlEncodedFormEntity(nameValuePairs);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_SHORT).show();
				return;
			}
			post.setEntity(entity);
			new FetchJsonTask() {
				@Override
				protected void onPostExecute(String result) {
					String errDesc = "";
					if(!TextUtils.isEmpty(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 200) {
								// 0. 获得prepay_id
								String prepay_id = obj.getJSONObject("data").getString("id");
								// 1. 设定分享链接
								// 2. 分享
								Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pay_by_wechat_friends);
								Wechat.ShareParams sp = new Wechat.ShareParams();
								sp.setTitle(getString(R.string.pay_for_me));
								sp.setText("我正在爱易课好好学习，天天向上，需要魔币充值！土豪，求付一下款！"); 
								sp.setImageData(bitmap);
								// The link carries the order id from data.id, so the recipient can
								// pay that order.
								sp.setUrl("http://pay.example/helppay.html?o=" + prepay_id);
								sp.setShareType(Platform.SHARE_WEBPAGE);
								Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
								// Only onComplete closes the screen; onError and onCancel just
								// log, so the user stays here to retry or choose another method.
								wechat.setPlatformActionListener(new PlatformActionListener() {
									@Override
									public void onError(Platform platform, int action, Throwable throwable) {
										throwable.printStackTrace();
									}
									
									@Override
									public void onComplete(Platform platform, int action,
											HashMap<String, Object> res) {
										Log.i("SHARE", "onComplete arg1 is:" + action); 
										// RESULT_OK here means the share finished, not that the
										// friend has paid.
										setResult(RESULT_OK);
										finish();
									}
									
									@Override
									public void onCancel(Platform platform, int action) {
										Log.i("SHARE", "onCancel arg1 is:" + action);
									}
								});
								wechat.share(sp);
								// Returning skips the failure toast at the end of the method,
								// which is reached only on an empty reply, a parse error or a
								// non-200 code.
								return;
							} else {
								errDesc = obj.getJSONObject("data").getString("desc");
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					Toast.makeText(Fennotro.instance(), "支付失败。" + errDesc, Toast.LENGTH_LONG).show();
				}
			}.execute(post);
		}
	}
	
	void payByAlipay() {
		HttpPost post = new HttpPost("http://shop.example/appprepay.json");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(getChargeCoinAmount())));
		nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(11)));
		nameValuePairs.add(new BasicNameValuePair("uid", Fennotro.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(1)));
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Toast.makeText(this, "Illgal charactor!", Toast.LENGTH_SHORT).show();
			return;
		}
		post.setEntity(entity);
		// FetchJsonTask executes the post; this override handles the reply string in the same way
		// as the other two methods.
		new FetchJsonTask() {
			@Override
			protected void onPostExecute(String result) {
				String errDesc = "";
				if(!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt("code") == 200) {
							JSONObject data = obj.getJSONObject("data");
							// The order id, title, description and total all come from the server
							// reply, not from local values.
							String prepay_id = data.getString("id");
							String title = data.getString("title");
							String desc = data.getString("desc");
							String price = data.getString("total");
							MPay pay = new MPay();
							// The handler must be set before payByAlipay, so that the Alipay
							// outcome can reach mHandler.handleMessage.
							pay.setHandler(mHandler);
							pay.payByAlipay(title, desc, price, prepay_id, 5);
							return;
						} else {
							JSONObject data = obj.getJSONObject("data");
							errDesc = data.getString("desc");
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// One toast covers every failure path, and it includes the server's desc only when
				// the reply reported a non-200 code.
				Toast.makeText(Fennotro.instance(), "支付失败。" + errDesc, Toast.LENGTH_LONG).show();
			}
		}.execute(post);
	}
	
    private BroadcastReceiver mWechatResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		   // A missing "code" extra reads as -1 and is ignored, like every value except 0.
		   int code = intent.getIntExtra("code", -1);
		   switch (code) {
		   case 0:// 支付成功
			   // Qualified with the outer class because the call is made inside the anonymous
			   // receiver; only code 0 closes the screen with RESULT_OK.
			   ChargeFennotroCoinActivity.this.setResult(RESULT_OK);
			   finish();
		       break;
		   default:
		       break;
		   }
		}
    };
}
