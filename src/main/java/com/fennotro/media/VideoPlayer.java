/*
 * playMedia tears down any previous video with release, builds the box and surface, creates a
 * MediaPlayer and starts an asynchronous prepare. The player's callbacks then set the shared
 * static fields and report to Qt. mState is the state Qt asks for rather than the player's own, so
 * onPrepared starts playback only if startMedia has already set PLAYING_STATE. Every player
 * callback first checks that it comes from the current mPlayer, so events from a replaced player
 * are dropped. mPrepared guards each call that a MediaPlayer accepts only after preparing.
 */
package com.fennotro.media;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * One video at a time, driven by static methods from the Qt side. The video is drawn in a
 * SurfaceView inside a box at x, y, w, h that is added over the activity's content, and
 * prepared, completed, error and stopped events are reported to Qt. The view methods run on the
 * UI thread; the getters, seekTo and captureVideo may be called from any thread.
 */
public class VideoPlayer {
    public final static int STOPPED_STATE = 0;
    public final static int PLAYING_STATE = 1;
    public final static int PAUSED_STATE = 2;

    /**
     * Prefix of asset paths; the rest is the asset's name inside the APK.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Volatile, like mPath, mPlayer and mPrepared, because other threads read it through the
     * getters.
     */
    private static volatile int mState = STOPPED_STATE;

    /**
     * Kept after release, and used by captureVideo to open assets and content URIs.
     */
    private static Activity mActivity = null;
    private static volatile String mPath = null;
    private static volatile MediaPlayer mPlayer = null;
    /**
     * True from onPrepared until an error or release; the getters, seekTo, pauseMedia and
     * captureVideo consult it.
     */
    private static volatile boolean mPrepared = false;
    private static FrameLayout mBox = null;
    private static SurfaceView mSurface = null;
    private static MediaController mController = null;
    /**
     * mRatio and the box size below are kept for fitVideo, which runs again when the video size or
     * the box changes.
     */
    private static int mRatio = 0;
    private static int mBoxWidth = 0;
    private static int mBoxHeight = 0;
    private static MediaPlayer.OnCompletionListener mCompletionListener = null;
    private static MediaPlayer.OnErrorListener mErrorListener = null;

    public static void changeState(int state) {
        mState = state;
    }

    public static int getState() {
        return mState;
    }

