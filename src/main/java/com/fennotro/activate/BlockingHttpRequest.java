/*
 * Opens a connection to the URL given at construction, reads the whole body as UTF-8 and records
 * the status, all on the calling thread. On Android that must not be the main thread, where
 * network access throws.
 */
package com.fennotro.activate;

import android.util.Log;

import com.fennotro.util.Utils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A GET that blocks the calling thread. After fetch(), success() tells whether the server answered
 * 200 and response() holds the body as sent.
 */
class BlockingHttpRequest {
   static final String TAG = "BlockingHttpRequest";

   private final URL mUrl;
   private boolean mSuccess = false;
   private String mResponse = null;

   public BlockingHttpRequest(String url) throws MalformedURLException {
      mUrl = new URL(url);
   }

   public void fetch() {
      HttpURLConnection conn = null;
      try {
         conn = (HttpURLConnection) mUrl.openConnection();
         conn.setConnectTimeout(15000);
         conn.setReadTimeout(15000);
         // The body is read before the status: for a status of 400 and up getInputStream throws,
         // so the catch runs and response() keeps whatever it held before.
         mResponse = Utils.inputStreamToString(conn.getInputStream(), "UTF-8");
         mSuccess = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
      } catch (Exception e) {
         Log.w(TAG, "request failed: " + e);
         mSuccess = false;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }
   }

   public boolean success() {
      return mSuccess;
   }

   public String response() {
      return mResponse;
   }
}
