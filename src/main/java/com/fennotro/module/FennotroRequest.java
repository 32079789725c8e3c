/*
 * Holds app-wide state in static fields and sends the app's HTTP calls through the shared Volley
 * queue `Fennotro.mRequestQueue`. Each request method builds a URL, and for POSTs a form-parameter
 * map, then queues either a GsonRequest that maps the reply onto a model class or a
 * FennotroJsonObjectRequest that reads fields from the raw JSON. Response callbacks copy results
 * into the static fields here (prices, VIP data, user and account info, paging state) or into a
 * caller's adapter. They then report to the caller's RequestFinishListener. Other screens read
 * these fields later, so a field holds useful data only after its request has succeeded.
 */
package com.fennotro.module;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.module.withdraw.Account;
import com.fennotro.module.withdraw.AccountWithdraw;
import com.fennotro.module.withdraw.AccountWithdraws;
import com.fennotro.module.withdraw.UserInfo;
import com.fennotro.module.withdraw.WithdrawBucketAdapter;
import com.fennotro.teacher.ModelListAdapter;
import com.fennotro.teacher.PageManager;
import com.fennotro.teacher.Templet;
import com.fennotro.teacher.Templets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.Fennotro;

public class FennotroRequest
{
	/**
	 * Read by setPrice to choose the currency column; the comparison ignores case, so "ZH" and
	 * "zh" behave the same.
	 */
	public static String language_shorthand    = "zh";
	
	public static double FennotroBean_Blance     = 0.0;	// 魔币余额
	
	public static ArrayList<Price> VipPriceslist = new ArrayList<Price>();			// 普通VIP的价格
	public static ArrayList<Price> AdvancedVipPriceslist = new ArrayList<Price>();	// 高级VIP的价格
	public static ArrayList<Price> SuperVipPriceslist = new ArrayList<Price>();		// 超级VIP的价格
	
	public static ArrayList<VipData> VipDatalist = new ArrayList<VipData>();		// 普通VIP的内容
	public static ArrayList<VipData> AdvancedVipDatalist = new ArrayList<VipData>();// 高级VIP的内容
	public static ArrayList<VipData> SuperVipDatalist = new ArrayList<VipData>();	// 超级VIP的内容
	
	public static ArrayList<String> AdNumList  = new ArrayList<String>();
	
	/**
	 * Replaced by requestVipData with the `parent` object of the ordinary VIP reply; it keeps this
	 * empty instance until that request succeeds.
	 */
	public static VipData VipParentData = new VipData();
	/**
	 * Replaced by requestAdvancedVipData with the `parent` object of the advanced VIP reply.
	 */
	public static VipData AdvancedVipParentData = new VipData();
	
	/**
	 * Shared by every GsonRequest here. Under Volley's DefaultRetryPolicy each retry adds timeout
	 * × multiplier to the timeout. The first try waits 4000 ms, the first retry 12000 ms and the
	 * second retry 36000 ms, giving three attempts in all.
	 */
	private static final int REQUEST_TIMEOUT_MS     = 4 * 1000;	/* Volley retry parameters */
	private static final int REQUEST_MAX_RETRIES    = 2;
	private static final float REQUEST_BACKOFF_MULT = 2f;
	
	
	public static JSONObject mTemplet_json;		// 保存当前需要生成视频的模板
	public static Templet mTemplet   = new Templet();
	
	public static String VipImagePath = "";
	public static String AdvancedVipImagePath = "";
	public static String SuperVipImagePath = "";
	
	public static String upload_face_url   = "";	/* 用来上传文件（头像） */
	public static String templet_face_url  = "";	/* 模板封面图 */
	/**
	 * Stays null until requestUserInfo gets a reply that it can process without an exception.
	 */
	public static UserInfo userInfo		   = null;	/* 用户信息 */
	/**
	 * Replaced wholesale by requestVipInfo with whatever object Gson builds from the reply; no
	 * status field is checked first.
	 */
	public static VipInfo sVipInfo		   = new VipInfo();
	
	/**
	 * requestModelList copies the server's page, count and pageCount into this manager before it
	 * touches the adapter, so paging state matches the last page loaded.
	 */
	public static PageManager TempletListPageManager = new PageManager();	// 模板列表
	/**
	 * Filled by requestWithdrawList the same way, from the `current`, `count` and `pageCount`
	 * fields of the reply.
	 */
	public static PageManager WithdrawListPageManager = new PageManager();	// 我要提现界面提现列表
	
