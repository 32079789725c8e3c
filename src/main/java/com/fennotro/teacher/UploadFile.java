/*
 * Runs on its own thread, sends one file to uploadUrl as a multipart POST and tags the request
 * with the logged-in uid. Progress goes to updatePro as the message's what value, from 0 to 100.
 * On success the md5 from the reply goes to statusHandler as what 0 with the md5 as obj. On
 * failure run sends what 2.
 */
package com.fennotro.teacher;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.fennotro.login.AccountLoginActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UploadFile extends Thread {
		 public static final String TAG = "upload";
		 /**
		  * Public and not final, so it can be pointed at another endpoint before a thread starts.
		  */
		 public static String uploadUrl = "https://qa.upload-host.example/online/uploadfile.json";
		 String filpath;
         Handler updatePro;
		 
		 Handler statusHandler;
		 
		 public UploadFile(String filpath,Handler updatePro,Handler statusHandler){
		   	this.filpath = filpath;
            this.updatePro = updatePro;
            this.statusHandler = statusHandler;
		 }       
	 
		@Override
		public void run() {
		   	super.run();
		   	// False from upload covers a non-200 reply, a reply without the md5 and an I/O error.
		   	// Each one sends status 2.
		   	boolean needSendCancal = !upload(filpath, updatePro);
		   	if(needSendCancal){
		   		statusHandler.sendEmptyMessage(2);
		   	}
		 
		}
	 
	 
	  /**
	   * 上传文件到服务器，上传进度发给 updatePro，结果中的 md5 发给 statusHandler
	   * @param filepath  需要上传的文件路径
	   * @param updatePro  接收上传进度的 Handler
	   * @return  服务器返回 200 且带 md5 时为 true
	   */
	  private boolean upload(String filepath,final Handler updatePro)
	  {
	    String end = "\r\n";
	    String hyphens = "--";
	    // The same boundary must appear in the Content-Type header, the opening line at 475 and
	    // the closing line at 504, or the server cannot split the body.
	    String boundary = "*****";
	    try
	    {
	    	File file = new File(filepath);
	    	Log.e(TAG,"upload url = "+filepath);
	      URL url =new URL(uploadUrl+"?uid="+AccountLoginActivity.sUid);
	      HttpURLConnection con=(HttpURLConnection) url.openConnection();
	      /* 允许Input、Output，不使用Cache */
	      con.setDoInput(true);
	      con.setDoOutput(true);
	      con.setUseCaches(false);
	      /* 设置传送的method=POST */
	      con.setRequestMethod("POST");
	      // Chunked streaming sends 1024-byte chunks as they are written, so the file is not
	      // buffered in memory and no Content-Length is needed.
	      con.setChunkedStreamingMode(1024);
	      /* setRequestProperty */
	      con.setRequestProperty("Charset", "UTF-8");
	      con.setRequestProperty("Connection", "Keep-Alive");
	      con.setRequestProperty("Content-Type", "multipart/form-data;"+
	                "boundary="+boundary);
	      /* 设置DataOutputStream */
	      Log.e(TAG,file.toString());
	      if (file!=null){
	    	  DataOutputStream ds=new DataOutputStream(con.getOutputStream());
	    	  // The body is the boundary line, a disposition header naming field "upload" and the
	    	  // file name, a blank line, the raw file bytes, a CRLF, and then the boundary with
	    	  // trailing hyphens.
	    	  ds.writeBytes(hyphens+boundary+end);
	          ds.writeBytes("Content-Disposition: form-data; "+
	                "name=\"upload\";filename=\""+
	                file.getName() +"\"" +end);
	          ds.writeBytes(end);
	     /* 取得文件的FileInputStream */
             long fileSize = file.length();
             FileInputStream fStream=new FileInputStream(file);
	      /* 设置每次写入1024bytes */
	       int bufferSize=1024;
	  		
	       byte[] buffer=new byte[bufferSize];
	       int length=-1;
	       int precent =0;
           int uploaded = 0;
	      /* 从文件读取数据至缓冲区 */
	      		  try {
	      		  while((length=fStream.read(buffer))!=-1){
		       /* 将资料写入DataOutputStream中 */
	      		   ds.write(buffer,0,length);
	      		   uploaded += length;
                   // Percent is the bytes sent over the file size. For a 2500-byte file the chunks
                   // give 1024 → 40, 2048 → 81 and 2500 → 100. An empty file never enters the
                   // loop, so nothing divides by zero.
                   precent =(int)(((float)uploaded/fileSize)*100);
                   // One message goes out per chunk, so small chunks can repeat the same percent.
                   updatePro.sendEmptyMessage(precent);
                   System.out.println(file.getName()+"  upload 上传中，上传长度为："+length+" totalSize:"+fileSize+"  已上传："+precent+"%");
	      		  }
	      		  } finally {
	      // Closed in finally so the file is released even when a write to the connection throws.
	      fStream.close();
	      		  }
	      ds.writeBytes(end);
	       ds.writeBytes(hyphens+boundary+hyphens+end);
	       ds.flush();

		      /* 取得Response内容 */
	       Log.e(TAG, con.getResponseCode()+"======="+con.getResponseMessage());
          
          // Reading the response code completes the request after the body has been flushed; any
          // code other than 200 disconnects and returns false.
          int res=con.getResponseCode();
          if(res==200){
          InputStream is = con.getInputStream();
          StringBuffer b = new StringBuffer();

          // The whole reply is read into one string with its line breaks dropped before it is
          // parsed as JSON.
          BufferedReader br = new BufferedReader(new InputStreamReader(is));
          String line;
          while ((line = br.readLine()) != null) {
              b.append(line);
          }
              String result = b.toString();
              if (result != null && result != "") {
                  try {
                      // The md5 is taken from data.md5. A reply without it counts as a failure.
                      JSONObject reply = new JSONObject(result);
                      result = reply.getJSONObject("data").toString();
                      JSONObject data = new JSONObject(result);
                      if (data.getString("md5") != null) {
                          result = data.getString("md5");
                          Message msg = statusHandler.obtainMessage();
                          msg.what = 0;
                          msg.obj = result;
                          statusHandler.sendMessage(msg);
                          Log.e(TAG, "result ======= " + b.toString());
                      }
                  } catch (Exception ex) {
                        ex.printStackTrace();
                        // A parse error or a missing data object or md5 lands here and makes run
                        // send status 2.
                        return false;
                      }
              }

          br.close();
          con.disconnect();
          return true;
         }
         else
         {
          con.disconnect();
          return false;
         }
         }
	}
	    catch (MalformedURLException e)
	    {
	        e.printStackTrace();
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    // Reached after a bad URL or an I/O error, each already printed above.
	    return false;
	  }
	}
