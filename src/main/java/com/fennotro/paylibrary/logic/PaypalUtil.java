/*
 * Resubmits locally stored payment records to a verification server and deletes each record the
 * server confirms. resendPaymentFailedList starts a CheckPaymentFailedList task, which loads the
 * records from paymentDao and posts each one through fixPayPalSendResultToService. When a post
 * hits a socket timeout, the task stops its pass and posts a delayed message to networkTimeout,
 * which starts a fresh task. The shared timeCount field sets that delay and rises by one after
 * each timeout.
 */
package com.fennotro.paylibrary.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fennotro.paylibrary.util.PaymentDao;
import com.fennotro.paylibrary.util.PaymentMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class PaypalUtil {
	/**
	 * Store that each pass reads pending records from and deletes confirmed records in.
	 */
	PaymentDao paymentDao;
	PaymentMsg paymentmsg;
	Context context;
	String lanSort;
	/**
	 * Shared by every pass: each socket timeout raises it by one, and the next retry delay is
	 * derived from it.
	 */
	int timeCount = 1;
	/**
	 * Message 0 starts a new resubmission pass; only the timeout branch below posts it, always
	 * with a delay.
	 */
	Handler networkTimeout = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				CheckPaymentFailedList checkPaymentFailedList = new CheckPaymentFailedList();
				checkPaymentFailedList.execute();
			}
		};
	};

	public PaypalUtil(Context con,String lanSort) {
		paymentDao = new PaymentDao(con);
		this.context = con;
		this.lanSort = lanSort;
		timeCount = 1;
	}

	/**
	 * Description:再次向服务器发送查询验证结果
	 * 
	 * @return void
	 */
	public void resendPaymentFailedList() {
		CheckPaymentFailedList checkPaymentFailedList = new CheckPaymentFailedList();
		checkPaymentFailedList.execute();
	}

	class CheckPaymentFailedList extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				List<PaymentMsg> paymentMsgs = paymentDao
						.getPaymentMsg(context);
				// A null or empty list means there is nothing to resubmit, so the pass ends
				// without scheduling anything.
				if (paymentMsgs != null && paymentMsgs.size() > 0) {
					Log.e("Resubmit", "paymentMsgs size = " + paymentMsgs.size()
							+ "  timeCount = " + timeCount);

					for (PaymentMsg msg : paymentMsgs) {
						String pay_key = msg.getPay_key();
						try {
							boolean result = PaypalUtil
									.fixPayPalSendResultToService(msg
											.getSecret(), pay_key, msg
											.getUserid(), msg.getPrice() + "",
											msg.getItem_number(), msg
													.getModelid(), msg.getTo_uid(),
											msg.getType(),msg.getPromo_code(),lanSort,msg.getApp_id());
							// Only a reply of exactly "true" removes the record; a false reply
							// keeps it for a later pass.
							if (result) {
								synchronized ("resubmit") {
									paymentDao.deletePaymentMsg(msg, context);
								}

							}
						} catch (SocketTimeoutException e1) { 
							// 按重试次数递增延迟后重新提交
							if (timeCount < 10) {
								// Worked delays: timeCount 1 gives 1000 ms, 2 gives 2000 ms, 3
								// gives 30000 ms and 9 gives 90000 ms; from 10 on the else branch
								// multiplies by 600000, so 10 gives 6000000 ms.
								if (timeCount == 1) {
									networkTimeout.sendEmptyMessageDelayed(0, timeCount * 1000);
								}else if (timeCount == 2) {
									networkTimeout.sendEmptyMessageDelayed(0, timeCount * 1000);
								}else if (timeCount >= 3) {
									networkTimeout.sendEmptyMessageDelayed(0, timeCount * 10000);
								}
							}else {
								networkTimeout.sendEmptyMessageDelayed(0, timeCount * 600000);
							}
							timeCount++;
							
							// Returning here leaves the remaining records to the scheduled pass,
							// which reloads the whole list from the store.
							return null;
						}
					}
				}
			} catch (Exception e) {
				// Any other exception, including a ConnectTimeoutException from the post, ends the
				// pass after printing and schedules no retry.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Description: 向服务器提交支付结果，请求验证
	 * 
	 * @param userid
	 * @param pay_key
	 * @param price
	 * @param item_number
	 * @param modelid
	 * @return boolean
	 * @throws ConnectTimeoutException
	 * @throws SocketTimeoutException
	 */
	public static boolean fixPayPalSendResultToService(String secret,
			String pay_key, int userid, String price, int item_number, int modelid,
			int type, String lanSort,String app_id) throws SocketTimeoutException,
			ConnectTimeoutException {
		// Fills to_uid with 0 and promo_code with an empty string.
		return fixPayPalSendResultToService(secret, pay_key, userid, price, item_number, modelid, 0, type,"", lanSort, app_id);
	}
	public static boolean fixPayPalSendResultToService(String secret,
			String pay_key, int userid, String price, int item_number, int modelid,
			int to_uid, int type, String promo_code, String lanSort,String app_id) throws SocketTimeoutException,
			ConnectTimeoutException {
		boolean success = false;
		String strurl = "https://pay.example/paypal_ipn/complete";
		StringBuffer sb = new StringBuffer();
		try {
			URL url = new URL(strurl);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Accept-Language", lanSort);
			// String fields are UTF-8 URL-encoded after String.valueOf, so a null becomes the text
			// "null"; int fields are appended unencoded.
			String querystring = "secret=" + URLEncoder.encode(String.valueOf(secret), "UTF-8")
					+ "&pay_key=" + URLEncoder.encode(String.valueOf(pay_key), "UTF-8")
					+ "&app_id="+URLEncoder.encode(String.valueOf(app_id), "UTF-8")+"&userid=" + userid
					+ "&price=" + URLEncoder.encode(String.valueOf(price), "UTF-8") + "&item_number="
					+ item_number + "&modelid=" + modelid + "&to_uid=" + to_uid
					+ "&type=" + type+"&promo_code="+URLEncoder.encode(String.valueOf(promo_code), "UTF-8");
			// Closing the writer flushes the form body before the reply is read.
			PrintWriter out = new PrintWriter(httpConn.getOutputStream());
			out.print(querystring);
			out.close();
			InputStream is = httpConn.getInputStream();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
			String inputString = "";
			// Lines are joined with no separator, so a reply of "true" plus a trailing line break
			// still matches "true".
			while ((inputString = buffer.readLine()) != null) {
				sb.append(inputString);
			}
			buffer.close();
			httpConn.disconnect();
			String res = sb.toString();
			if (res != null && res != "") {
				// Any other non-empty reply returns false.
				if (res.equals("true")) {
					success = true;
				}
				return success;
			}
		} catch (SocketTimeoutException e) {
			// 超时交给调用者安排重试
			throw e;
		} catch (IOException e) {
			// 网络异常时返回 false
		}
		// Reached for an empty reply or an IOException other than a socket timeout; both give
		// false.
		return success;
	}
}
