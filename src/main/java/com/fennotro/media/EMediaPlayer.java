/*
 * Wraps one Android MediaPlayer that plays a file path from its start and reports its own id to
 * Fennotro when playback completes. A small state field lets pause and start act only from states
 * where they are valid. Each instance takes the next id from a static counter, so ids run 0, 1, 2
 * in order of construction.
 */
package com.fennotro.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Player whose id is reported back to Fennotro when playback completes. State tracks only the calls
 * made through this class.
 */
public class EMediaPlayer {
	enum State {
		PREPARED,PLAYING, PAUSED, STOPPED
	};

	private static int nextId = 0;

	private int mId = nextId++;

	private MediaPlayer mPlayer;

	State mState = State.STOPPED;

	EMediaPlayer() {
		initMediaPlayer();
	}

	public int play(String filePath) {
		// Setting STOPPED first means any caught exception leaves the state short of PREPARED, and
		// the method returns the id without starting.
		mState = State.STOPPED;
		try {
			// Reset lets the same player take a new path on every call.
			mPlayer.reset();
			mPlayer.setDataSource(filePath);
			mPlayer.prepare();
			mState = State.PREPARED;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mState != State.PREPARED) {
			return mId;
		}
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.start();
		mState = State.PLAYING;
		return mId;
	}

	private void initMediaPlayer() {
		mPlayer = new MediaPlayer();

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mState = State.STOPPED;
				Fennotro.emediaPlayerCompleted(mId);
			}
		});

		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				try {
					mState = State.STOPPED;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Returning false leaves the error unhandled, which makes MediaPlayer call the
				// completion listener, so errors also reach Fennotro with this id.
				return false;
			}
		});
	}

	public void pause() {
		if (mState == State.PLAYING) {
			mPlayer.pause();
			mState = State.PAUSED;
		}
	}

	public void stop() {
		mPlayer.stop();
		mState = State.STOPPED;
	}

	public void start() {
		// After completion the state is STOPPED, so this does nothing and replaying needs play().
		if (mState == State.PREPARED || mState == State.PAUSED) {
			mPlayer.start();
			mState = State.PLAYING;
		}
	}
	
	public void release() {
		mPlayer.release();
		mPlayer = null;
		mState = State.STOPPED;
	}

}
