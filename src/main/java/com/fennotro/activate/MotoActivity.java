/*
 * Activation screen. The Wi-Fi MAC is hashed with MD5 and Base64-encoded into macsh, which is sent
 * to the server together with a 20-character serial through HttpRequest. The response is
 * Base64-decoded, RSA-decrypted with an embedded public key and compared with the MAC's MD5. On a
 * match, the response and the hash are saved under sConfigPath, and a message posted to mHandler
 * closes the screen on the UI thread. checkfile repeats the stored-response check at startup and
 * before sending, so an already activated device skips the request.
 */
package com.fennotro.activate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotro.R;
import com.fennotro.util.MNetworkUtil;

import java.net.MalformedURLException;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.torvorix.crypto.MD5Code;
import org.torvorix.crypto.RSAHelper;
import org.torvorix.encoding.Base16;
import org.torvorix.encoding.Base64;

public class MotoActivity extends Activity {


   private static final String TAG = "Moto";

   /**
    * Base request URL. The OK handler appends the encoded serial and a sendNUm parameter carrying
    * macsh.
    */
   private static final String urlpath = "http://activation.example/mreader/seriesnumber/series_judgeSeriesNumber.action?seriesNum="; 
   
   private ProgressBar mProgressBar;
   private IntentFilter mWifiStateFilter;
   
   private String mSN;
   private EditText mSNEditText;
 
   private String mac;
   /**
    * Base64 of the MAC's MD5 text. It is set only by getMacStr when a MAC is available, and the OK
    * button sends nothing while it is null.
    */
   private String macsh;
   private TextView mMsgTextView;
   private Button mOK_button;
   
   public static final String sConfigPath = "/data/data/com.fennotro/files/";  

   /**
    * Holds the raw Base64 server response; FennoTroStart launches this screen whenever this file
    * is missing.
    */
   public static final String sFilename = sConfigPath+ "mosys";
   /**
    * Holds the MD5 text of the MAC that was active at activation.
    */
   public static final String sMacFilename = sConfigPath+ "asys";

   

   /**
    * Message codes sent to mHandler, passed through handleRespState.
    */
   public static final int resp_ok = 0;
   private static final int resp_err = 1;

   
   
