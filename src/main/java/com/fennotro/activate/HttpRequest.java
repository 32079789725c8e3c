/*
 * Runs one blocking fetch on its own thread and then passes the result to a Handler. The callback
 * therefore runs on this worker thread, not on the UI thread.
 */
package com.fennotro.activate;

import android.util.Log;

import java.net.MalformedURLException;

class HttpRequest extends Thread {
   static final String TAG = "HttpRequest";

   private final BlockingHttpRequest mReq;
   private final Handler mHandler;

   public HttpRequest(String remote, Handler handler) throws MalformedURLException {
	  mReq = new BlockingHttpRequest(remote);
      mHandler = handler;
      Log.d(TAG,
          String.format("started request(remote=%s)", remote));
      // The thread starts inside the constructor, so creating the object alone triggers the
      // request.
      this.start();
   }

   @Override
   public void run() {
      Log.d(TAG, "Get thread started"); 
      mReq.fetch();
      mHandler.HandleResponse(mReq.success(), mReq.response());       
   }
}
