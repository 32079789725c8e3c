/*
 * Plays one song at a time through a static singleton that wraps a lazily created MediaPlayer,
 * with static methods for Fennotro to drive it. playAudio stores the path and starts playback.
 * release() drops the singleton, so the next playAudio builds a fresh player. The playback state
 * is a static int kept apart from the singleton, so it survives release and can be read or set
 * even when no player exists.
 */
package com.fennotro.media;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.Fennotro;

public class EMusicPlayer {
	
	private String mSongPath;
 	private static EMusicPlayer instance = null;
    private MediaPlayer mMediaPlayer = null;
    public final static String TAG="MusicPlayer";
    private static int mPlayerState;
    public final static int STOPED_STATE =0;  //停止状?
    public final static int PLAYING_STATE =1;     //播放状?
    public final static int PAUSED_STATE =2;    //暂停状?
    private Activity mActivity = null;
    
    public static void changeState(int state){
    	mPlayerState = state;
    }
    
    protected EMusicPlayer(){
    	mPlayerState = STOPED_STATE;
    	mActivity = QtNative.activity();
    }
    
    public static void playAudio(String filePath){
    	if(instance==null)instance=new EMusicPlayer();
    	Log.i(TAG,"playAudio");
    	// The path must be stored before initMediaPlayer, which reads it.
    	instance.mSongPath = filePath;
    	instance.initMediaPlayer();
    	// If initMediaPlayer failed, it called release(), which nulled instance. The state then
    	// stays STOPED_STATE, and only a start without exceptions sets PLAYING_STATE.
    	if(instance!=null)changeState(PLAYING_STATE);
    }
    private void initMediaPlayer(){
    	Log.i(TAG,"init media player");
    	 if(mMediaPlayer==null){         
		     mMediaPlayer = new MediaPlayer();
		     mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) { 
					changeState(STOPED_STATE);
					Fennotro.mediaCompleted();
				}
		     });      	
		     mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
		    	 
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
				    try{
				         Fennotro.mediaStopped();
				         release();
				    }
					catch(Exception ex){
						ex.printStackTrace();
					}
					return false;
				}
			});
    	 }
		 try {
			// Reset returns a reused player to its idle state so a new data source can be set.
			mMediaPlayer.reset();
		    if(mSongPath.startsWith("file:///android_asset/")){
		    	
		    	AssetFileDescriptor afd = mActivity.getAssets().openFd(mSongPath.substring("file:///android_asset/".length()));
		    	mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    	afd.close();
		    
		    }else if(mSongPath.startsWith("file:///")){
		    	FileInputStream fis = new FileInputStream(new File(mSongPath.substring("file://".length())));			    	
			    mMediaPlayer.setDataSource(fis.getFD());
			    fis.close();
		    }else{	    	
			   	// Any other URI form, such as content:, is resolved with the activity as context.
			   	mMediaPlayer.setDataSource(mActivity, Uri.parse(mSongPath));			    	
		    }	     
		    mMediaPlayer.prepare();
		    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
		    mMediaPlayer.start();		    
		 } catch (Exception e) {	
	    	// Any failure tears down the whole singleton, not just this player.
	    	release();
			e.printStackTrace();
		 }
		Log.i(TAG,"init media player done");
   }
   public static void pause(){
	   if(instance!=null){
		   if(instance.mMediaPlayer!=null)instance.mMediaPlayer.pause();
		   // The state changes whenever an instance exists, even if its player is null.
		   changeState(PAUSED_STATE);
	   }
  }
   public static void start(){
	   if(instance!=null){
		   if(instance.mMediaPlayer!=null)instance.mMediaPlayer.start();
		   changeState(PLAYING_STATE);
	   }
  }
   public static void stop(){
	   if(instance!=null){
		   if(instance.mMediaPlayer!=null)instance.mMediaPlayer.stop();
		   changeState(STOPED_STATE);
	   }
  }
  public static void release(){
      if(instance!=null){
    	  changeState(STOPED_STATE);
    	  if(instance.mMediaPlayer!=null)instance.mMediaPlayer.release();
    	  instance=null;
      }
  }
  public static int getDuration(){
	  if(instance!=null && instance.mMediaPlayer!=null)return instance.mMediaPlayer.getDuration();
	  // -1 means there is no instance or no player.
	  return  -1;
  }
  public static int getCurrentPosition(){
      if(instance!=null && instance.mMediaPlayer!=null)return instance.mMediaPlayer.getCurrentPosition();
      return -1;
  }
  public static int getState(){
      Log.i(TAG,"get audio state");
	  // Works with no instance, returning whatever state was last set.
	  return mPlayerState;
  }
  public static void seekTo(int time){
	 if(instance!=null && instance.mMediaPlayer!=null)instance.mMediaPlayer.seekTo(time);
  }
}
