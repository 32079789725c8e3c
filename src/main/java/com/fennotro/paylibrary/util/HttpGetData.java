/*
 * Fetches text from a URL with an HTTP GET through AndroidHttpClient, using a cached user agent
 * and 10-second connect and read timeouts. downFile reads the body line by line. If the first
 * attempt times out, it retries up to three more times and returns the first non-empty body, else
 * partial text or "error". Other I/O errors return whatever was read so far. downFile1 only
 * delegates to downFile.
 */
package com.fennotro.paylibrary.util;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetData {

    /**
     * Built on the first getUserAgent call and reused afterwards.
     */
    private static String sAppUserAgent = null;

    public static String getUserAgent() {
    	 if (TextUtils.isEmpty(sAppUserAgent)) {
             // For example, release "13" and model "X" give "SamplePay/1.0_1/Android/13/X".
             String version = "/" + Build.VERSION.RELEASE;
             String model = "/" + Build.MODEL;
             sAppUserAgent = "SamplePay/1.0_1/Android" + version + model;
         }
        return sAppUserAgent;
    }
    
    public static AndroidHttpClient getHttpClient() {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(getUserAgent());
         final HttpParams params = httpClient.getParams();
         // Exceeding these 10000 ms limits raises the ConnectTimeoutException or
         // SocketTimeoutException that downFile retries on.
         HttpConnectionParams.setConnectionTimeout(params, 10000);
         HttpConnectionParams.setSoTimeout(params, 10000);
        return httpClient;
    }
    
    /**
     * downFile catches both timeouts itself, so callers receive a string rather than these
     * exceptions.
     */
    public static String downFile1(String urlstr, String lan)throws SocketTimeoutException, ConnectTimeoutException{
    	return downFile(urlstr, lan);
    }
	
	public static String downFile(String urlstr, String lan){
		HttpGet request = null;
		AndroidHttpClient httpClient = null;
		// Stays "" if the first request fails with a non-timeout error before anything is read.
		String str = "";
		int appTimes = 0;
		int sockTimes = 0;
		StringBuffer sb = new StringBuffer();
		try {
			httpClient = getHttpClient();
			request = new HttpGet(urlstr);
			request.setHeader("Accept-Language", lan);
			//可以通过httprequest的abort()来中断连接
            HttpResponse response = httpClient.execute(request);
            BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            int len = 0;
            String line = null;
            int size=0;
                // Lines are joined without separators, so the body's line breaks are lost.
                while ((line = buf.readLine()) != null) { 
                		sb.append(line);
                		// size counts bytes in the platform default charset, excluding line
                		// terminators, and is only printed.
                		len = line.getBytes().length;
	                	size += len;
	                	System.out.println("已经写入长度为："+size);
	                	
                }
            str = sb.toString();
		} catch (ConnectTimeoutException e3) {
			// The first client is closed before retrying; each retry opens a fresh client and
			// closes it in its own finally block.
			httpClient.close();
			// 连接超时，最多重试三次
			while (appTimes<3) {
				try {
					sb = new StringBuffer();
					httpClient = getHttpClient();
					request = new HttpGet(urlstr);
					request.setHeader("Accept-Language", lan);
					//可以通过httprequest的abort()来中断连接
		            HttpResponse response = httpClient.execute(request);
		            BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		            int len = 0;
		            String line = null;
		            int size=0;
	                while ((line = buf.readLine()) != null) { 
	                		sb.append(line);
	                		len = line.getBytes().length;
		                	size += len;
		                	System.out.println("已经写入长度为："+size);
		                	
	                }
	                // An empty body does not return; the loop tries again until its attempts run
	                // out.
	                if (sb.toString().length()>0) {
						str = sb.toString();
						return str;
					}
				} catch (SocketTimeoutException e) {
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpClient.close();
				}
				appTimes++;
				
			}
			// sb now holds what the last attempt read before failing and is returned if non-empty;
			// otherwise the result is the literal "error".
			if (sb.toString().length()>0) {
				str = sb.toString();
				return str;
			}
			return "error";
		} catch (SocketTimeoutException e3) {
			httpClient.close();
			// 读取超时，最多重试三次
			while (sockTimes<3) {
				try {
					sb = new StringBuffer();
					httpClient = getHttpClient();
					request = new HttpGet(urlstr);
					request.setHeader("Accept-Language", lan);
					//可以通过httprequest的abort()来中断连接
		            HttpResponse response = httpClient.execute(request);
		            BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		            int len = 0;
		            String line = null;
		            int size=0;
	                while ((line = buf.readLine()) != null) { 
	                		sb.append(line);
	                		len = line.getBytes().length;
		                	size += len;
		                	System.out.println("已经写入长度为："+size);
		                	
	                }
	                if (sb.toString().length()>0) {
						str = sb.toString();
						return str;
					}
				} catch (ConnectTimeoutException etime) {
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpClient.close();
				}
				sockTimes++;
			}
			if (sb.toString().length()>0) {
				str = sb.toString();
				return str;
			}
			return "error";
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A bad URL or other I/O error returns the text read so far, possibly "", without
			// retrying.
			str = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			str = sb.toString();
		}finally {
			// Runs on every return above, including those inside the retry loops, and closes
			// whichever client was assigned last.
			httpClient.close();
		}
		return str;
	}
}