	/**
	 * Last `code` value returned by either requestPayPassword overload, stored before success or
	 * failure is decided, so both callbacks can read it.
	 */
	public static int PayPasswordCode;
	
	public static int VideoRecordType = 0;	/* 0 为在线录像，1 为本地视频，则走合成上传的流程 */
	
	public static Account MyAccount    = new Account();	/* 我的银行卡信息 */
	public static boolean MyBankAccountNeedRefresh = true;	/* 获取一次MyBankAccount 就不需要刷新，除非银行卡信息有变更才需要重新获取*/

	public static int WithDrawType = 0;	/* GroupItemData 的序号：1 为提现到支付宝，2 为提现到银行卡 */
	
	/**
	 * Read by requestApplyWithdraw as the `pay_password` form value, so it must be set before that
	 * call. The Alipay variant takes its own parameter instead.
	 */
	public static String pay_password;
	public static double withdraw_amount = 0.0;
	
	public static boolean ispaypassword = false;
	
	/**
	 * Copies one of the three currency strings into `app.price` and cuts it at the first dot. With
	 * language "zh" and rmb_price "12.99", price becomes "12". "en" selects usd_price, and any
	 * other value, including null, selects eur_price. A price without a dot stays as it is. If the
	 * chosen string is null, indexOf throws, the empty catch swallows it, and price stays null.
	 */
	public static void setPrice(App app)
	{
		if(app != null)
		{
			if(language_shorthand != null && language_shorthand.toLowerCase().equals("zh"))
			{
				app.price = app.rmb_price;
			}
			else if(language_shorthand != null && language_shorthand.toLowerCase().equals("en"))
			{
				app.price = app.usd_price;
			}
			else
			{
				app.price = app.eur_price;
			}
			
			try
			{
				int k = app.price.indexOf(".");
				if(k != -1)
				{
					app.price = app.price.substring(0, k);
				}
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Applies the single-app overload to each element in order; the list itself must not be null.
	 */
	public static void setPrice(ArrayList<App> appList)
	{
		for(App app: appList)
		{
			setPrice(app);
		}
	}
	
	/***
	 * 请求可填号区
	 * @param requestFinishListener
	 */
	public static void requestAdNum(final RequestFinishListener requestFinishListener)
	{
		// A non-200 or unparsable reply leaves AdNumList unchanged, yet onRequestFinished still
		// fires. Callers therefore cannot tell a refresh from a no-op by the callback alone.
		String url = "http://i.service.example/getinviter.json";
		
		GsonRequest<AdNums> request = new GsonRequest<AdNums>(url, AdNums.class, null, new Response.Listener<AdNums>()
		{
			@Override
			public void onResponse(AdNums sets)
			{
				try
				{
					if(sets != null)
					{
						if(sets.status == 200)
						{
							// Replaces the list reference rather than its contents, so any view
							// still holding the old list will not see the new numbers.
							AdNumList = sets.getDatas();
						}
					}
				}
				catch(Exception e)
				{}
				
				requestFinishListener.onRequestFinished();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		Fennotro.mRequestQueue.add(request);
	}
	
	/***
	 * 请求VIP价格
	 * @param id
	 * @param requestFinishListener
	 */
	public static void requestVipPrice(final String id,final RequestFinishListener requestFinishListener)
	{
		// The id picks which static price list and image path receive the reply: "49" fills the
		// ordinary VIP pair, "774" the advanced pair and "738" the super pair. Any other id stores
		// nothing but still reports success on status 200. A null reply fires neither callback.
		String url = "http://market.service.example/api/category/subscribing/" + id + "/zh.json";
		
		GsonRequest<Prices> request = new GsonRequest<Prices>(url, Prices.class, null, new Response.Listener<Prices>()
		{
			@Override
			public void onResponse(Prices prices)
			{
				if(prices != null)
				{
					try
					{
						if(prices.status == 200)
						{
							try
							{
								ArrayList<Price> priceslist = prices.data.prices;
								// The comparison uses `id.equals`, so a null id throws here. The
								// inner catch then turns that into an error callback carrying the
								// server's statusText.
								if(id.equals("49")){
									
									VipPriceslist = priceslist;
									VipImagePath = prices.data.img_path;
								}else if(id.equals("738")){
									SuperVipPriceslist = priceslist;
									SuperVipImagePath = prices.data.img_path;
								}else if(id.equals("774")){
									AdvancedVipPriceslist = priceslist;
									AdvancedVipImagePath = prices.data.img_path;
								}
								if(requestFinishListener != null)
								{
									requestFinishListener.onRequestFinished();
								}
							}
							catch(Exception e)
							{
								requestFinishListener.onErrorResponse(new VolleyError(prices.statusText));
							}
						}
						else
						{
							// The server's statusText is shown to the user before the caller
							// learns of the failure. The outer catch swallows any exception thrown
							// while doing so.
							Toast.makeText(Fennotro.instance(), prices.statusText, Toast.LENGTH_SHORT).show();
							requestFinishListener.onErrorResponse(new VolleyError(prices.statusText));
						}
					}
					catch(Exception e)
					{}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(requestFinishListener != null)
				{
					requestFinishListener.onErrorResponse(error);
				}
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		Fennotro.mRequestQueue.add(request);
	}
	
	/***
	 * 请求VIP权益
	 * @param mAdapter
	 * @param requestFinishListener
	 */
	public static void requestVipData(final VipDataAdapter mAdapter,final RequestFinishListener requestFinishListener)
	{
		// Fetches the ordinary VIP benefit list. On status 200 it stores the list and its parent
		// entry in the static fields, then shows them through the caller's adapter. Non-200 shows
		// statusText in a toast and reports an error.
		String url = "http://market.service.example/cloud/video/memberdescription/2.json";
		
		GsonRequest<VipDatas> request = new GsonRequest<VipDatas>(url, VipDatas.class, null, new Response.Listener<VipDatas>()
		{
			@Override
			public void onResponse(VipDatas vipDatas)
			{
				if(vipDatas != null)
				{
					try
					{
						if(vipDatas.status == 200)
						{
							try
							{
								ArrayList<VipData> data = vipDatas.getVipDatas();
								VipDatalist = data;
								VipParentData = vipDatas.parent;
								
								// Clearing before addAll makes the adapter show only this reply's
								// items; a repeated request does not duplicate rows. A null
								// adapter throws here and becomes an error callback through the
								// inner catch.
								mAdapter.clear();
								mAdapter.addAll(data);
								
								if(requestFinishListener != null)
								{
									requestFinishListener.onRequestFinished();
								}
							}
							catch(Exception e)
							{
								requestFinishListener.onErrorResponse(new VolleyError(vipDatas.statusText));
							}
						}
						else
						{
							Toast.makeText(Fennotro.instance(), vipDatas.statusText, Toast.LENGTH_SHORT).show();
							requestFinishListener.onErrorResponse(new VolleyError(vipDatas.statusText));
						}
					}
					catch(Exception e)
					{}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(requestFinishListener != null)
				{
					requestFinishListener.onErrorResponse(error);
				}
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		Fennotro.mRequestQueue.add(request);
	}
	/***
	 * 请求高级VIP权益
	 * @param mAdapter
	 * @param requestFinishListener
	 */
	public static void requestAdvancedVipData(final VipDataAdapter mAdapter,final RequestFinishListener requestFinishListener)
	{
		// Same flow as requestVipData but for the advanced tier. Results go to AdvancedVipDatalist
		// and AdvancedVipParentData, so the two tiers never overwrite each other.
		String url = "http://market.service.example/cloud/video/memberdescription/3.json";
		
		GsonRequest<VipDatas> request = new GsonRequest<VipDatas>(url, VipDatas.class, null, new Response.Listener<VipDatas>()
		{
			@Override
			public void onResponse(VipDatas vipDatas)
			{
				if(vipDatas != null)
				{
					try
					{
						if(vipDatas.status == 200)
						{
							try
							{
								ArrayList<VipData> data = vipDatas.getVipDatas();
								AdvancedVipDatalist = data;
								AdvancedVipParentData = vipDatas.parent;
								
								mAdapter.clear();
								mAdapter.addAll(data);
								
								if(requestFinishListener != null)
								{
									requestFinishListener.onRequestFinished();
								}
							}
							catch(Exception e)
							{
								requestFinishListener.onErrorResponse(new VolleyError(vipDatas.statusText));
							}
						}
						else
						{
							Toast.makeText(Fennotro.instance(), vipDatas.statusText, Toast.LENGTH_SHORT).show();
							requestFinishListener.onErrorResponse(new VolleyError(vipDatas.statusText));
						}
					}
					catch(Exception e)
					{}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(requestFinishListener != null)
				{
					requestFinishListener.onErrorResponse(error);
				}
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 请求验证密码 */
	public static void requestPayPassword(String uid, String token, final RequestFinishListener requestFinishListener)
	{
		// Checks the pay password state with an empty form body. The server's `code` decides the
		// outcome: 1 means success, and any other value shows the server's `msg` and reports an
		// error. uid and token travel in the query string.
		String URL = "https://i.service.example/paypassword.json?uid=" + uid + "&token=" + token + "&lang=zh";
		
		HashMap<String,String> params = new HashMap<String,String>();
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, URL, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					// getInt and getString throw JSONException when a key is missing. Unlike most
					// handlers here, this catch still reports the failure to the listener,
					// wrapping the exception.
					int code = response.getInt("code");
					PayPasswordCode = code;
					
					String msg = response.getString("msg");
					
					if(code == 1)
					{
						requestFinishListener.onRequestFinished();
					}
					else
					{
						Toast.makeText(Fennotro.instance(),msg,Toast.LENGTH_LONG).show();
						
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
					requestFinishListener.onErrorResponse(new VolleyError(e));
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/**
	 * Only a non-null reply updates sVipInfo and notifies the listener. Gson's result is taken as
	 * is, so any status the server sends is not inspected.
	 */
	public static void requestVipInfo(String uid, final RequestFinishListener requestFinishListener)
	{
		String url = "http://i.service.example/users/vipinfo/" + uid + ".json";
		
		GsonRequest<VipInfo> request = new GsonRequest<VipInfo>(url, VipInfo.class, null, new Response.Listener<VipInfo>()
		{
			@Override
			public void onResponse(VipInfo vipinfo)
			{
				if(vipinfo != null)
				{
					try
					{
						sVipInfo = vipinfo;
						
						if(requestFinishListener != null)
						{
							requestFinishListener.onRequestFinished();
						}
					}
					catch(Exception e)
					{}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(requestFinishListener != null)
				{
					requestFinishListener.onErrorResponse(error);
				}
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		Fennotro.mRequestQueue.add(request);
	}
	/* 验证码绑定手机号 */
	public static void requestBindMobile(String uid, String token, String mobile, String code, final RequestFinishListener requestFinishListener)
	{
		// Posts `mobile` and `code` as form fields; a status of 200 counts as bound. The success
		// and network-failure paths show fixed string resources, while a server rejection shows
		// the server's own `msg`.
		String URL = "http://i.service.example/bindmobile.json?uid=" + uid + "&token=" + token + "&lang=zh";
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("mobile", mobile);
		params.put("code", code);
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, URL, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int status = response.getInt("status");
					String msg = response.getString("msg");
					if(status == 200)
					{
						Toast.makeText(Fennotro.instance(),Fennotro.instance().getString(R.string.vip_bind_mobile_success),Toast.LENGTH_LONG).show();
						requestFinishListener.onRequestFinished();
					}
					else
					{
						Toast.makeText(Fennotro.instance(),msg,Toast.LENGTH_LONG).show();
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(Fennotro.instance(),Fennotro.instance().getString(R.string.vip_bind_mobile_fail),Toast.LENGTH_LONG).show();
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 检查手机号是否存在 */
	public static void requestIsMobileExsts(String mobile, String dc, final RequestFinishListener requestFinishListener)
	{
		// Only the `status` field is read. 200 reports finished and any other value reports an
		// error with no toast, so the caller decides what each outcome means for the user.
		String url = "http://i.service.example/isexistsmobileuser.json?mobile=" + mobile + "&_dc=" + dc;
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int status = response.getInt("status");
					
					if(status == 200)
					{
						requestFinishListener.onRequestFinished();
					}
					else
					{
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 发送验证码 type: 类型 1,绑定手机 2,重置密码 3,修改手机号 4,提现绑定手机 */
	public static void requestSendVerify(String mobile, String dc, int type, final RequestFinishListener requestFinishListener)
	{
		// Status 200 shows the "code sent" resource string and reports finished. Other statuses
		// show the server's `msg`, and a network failure shows the fixed error string before
		// reporting.
		String url = "http://i.service.example/sendsmscode.json?mobile=" + mobile + "&_dc=" + dc + "&type=" + type;
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int result = response.getInt("status");
					String msg = response.getString("msg");
					
					if(result == 200)
					{
						Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.mobile_sendverify_success), Toast.LENGTH_LONG).show();
						requestFinishListener.onRequestFinished();
					}
					else
					{
						Toast.makeText(Fennotro.instance(), msg, Toast.LENGTH_LONG).show();
						
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.mobile_sendverify_err), Toast.LENGTH_LONG).show();
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 重置支付密码 */
	public static void requestSetPayPassword(String uid, String token, String mobile, String code, String new_pay_password, final RequestFinishListener requestFinishListener)
	{
		// Posts the mobile number, verification code and new pay password; success is status 200.
		// Each outcome shows a toast before the listener is told, so callers need not show their
		// own message.
		String URL = "https://i.service.example/mobileresetpaypassword.json?uid=" + uid + "&token=" + token + "&lang=zh";
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("mobile", mobile);
		params.put("code", code);
		params.put("new_pay_password", new_pay_password);
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, URL, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int status = response.getInt("status");
					
					String msg = response.getString("msg");
					if(status == 200)
					{
						Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.vip_set_password_success), Toast.LENGTH_LONG).show();
						requestFinishListener.onRequestFinished();
					}
					else
					{
						Toast.makeText(Fennotro.instance(),msg,Toast.LENGTH_LONG).show();
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.vip_set_password_fail), Toast.LENGTH_LONG).show();
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/***
	 * 请求开通VIP
	 * @param uid
	 * @param token
	 * @param vid
	 * @param requestFinishListener
	 */
	public static void requestVip(String uid, String token, String vid,final RequestFinishListener requestFinishListener)
	{
		// Posts the chosen `vid` as the only form field. Status 200 shows the success string; any
		// other status shows the server's `msg` and reports an error.
		String URL = "http://i.service.example/buyvip.json?uid=" + uid + "&token=" + token + "&lang=zh";
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("vid", vid);
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, URL, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int status = response.getInt("status");
					String msg = response.getString("msg");
					if(status == 200)
					{
						Toast.makeText(Fennotro.instance(),Fennotro.instance().getString(R.string.vip_request_sucess),Toast.LENGTH_LONG).show();
						requestFinishListener.onRequestFinished();
					}
					else
					{
						Toast.makeText(Fennotro.instance(),msg,Toast.LENGTH_LONG).show();
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(Fennotro.instance(),Fennotro.instance().getString(R.string.vip_request_fail),Toast.LENGTH_LONG).show();
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 用户头像信息 */
	public static void requestHeadInfo(String uid, String token, final RequestFinishListener requestFinishListener)
	{
		// On success upload_face_url becomes avatar_url + "&" + avatar_var. For example,
		// "a.jpg?s=1" with "v2" gives "a.jpg?s=1&v2". Every failure path resets it to "". A
		// malformed reply only resets it, without calling the listener.
		String url = "http://i.service.example/users/avatar/" + uid + ".json?token=" + token;
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					String url = response.getString("avatar_url");
					String var = response.getString("avatar_var");
					if(url != null)
					{
						upload_face_url = new StringBuilder(url).append("&").append(var).toString();
						requestFinishListener.onRequestFinished();
					}
					else
					{
						upload_face_url = "";
						requestFinishListener.onErrorResponse(new VolleyError("return err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
					upload_face_url = "";
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				upload_face_url = "";
				requestFinishListener.onErrorResponse(error);
			}
		})
		{
			// Overriding getHeaders makes this one-entry map the complete header set sent with
			// this request.
			@Override
			public Map getHeaders() throws AuthFailureError
			{
				HashMap headers = new HashMap();
				headers.put("Accept-Language", "zh-CN");
				return headers;
			}
		};
		
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	public static void requestModelList(final int page, final ModelListAdapter mAdapter, final RequestFinishListener requestFinishListener)
	{
		// Loads one page of up to 10 templates, by the `limit:10` part of the path. Page 1 clears
		// the adapter before appending and later pages append, which supports load-more scrolling.
		// A null reply skips the update but still reports finished.
		String url = "http://file1.service.example/material/index/64/zh/page:" + page + "/limit:10.json";
		
		GsonRequest<Templets> request = new GsonRequest<Templets>(url, Templets.class, null, new Response.Listener<Templets>()
		{
			@Override
			public void onResponse(Templets templets)
			{
				if(templets != null)
				{
					try
					{
						ArrayList<Templet> templetList = templets.getTemplets();
							
						TempletListPageManager.setCurrentPage(templets.paging.page);
						TempletListPageManager.setDataCount(templets.paging.count);
						TempletListPageManager.setPageCount(templets.paging.pageCount);
						
						if(page == 1)
						{
							mAdapter.clear();
						}
						mAdapter.addAll(templetList);
					}
					catch(Exception e)
					{
						// The early return keeps onRequestFinished from also firing after the
						// error, so the caller gets exactly one callback here.
						requestFinishListener.onErrorResponse(new VolleyError(e));
						return;
					}
				}
				
				requestFinishListener.onRequestFinished();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		
		Fennotro.mRequestQueue.add(request);
	}
	
	public static void requestWithdrawList(String uid, String token, final int page, final WithdrawBucketAdapter mWithdrawBucketAdapter, final RequestFinishListener requestFinishListener)
	{
		// Same paging pattern as requestModelList, but for the withdrawal history of one user.
		// Page 1 replaces the adapter's rows and other pages append. Paging numbers go to
		// WithdrawListPageManager before the rows change.
		String url = "http://i.service.example/userappcpaylist.json?uid=" + uid + "&p=" +page+ "&token=" + token;
		
		GsonRequest<AccountWithdraws> request = new GsonRequest<AccountWithdraws>(url, AccountWithdraws.class, null, new Response.Listener<AccountWithdraws>()
		{
			@Override
			public void onResponse(AccountWithdraws accountWithdraws)
			{
				if(accountWithdraws != null)
				{
					try
					{
						ArrayList<AccountWithdraw> WithdrawList = accountWithdraws.getAccountWithdraws();
							
						WithdrawListPageManager.setCurrentPage(accountWithdraws.current);
						WithdrawListPageManager.setDataCount(accountWithdraws.count);
						WithdrawListPageManager.setPageCount(accountWithdraws.pageCount);
						
						if(page == 1)
						{
							mWithdrawBucketAdapter.clear();
						}
						
						mWithdrawBucketAdapter.addAll(WithdrawList);
					}
					catch(Exception e)
					{
						requestFinishListener.onErrorResponse(new VolleyError(e));
						return;
					}
				}
				
				requestFinishListener.onRequestFinished();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 申请提现，提到银行卡 */
	public static void requestApplyWithdraw(String uid, String token, double amount, final RequestFinishListener requestFinishListener)
	{
		// Sends a bank-card withdrawal. The password comes from the static pay_password field, not
		// a parameter. Status 200 is success, and any other status reports the fixed error text
		// "return err", so the server's own message is not passed on.
		String url = "https://i.service.example/applyuserappcpay.json?uid=" + uid + "&token=" + token;
		
		HashMap<String,String> params = new HashMap<String,String>();
		// Appending a double uses Java's standard double-to-text form, so 100 becomes "100.0" and
		// 0.5 becomes "0.5". That text is exactly what the server receives.
		params.put("amount", new StringBuilder().append(amount).toString());
		params.put("pay_password", pay_password);
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, url, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int result = response.getInt("status");
					if(result == 200)
					{
						requestFinishListener.onRequestFinished();
					}
					else
					{
						requestFinishListener.onErrorResponse(new VolleyError("return err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		})
		{
			@Override
			public Map getHeaders() throws AuthFailureError
			{
				HashMap headers = new HashMap();
				headers.put("Accept-Language", "zh-CN");
				return headers;
			}
		};
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 申请提现，提到支付宝 */
	public static void requestApplyWithdrawZhifubao(String uid, String token, double amount, String pay_password, String name, String openid, final RequestFinishListener requestFinishListener)
	{
		// Same endpoint as requestApplyWithdraw, but it also posts the account holder's `name` and
		// `openid`. The `pay_password` parameter shadows the static field of the same name.
		String url = "https://i.service.example/applyuserappcpay.json?uid=" + uid + "&token=" + token;
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("amount", new StringBuilder().append(amount).toString());
		params.put("pay_password", pay_password);
		params.put("name", name);
		params.put("openid", openid);
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, url, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int result = response.getInt("status");
					if(result == 200)
					{
						requestFinishListener.onRequestFinished();
					}
					else
					{
						requestFinishListener.onErrorResponse(new VolleyError("return err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		})
		{
			@Override
			public Map getHeaders() throws AuthFailureError
			{
				HashMap headers = new HashMap();
				headers.put("Accept-Language", "zh-CN");
				return headers;
			}
		};
		request.setShouldCache(false);
		// Zero retries means the withdrawal is sent once, with a 10-second timeout. A slow reply
		// is reported as an error instead of being posted again; the multiplier has no effect with
		// no retries.
		request.setRetryPolicy(new DefaultRetryPolicy(10000,0,2f));
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 我的银行卡信息 */
	public static void requestMyAccount(String uid, String token, final RequestFinishListener requestFinishListener)
	{
		// The flag is cleared before the request is queued and set back to true on a non-200
		// status or a network error. A successful load leaves it false until requestEditBankInfo
		// marks the data stale again.
		MyBankAccountNeedRefresh = false;
		String url = "http://i.service.example/userappcpay.json?uid=" + uid + "&token=" + token;
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int result = response.getInt("status");
					if(result == 200)
					{
						JSONObject job = response.getJSONObject("data");
						if(job != null)
						{
							// Fields are copied one at a time into the shared MyAccount. If a
							// later key is missing, getString throws and the earlier fields keep
							// their new values, with no listener call.
							MyAccount.account_name    = job.getString("account_name");
							MyAccount.bank_id         = job.getString("bank_id");
							MyAccount.bank_name       = job.getString("bank_name");
							MyAccount.account_bank    = job.getString("account_bank");
							MyAccount.account_id      = job.getString("account_id");
							MyAccount.province_id     = job.getString("province_id");
							MyAccount.city_id         = job.getString("city_id");
							MyAccount.province_name   = job.getString("province_name");
							MyAccount.city_name       = job.getString("city_name");
							MyAccount.account_flag    = job.getString("account_flag");
							MyAccount.money           = job.getString("money");
							
							requestFinishListener.onRequestFinished();
						}
					}
					else
					{
						MyBankAccountNeedRefresh = true;
						// optString gives "" rather than throwing when `msg` is absent, so this
						// error callback fires even for a reply without a message.
						requestFinishListener.onErrorResponse(new VolleyError(response.optString("msg")));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				MyBankAccountNeedRefresh = true;
				requestFinishListener.onErrorResponse(error);
			}
		})
		{
			@Override
			public Map getHeaders() throws AuthFailureError
			{
				HashMap headers = new HashMap();
				headers.put("Accept-Language", "zh-CN");
				return headers;
			}
		};
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 修改银行卡信息 */
	public static void requestEditBankInfo(String uid, String token, String account_name, String province_name, String city_name, String bank_id, String bank_name, String account_bank, String account_id)
	{
		// Takes no listener; the outcome reaches the user only through toasts. Status 200 sets
		// MyBankAccountNeedRefresh so the next screen that checks it calls requestMyAccount again
		// and sees the edited card.
		String url = "http://i.service.example/users/modifybankinfo/" + uid + ".json?token=" + token;
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("account_name", account_name);
		params.put("province_name", province_name);
		params.put("city_name", city_name);
		params.put("bank_id", bank_id);
		params.put("bank_name", bank_name);
		params.put("account_bank", account_bank);
		params.put("account_id", account_id);
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, url, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int result = response.getInt("status");
					if(result == 200)
					{
						Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.modify_bankinfo_ok), Toast.LENGTH_LONG).show();
						MyBankAccountNeedRefresh = true;
					}
					else
					{
						Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.modify_bankinfo_err), Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.modify_bankinfo_err), Toast.LENGTH_LONG).show();
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 设为重设支付密码 */
	public static void requestPayPassword(String uid, String token, String pay_password, String new_pay_password, final RequestFinishListener requestFinishListener)
	{
		// Overload for setting or changing the pay password. A null argument leaves its form field
		// out, so the same endpoint can serve either case. For example, passing only
		// new_pay_password posts just that one field.
		String URL = "https://i.service.example/paypassword.json?uid=" + uid + "&token=" + token + "&lang=zh";
		
		HashMap<String,String> params = new HashMap<String,String>();
		
		if(pay_password != null)
		{
			params.put("pay_password", pay_password);
		}
		if(new_pay_password != null)
		{
			params.put("new_pay_password", new_pay_password);
		}
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.POST, URL, params, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int code = response.getInt("code");
					PayPasswordCode = code;
					
					response.getString("msg");
					
					if(code == 1)
					{
						requestFinishListener.onRequestFinished();
					}
					else
					{
						// The failing code travels as the error's message text: code 3 gives a
						// VolleyError whose message is "3". PayPasswordCode holds the same number
						// as an int.
						requestFinishListener.onErrorResponse(new VolleyError(""+code));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/* 验证 type: 类型 1,绑定手机 2,重置密码 3,修改手机号 4,提现绑定手机 */
	public static void requestMobileVerify(String mobile, String code, String dc, int type, final RequestFinishListener requestFinishListener)
	{
		// All values, including the code being checked, go in the query string of a GET. Status
		// 200 reports finished; anything else, or a network failure, shows the fixed "verify
		// failed" string before reporting an error.
		String url = "http://i.service.example/checksmscode.json?mobile=" + mobile + "&code=" + code + "&_dc=" + dc + "&type=" + type;
		
		FennotroJsonObjectRequest request = new FennotroJsonObjectRequest(Method.GET, url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					int result = response.getInt("status");
					
					if(result == 200)
					{
						requestFinishListener.onRequestFinished();
					}
					else
					{
						Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.mobile_verify_err), Toast.LENGTH_LONG).show();
						requestFinishListener.onErrorResponse(new VolleyError("err"));
					}
				}
				catch (JSONException e)
				{
					Log.e("JSONException", e.toString());
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Toast.makeText(Fennotro.instance(), Fennotro.instance().getString(R.string.mobile_verify_err), Toast.LENGTH_LONG).show();
				requestFinishListener.onErrorResponse(error);
			}
		});
		request.setShouldCache(false);
		Fennotro.mRequestQueue.add(request);
	}
	
	/**
	 * Any reply, even a null one, reaches onRequestFinished, so callers should check userInfo
	 * rather than assume it changed.
	 */
	public static void requestUserInfo(String user_id, final RequestFinishListener requestFinishListener)
	{
		String url = "http://i.service.example/users/mofinguserinfo/";
		url = new StringBuilder(url).append(user_id).append(".json").toString();
		
		GsonRequest<UserInfo> request = new GsonRequest<UserInfo>(url, UserInfo.class, null, new Response.Listener<UserInfo>()
		{
			@Override
			public void onResponse(UserInfo userinfo)
			{
				if(userinfo != null)
				{
					try
					{
						// When zhName is an empty string and an email exists, the text before the
						// first "@" becomes the display name: "abc@def" gives "abc". An email
						// without "@" makes substring throw. The empty catch then skips storing
						// the reply, and userInfo keeps its previous value.
						if(userinfo.zhName != null && userinfo.zhName.isEmpty() && userinfo.email != null && !userinfo.email.isEmpty())
						{
							int index = userinfo.email.indexOf("@");
							userinfo.zhName = userinfo.email.substring(0,index);
						}
						
						userInfo = userinfo;
					}
					catch(Exception e)
					{}
				}
				if(requestFinishListener != null)
				{
					requestFinishListener.onRequestFinished();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				requestFinishListener.onErrorResponse(error);
			}
		});
		
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, REQUEST_MAX_RETRIES, REQUEST_BACKOFF_MULT));
		Fennotro.mRequestQueue.add(request);
	}

	/**
	 * Receives the outcome of the request methods above. The error form carries either Volley's
	 * own error or one built from server text, a numeric code or a fixed string. Each method
	 * decides whether it shows a toast before calling back.
	 */
	public interface RequestFinishListener
	{
		void onRequestFinished();
		void onErrorResponse(VolleyError error);
	}
}
