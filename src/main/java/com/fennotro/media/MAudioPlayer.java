/*
 * Wraps one MediaPlayer per caller-supplied player id and reports completion and preparation back
 * to Fennotro with that id. Callers set a data source, then call prepare or prepareAsync, then
 * start, pause, seek or stop. The wrapper methods catch and print their own exceptions, so
 * failures show up only as false or zero return values. release() frees the player and closes any
 * stream that the ranged source opened.
 */
package com.fennotro.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileInputStream;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MAudioPlayer {
	String mAudioPath = null;
	FileInputStream mFileInputStream = null;
	int mPlayerId;
	
	MediaPlayer mMediaPlayer = null;
	
	public MAudioPlayer(int playerId) {
		mPlayerId = playerId;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// The id lets Fennotro tell which of several players finished.
				Fennotro.audioPlayerCompletion(mPlayerId);				

			}
		});
		
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// With prepareAsync this is the only signal that the source is ready to start.
				Fennotro.audioPlayerPrepared(mPlayerId);
			}
		});
	}

	/**
	 * Resolves the path as a URI against Fennotro.instance(). Returns false if setting the source
	 * throws.
	 */
	boolean setDataSource(String path) {
		mAudioPath = path;	
		boolean result = false;
		try {
			// Uri.parse lets the path be any URI form the platform resolves through this context.
			mMediaPlayer.setDataSource(Fennotro.instance(), Uri.parse(mAudioPath));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	boolean setDataSource(String path, long offset, long length) {
		mAudioPath = path;
		boolean result = false;
		try {
			// The stream is kept open in a field until release() closes it.
			mFileInputStream = new FileInputStream(mAudioPath);
			// Plays only the given byte range: offset 1024 with length 50000 covers bytes 1024
			// through 51023 of the file.
			mMediaPlayer.setDataSource(mFileInputStream.getFD(), offset, length);

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return result;
	}

	int getDuration() {
		if (mMediaPlayer != null) {
			try {
				return mMediaPlayer.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 0 is returned both when there is no player and when getDuration throws.
		return 0;
	}

	int getCurrentPosition() {
		int positon = 0;
		try {
			positon = mMediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stays 0 if the query throws.
		return positon;
	}

	boolean isPlaying() {
		boolean isPlay = false;
		try {
			isPlay = mMediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stays false if the query throws.
		return isPlay;
	}

	void pause() {
		try {
			mMediaPlayer.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void start() {
		try {
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void stop() {
		try {
			mMediaPlayer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void reset() {
	}

	void release() {
		try {
			mMediaPlayer.release();
			
			if (mFileInputStream != null) {
				mFileInputStream.close();
				mFileInputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void prepare() {
		try {
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void prepareAsync() {
		try {
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void seekTo(int msec) {
		try {
			mMediaPlayer.seekTo(msec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