   private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {

	    	 String action = intent.getAction();
		     if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
		           handleWifiStateChanged(
		              intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
		       }
	      }
	   };

   
   /**
    * Created on the main thread, so messages posted from the HttpRequest worker are handled where
    * views may be changed.
    */
   private android.os.Handler mHandler = new android.os.Handler() {
	      @Override
	      public void handleMessage(Message msg) {
            
	         // Each response message ends the pending request, so the progress bar is hidden
	         // first.
	         mProgressBar.setVisibility(View.GONE);
	         switch (msg.what) {
	            case resp_ok: {
	               Toast.makeText(MotoActivity.this, R.string.activated, Toast.LENGTH_SHORT).show();
	               setResult(RESULT_OK);
	               finish();
	               break;
	            }
	            case resp_err: {
	            	ShowMessage(R.string.activate_err);
	               break;
	            }

	            default:
	               break;
	         }
	      }
	   };
	   

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activate);
      mMsgTextView = (TextView) findViewById(R.id.Text1);
      mSNEditText = (EditText) findViewById(R.id.sn);
      mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
      mProgressBar.setVisibility(View.GONE);
      Button WiFi_button = (Button) findViewById(R.id.btwifi);
      WiFi_button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View arg0) {
            startWifi();
         }
      });
      
     
      mOK_button = (Button) findViewById(R.id.ok);
      mOK_button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View arg0) {
         
        	  // The MAC is re-read on every press, which also refreshes macsh before it is used
        	  // below.
        	  mSN = mSNEditText.getText().toString();
        	  mac = getMacStr();
            
            if (mSN.length() == 0) {
               Toast.makeText(getApplicationContext(), R.string.inputsn, Toast.LENGTH_SHORT).show();
            } else if (mSN.length() != 20) {
               Toast.makeText(getApplicationContext(), R.string.sn_length, Toast.LENGTH_SHORT).show(); 
            } else if (macsh != null){

               // A stored response matching the current MAC counts as activated without contacting
               // the server.
               if( checkfile())
               {
            	   ShowMessage(R.string.activated); 
            	   setResult(RESULT_OK);
            	   finish();
               }
               else { 
                  // Example: serial S gives urlpath + S + "&sendNUm=" + macsh; only the serial is
                  // URL-encoded.
                  String  request = urlpath + Uri.encode(mSN)+"&"+"sendNUm="+macsh;
               
                  sendHttpCommand(request);
                  // Shown after the request starts; mHandler hides it when a result message
                  // arrives.
                  mProgressBar.setVisibility(View.VISIBLE);
               }
            }

         }
      });
      Button Cancel_button = (Button) findViewById(R.id.cancel);
      Cancel_button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View arg0) {
            setResult(RESULT_CANCELED);
            finish();
         }
      });
      
      mWifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
      mWifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
      registerReceiver(mWifiStateReceiver, mWifiStateFilter);

      // Without Wi-Fi the OK button stays disabled until setWifiStateText sees WIFI_STATE_ENABLED.
      if (getWiFiState()) {
    	  mac = getMacStr();
      } else {
    	   ShowMessage(R.string.nowifi);
    	   Toast.makeText(getApplicationContext(), R.string.nowifi, Toast.LENGTH_LONG).show();
    	   mOK_button.setEnabled(false);
      }
      mac = getMacStr();
      // Already activated: the OK button is hidden, leaving only Cancel.
      if( checkfile())
      {       
    	  mOK_button.setVisibility(View.GONE);
    	  ShowMessage(R.string.activated);
    	  Toast.makeText(getApplicationContext(), R.string.finish, Toast.LENGTH_LONG).show();
                   
      }
      
}

   private void handleWifiStateChanged(int state) {
	      setWifiStateText(state);
   }

   /**
    * Only WIFI_STATE_ENABLED re-enables OK. UNKNOWN shows the same text but leaves the button as
    * it was.
    */
   private void setWifiStateText(int state) {
	      String WiFiResult;
	      switch (state) {
	         case WifiManager.WIFI_STATE_DISABLED:
	            WiFiResult = getString(R.string.nowifi);
	            break;
	         case WifiManager.WIFI_STATE_ENABLED:
	        	WiFiResult = getString(R.string.wifiopened);
	        	mOK_button.setEnabled(true);
	            break;
	         case WifiManager.WIFI_STATE_UNKNOWN:
	        	 WiFiResult = getString(R.string.wifiopened);
	            break;
	         default:
	            WiFiResult = "wifi state is bad";
	            Log.e(TAG, "wifi state is bad");
	            break;
	      }
	      ShowMessage(WiFiResult);
	   }
	   
	   @Override
	   protected void onResume() {
	      
		   super.onResume();
	      
		   registerReceiver(mWifiStateReceiver, mWifiStateFilter);
	   }
	   @Override
	   protected void onPause() {
	      
		   super.onPause();

		   // Pairs with the registration in onResume, so no broadcasts reach the screen while it
		   // is paused.
		   unregisterReceiver(mWifiStateReceiver);
		   
	   }
  
   private void ShowMessage(String str) {
      mMsgTextView.setText(str);
   }

   private void ShowMessage(int id) { 
      mMsgTextView.setText(id);
   }

   
  

   private void sendHttpCommand(String command){
	   
	   
	      Log.d(TAG, "Fetching " + command);
	      try {
	         // The callback runs on the worker thread, so it only posts a result code instead of
	         // touching views. A failed fetch just prints "error" and posts nothing.
	         new HttpRequest(command, new com.fennotro.activate.Handler() {        	
	            public void HandleResponse(boolean success, String resp) {
	               if (!success){
	            	   System.out.println("error");
	               }
	               else{
	            	   System.out.println(resp);  
	               
	            	   if( proresp(resp)){
	            		   handleRespState(resp_ok);
	            		  }
	            	   else { 
                           handleRespState(resp_err);
		               }
            	   
	               }   
	            }
	      });
	   } catch (MalformedURLException e) {
	   }
}

   private void handleRespState(int state) {
	      // Skips posting when a message with the same code is already queued, so repeated results
	      // collapse into one.
	      if (mHandler.hasMessages(state)) {
	         return;
	      }
	      mHandler.obtainMessage(state).sendToTarget();
	   }

   /**
    * "error" in any case means rejection. Otherwise the response is decoded and decrypted, and the
    * plaintext must equal the MD5 of the current MAC. Any exception, such as bad Base64 or decode
    * returning null, is caught and yields false without saving anything.
    */
   private boolean proresp(String resp) 
	   {
	     boolean saveok = false;
	      try{
	    	 if(!resp.equalsIgnoreCase("error"))
	    	 { 
	    	  byte[] bytes = Base64.decode(resp);
	    	  byte[] outbytes = decode(bytes);
	    	  String retmac = new String(outbytes);
	    	  
	          if (retmac.equals(MD5Code.MD5(mac.getBytes("UTF-8"))))
	          {
	             FileService fs = new FileService(MotoActivity.this);
	        	  
   	             // The encrypted response itself is stored, so getSavedMac can verify it again
   	             // later with the same key.
   	             fs.saveFile(sFilename,resp);
                 
                 retmac = MD5Code.MD5(mac.getBytes("UTF-8")); 
   	             fs.saveFile(sMacFilename,retmac);                              

                 saveok = true;
   	           }
	    	 
	         }
                  
	      }catch(Exception err)
	      {
	    	  err.printStackTrace();
	      }
	      
	      return saveok;
	}
	   
	   
   
   
   public String getLocalMacAddress() {
      return MNetworkUtil.getWifiMac(this);
   } 
  
   
   private void startWifi() {
      Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
   }
   /**
    * Updates the mac field as a side effect. When no MAC is available a toast is shown, and macsh
    * keeps its previous value.
    */
   public String getMacStr() {
      mac = getLocalMacAddress();
      if (mac == null) {
    	  Toast.makeText(getApplicationContext(), R.string.nowifi, Toast.LENGTH_SHORT).show(); 
      } else {
         try{
            // Chain: MAC text, then MD5 text, then its UTF-8 bytes, then Base64.
            byte[] outdata = Base64.encode(MD5Code.MD5(mac.getBytes("UTF-8")).getBytes("UTF-8"));
            macsh = new String(outdata);
         }catch(Exception  error){
       	     ;
        }
      }
      return mac;
   }
  
   
   public boolean getWiFiState() {
	      WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	      System.out.println("wifi state --->" + wifi.getWifiState());
	      return wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
   }
   
   /**
    * Reverses with the public key the RSA operation the server performed, so only responses made
    * with the matching private key yield meaningful text. Any failure returns null.
    */
   public static byte[] decode(byte[] enbytes)
   {
	   
	   byte[] result = null;
	   
	   try{
	   String publicKeyString = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6XwGiulqhXH3Fn6ILQ9gSxGWlOojLruCyb2YpEoj/TRCvExSRF7xplAXOZBLPsO0+5NqNC3PlTFhhwbroZlhiu6rxYvDEtxymBbYSjcR6th2gMRfQ8Z9CrdFib7MsYbQ+p+inW+eOGOaUnX3I/7qkY56pUIOaqnK/CSZrrcDgPwIDAQAB";
       PublicKey publicKey = RSAHelper.getPublicKey(publicKeyString);
       
       Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
       cipher.init(Cipher.DECRYPT_MODE, publicKey);
      result = cipher.doFinal(enbytes);
      
   
	   }
	   catch(Exception err)
	   {
	      
		   ;
	   }
	   
	   return result;
   }
   
   /**
    * Debug helpers that print a labelled value to standard output, as hex for byte arrays.
    */
   public  void dump(String label, byte[] data) {
       String hexStr = Base16.encode(data);
       System.out.println(label + "=" + hexStr);
  }
  public  void dump(String label, String data) {
      System.out.println(label + "=" + data);
  }

  /**
   * Activated means the stored response decrypts to the MD5 of the current MAC. A null mac throws
   * inside the try and returns false.
   */
  public  boolean checkfile()
  {
	  String savedMac = getSavedMac();
	  String computedMac;
	  try {
		  computedMac = MD5Code.MD5(mac.getBytes("UTF-8"));
	  } catch (Exception e) {
		  e.printStackTrace();
		  return false;
	  }
	  return savedMac != null && savedMac.equals(computedMac);
  }

  /**
   * Static so it needs no activity state. It returns null when the response file is missing or
   * cannot be decoded, and otherwise the decrypted MAC hash.
   */
  public static String getSavedMac() {
	  String savedMac = null;
	  try{
		  
		    FileUtils fs = new FileUtils();	
			  
            if(  fs.fileIsExists(MotoActivity.sFilename))
	        {
	         
            	String macstr = fs.readFile(MotoActivity.sFilename);
                   
                if( macstr != null  )
                   {

                	byte[] bytes = Base64.decode(macstr);
                	byte[] outbytes = decode(bytes);
                	savedMac = new String(outbytes);
	    	 
                   }
               }
            
		  }
		  catch(Exception err)
		  {
			  err.printStackTrace();
		  }
	  return savedMac;
  }
}
