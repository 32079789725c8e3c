/*
 * File and process helpers. createSDFile, createSDDir, isFileExist and write2SDFromInput take
 * names relative to the external storage root captured at construction, while the remaining
 * methods take full paths. write2SDFromInput chains createSDDir, then createSDFile, then a
 * buffered copy. execCommand runs a process and collects its standard output as text.
 * MotoActivity.getSavedMac relies on fileIsExists and readFile to load the stored activation
 * response.
 */
package com.fennotro.activate;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
	
	
	  /**
	   * External storage root ending in a slash, so bare names are appended directly, e.g. root +
	   * "a.txt".
	   */
	  private String SDPATH;
	
	 /**
	  * Copy buffer for write2SDFromInput: 4 * 1024 = 4096 bytes.
	  */
	 private int FILESIZE = 4 * 1024;
	 
	 public FileUtils() {
		 SDPATH = Environment.getExternalStorageDirectory() + "/";
	 }

	 
	 
	 public String getSDPATH(){
	  return SDPATH;
	 }
	 

	 
	 public File createSDFile(String fileName) throws IOException {
	  File file = new File(SDPATH + fileName);
	  // createNewFile returns false when the file already exists; that result is ignored, so an
	  // existing file is returned as is.
	  file.createNewFile();
	  return file;
	 }
	 
	 public File createSDDir(String dirName){
	  File dir = new File(SDPATH + dirName);
	  // mkdir creates only the last path level, so the parent must already exist.
	  dir.mkdir();
	  return dir;
	 }
	 
	 
	 public boolean isFileExist(String fileName){
	  File file = new File(SDPATH + fileName);
	  return file.exists();
	 }
	 
	 
	 /**
	  * path is concatenated straight onto fileName, so it needs a trailing slash: "d/" + "f" gives
	  * "d/f", but "d" + "f" gives "df". Errors are printed rather than thrown, and the file
	  * reference, which may be null or only partly written, is still returned.
	  */
	 public File write2SDFromInput(String path,String fileName,InputStream input){
	  File file = null;
	  OutputStream output = null;
	  try{
	   createSDDir(path);
	   file = createSDFile(path + fileName);
	   output = new FileOutputStream(file); 
	   byte buffer [] = new byte[FILESIZE];
	   int len;
	   while((len = input.read(buffer)) != -1){
	    output.write(buffer, 0, len);
	   }
	   // Pushes any bytes still held in the output stream before the finally block closes it.
	   output.flush();
	  }
	  catch(Exception e){
	   e.printStackTrace();
	  }
	  finally{
	   try{
	    if(output != null){
	     output.close();
	    }
	   }
	   catch(IOException e){
	    e.printStackTrace();
	   }
	  }
	  return file;
	 }
	 

	  /**
	   * Static writer using the default charset. Failures to open, write or close are caught and
	   * printed, so callers are never told the write failed.
	   */
	  public static void saveFile(String filename,String content) throws Exception{
	
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(filename));
			bos.write(content.getBytes());
			bos.flush();
		}
		catch (Exception ex) {
		     ex.printStackTrace();
		}
		finally {
			try {
				if (bos != null) {
					bos.close();
				}
		   }
		   catch (IOException ex) {
		      ex.printStackTrace();
		   }
		}
	  }
	  
	 /**
	  * Reads the whole file into memory in 1024-byte chunks until read returns -1. An empty file
	  * yields "", and bytes are decoded with the default charset.
	  */
	 public String readFile(String filename) throws Exception{
			
				
				 File file = new File(filename);
				 
				 FileInputStream instream = new FileInputStream(file);
				 
				 byte[] buffer = new byte[1024];
				 
				 ByteArrayOutputStream outstream = new ByteArrayOutputStream();
				 
				 while(true){
					 
					 int len = instream.read(buffer);
					 if(len == -1){
						 break;
					 }
					 outstream.write(buffer, 0, len);
					 
				 }
				 
				 byte[] data = outstream.toByteArray();
				 
				 instream.close();
				 
				 outstream.close();
				 
		       
				 return new String(data);
			}
			
			
	
	 /**
	  * Returns false both for a missing path and when building the File throws, e.g. a null path
	  * raises NullPointerException, which is caught here.
	  */
	 public boolean fileIsExists(String strFile)   
	    {   
	          try   
	          {   
	            File f = new File(strFile);   
	            if(!f.exists())   
	            {   
	              return false;   
	            }   

	          }
	          catch (Exception e)   
	          {   
	            return false;   
	          }   
	                 
	            return true;   
	    }

	 public boolean createDirs(String dirPath)
	  {
		File dir = new File(dirPath);

		// mkdirs also creates missing parents; it returns false if the directory already exists.
		return dir.mkdirs();
	  }

	  public boolean isDirExist(String fileName) {

		File file = new File(fileName);
		return file.exists();
	  }
	
	  /**
	   * Runtime.exec(String) splits the command on whitespace and runs it without a shell. Every
	   * stdout line is appended followed by '\n', so non-empty output always ends with a newline.
	   */
	  public String execCommand(String command) throws IOException {
		  
		  Runtime runtime = Runtime.getRuntime();
		  
		  Process proc = runtime.exec(command);		 

		  InputStream inputstream = proc.getInputStream();
		  
		  InputStreamReader inputstreamreader = new InputStreamReader(inputstream);

		  BufferedReader bufferedreader = new BufferedReader(inputstreamreader);

		  String line = "";

		  StringBuilder sb = new StringBuilder(line);

		  line = bufferedreader.readLine();

		  while (line != null) {
		    sb.append(line);
		    sb.append('\n');
		    line = bufferedreader.readLine();
		  }
		  bufferedreader.close();
		  // Standard error is closed without being read, and the process's input is closed so it
		  // sees end of input.
		  proc.getErrorStream().close();
		  proc.getOutputStream().close();

		  try {
		    // waitFor blocks until the process exits. A nonzero exit is only printed, and the
		    // collected output is still returned.
		    if (proc.waitFor() != 0) {
		      System.err.println("exit value = " + proc.exitValue());
		    }
		  } catch (InterruptedException e) {
		    System.err.println(e);
		  } 
		
		return  sb.toString();
	  }
}