    /**
     * Replaces any video playing before. ratio 0 stretches the video over the box; any other value
     * keeps the video's own aspect ratio, centred in the box. Unless hideMenu is set, a touch on
     * the video shows playback controls. The two listeners (either may be null) hear completion
     * and errors after Qt has been told. Playback starts once prepared if the state is then
     * PLAYING_STATE.
     */
    public static void playMedia(Activity activity, String path, int x, int y, int w, int h, int ratio,
            boolean hideMenu, MediaPlayer.OnCompletionListener completionListener,
            MediaPlayer.OnErrorListener errorListener) {
        // Releasing first removes the previous box and player and clears their listeners before
        // the new ones are stored.
        release();
        mActivity = activity;
        mPath = path;
        mRatio = ratio;
        mBoxWidth = w;
        mBoxHeight = h;
        mCompletionListener = completionListener;
        mErrorListener = errorListener;

        mBox = new FrameLayout(activity);
        mSurface = new SurfaceView(activity);
        // Puts the surface above a regular SurfaceView in the same window while still behind the
        // window itself.
        mSurface.setZOrderMediaOverlay(true);
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder check ignores callbacks from a surface that a later playMedia has
                // replaced; until the surface exists the player has no display.
                if (mPlayer != null && mSurface != null && holder == mSurface.getHolder()) {
                    mPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Without a surface the player goes on with the sound only.
                if (mPlayer != null && mSurface != null && holder == mSurface.getHolder()) {
                    mPlayer.setDisplay(null);
                }
            }
        });
        mBox.addView(mSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // addContentView lays the box over the activity's existing content at margins x and y.
        activity.addContentView(mBox, boxParams(x, y, w, h));

        if (!hideMenu) {
            mController = new MediaController(activity);
            // The controls act through Control, which routes to the static methods below.
            mController.setMediaPlayer(new Control());
            mController.setAnchorView(mBox);
            mSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // release nulls mController, so a click after that does nothing.
                    if (mController == null) {
                        return;
                    }
                    if (mController.isShowing()) {
                        mController.hide();
                    } else {
                        mController.show();
                    }
                }
            });
        }

        // A fresh player per playMedia; release disposed of the previous one.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                mPrepared = true;
                // fitVideo reads the video size, so it can keep the aspect ratio only from here
                // on.
                fitVideo();
                Fennotro.mediaPrepared();
                // Set by startMedia, possibly before preparing finished; otherwise the video waits
                // at its start for startMedia.
                if (mState == PLAYING_STATE) {
                    mp.start();
                }
            }
        });
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mp == mPlayer) {
                    fitVideo();
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                // A finished video counts as stopped, though the box and player stay until
                // stopMedia or the next playMedia.
                mState = STOPPED_STATE;
                Fennotro.mediaCompleted();
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion(mp);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != mPlayer) {
                    return true;
                }
                // Handled here, so MediaPlayer does not go on to the completion listener.
                mState = STOPPED_STATE;
                // Clearing mPrepared keeps later getters and seeks away from a player in the error
                // state.
                mPrepared = false;
                Fennotro.mediaError();
                if (mErrorListener != null) {
                    mErrorListener.onError(mp, what, extra);
                }
                return true;
            }
        });

        try {
            // A path with the asset prefix, say the prefix plus intro.mp4, opens asset intro.mp4
            // through a file descriptor; an absolute path is read directly; anything else is
            // parsed as a URI, such as a content or http one.
            if (path.startsWith(ASSET_PREFIX)) {
                AssetFileDescriptor afd = activity.getAssets().openFd(path.substring(ASSET_PREFIX.length()));
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (path.startsWith("/")) {
                mPlayer.setDataSource(path);
            } else {
                mPlayer.setDataSource(activity, Uri.parse(path));
            }
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; onPrepared above carries on from there.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A data source that cannot be set leaves the box on screen and the player unprepared;
            // stopMedia removes them.
            mState = STOPPED_STATE;
            Fennotro.mediaError();
        }
    }

    public static void hideVideo() {
        if (mController != null) {
            mController.hide();
        }
        if (mBox != null) {
            // GONE destroys the surface, so, as the surface callback notes, playback goes on with
            // sound only until showVideo.
            mBox.setVisibility(View.GONE);
        }
    }

    public static void showVideo() {
        if (mBox != null) {
            mBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The frame of the file at the current position, or null when no video is loaded or the frame
     * cannot be read.
     */
    public static Bitmap captureVideo() {
        // Copied to locals because another thread may call release between these lines.
        String path = mPath;
        MediaPlayer player = mPlayer;
        if (path == null || player == null) {
            return null;
        }
        // Milliseconds to microseconds: 12,345 ms becomes 12,345,000 µs. Before preparing, the
        // first frame is asked for.
        long positionUs = mPrepared ? player.getCurrentPosition() * 1000L : 0L;
        // A separate retriever opens the same source, so the player's own playback is not touched.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith(ASSET_PREFIX)) {
                AssetFileDescriptor afd = mActivity.getAssets().openFd(path.substring(ASSET_PREFIX.length()));
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (path.startsWith("/")) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(mActivity, Uri.parse(path));
            }
            // CLOSEST_SYNC returns the nearest key frame, which may lie a little before or after
            // the playing position.
            return retriever.getFrameAtTime(positionUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends playback, removes the video from the screen and tells Qt.
     */
    public static void stopMedia() {
        // Read before release nulls mPlayer, so Qt hears of a stop only when a player existed.
        boolean hadPlayer = mPlayer != null;
        release();
        mState = STOPPED_STATE;
        if (hadPlayer) {
            Fennotro.mediaStopped();
        }
    }

    public static void pauseMedia() {
        MediaPlayer player = mPlayer;
        // Leaves mState as it is, and a player still preparing is not paused here.
        if (player != null && mPrepared && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Sets PLAYING_STATE. A player that is still preparing starts once prepared.
     */
    public static void startMedia() {
        mState = PLAYING_STATE;
        MediaPlayer player = mPlayer;
        if (player != null && mPrepared) {
            player.start();
        }
    }

    /**
     * Milliseconds, or -1 while no video is prepared.
     */
    public static int getDuration() {
        MediaPlayer player = mPlayer;
        if (player != null && mPrepared) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * Milliseconds, or -1 while no video is prepared.
     */
    public static int getCurrentPosition() {
        MediaPlayer player = mPlayer;
        if (player != null && mPrepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public static void seekTo(int ms) {
        MediaPlayer player = mPlayer;
        if (player != null && mPrepared) {
            player.seekTo(ms);
        }
    }

    public static void setVideoGeometry(int x, int y, int w, int h) {
        mBoxWidth = w;
        mBoxHeight = h;
        if (mBox != null) {
            // The new box size feeds fitVideo right after.
            mBox.setLayoutParams(boxParams(x, y, w, h));
            fitVideo();
        }
    }

    private static FrameLayout.LayoutParams boxParams(int x, int y, int w, int h) {
        // Top-left gravity makes the margins x and y offsets from the content's top-left corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
        lp.leftMargin = x;
        lp.topMargin = y;
        return lp;
    }

    /**
     * Sizes the surface in its box: the whole box for ratio 0 or while the video size is not
     * known, otherwise the largest size with the video's aspect ratio.
     */
    private static void fitVideo() {
        if (mSurface == null) {
            return;
        }
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        MediaPlayer player = mPlayer;
        if (mRatio != 0 && player != null && mPrepared) {
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();
            if (videoWidth > 0 && videoHeight > 0 && mBoxWidth > 0 && mBoxHeight > 0) {
                // Cross-multiplied in long to compare aspect ratios without overflow. A 1920×800
                // video in a 1280×720 box is wider (1,382,400 > 1,024,000), giving 1280×533; a
                // 640×480 video gives 960×720.
                if ((long) videoWidth * mBoxHeight > (long) mBoxWidth * videoHeight) {
                    width = mBoxWidth;
                    height = (int) ((long) mBoxWidth * videoHeight / videoWidth);
                } else {
                    height = mBoxHeight;
                    width = (int) ((long) mBoxHeight * videoWidth / videoHeight);
                }
            }
        }
        // Centre gravity leaves equal bars on both sides of a fitted surface.
        mSurface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    /**
     * Drops the player and takes the video off the screen.
     */
    private static void release() {
        // Hidden before the box goes, as the controls are anchored to it.
        if (mController != null) {
            mController.hide();
            mController = null;
        }
        MediaPlayer player = mPlayer;
        // Nulled before release so other threads and late callbacks see no player instead of a
        // released one.
        mPlayer = null;
        mPrepared = false;
        mPath = null;
        if (player != null) {
            player.release();
        }
        if (mBox != null) {
            // Removing the box from its parent takes the surface off the screen as well.
            ViewGroup parent = (ViewGroup) mBox.getParent();
            if (parent != null) {
                parent.removeView(mBox);
            }
            mBox = null;
            mSurface = null;
        }
        mCompletionListener = null;
        mErrorListener = null;
    }

    /**
     * What the playback controls act on.
     */
    private static class Control implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            startMedia();
        }

        @Override
        public void pause() {
            // PAUSED_STATE is set here, unlike in pauseMedia, so a pause from the controls also
            // keeps a preparing player from starting.
            mState = PAUSED_STATE;
            pauseMedia();
        }

        @Override
        public int getDuration() {
            return VideoPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return VideoPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            VideoPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            MediaPlayer player = mPlayer;
            // Same guard as the getters: isPlaying is asked only of a prepared player.
            return player != null && mPrepared && player.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            MediaPlayer player = mPlayer;
            return player != null ? player.getAudioSessionId() : 0;
        }
    }
}
