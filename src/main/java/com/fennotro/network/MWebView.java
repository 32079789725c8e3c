package com.fennotro.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A web view with JavaScript on, held in its own frame together with a thin progress bar.
 * The frame (getGeometryLayout) is what a pager shows; sendMessage(0, progress) moves the bar.
 */
public class MWebView extends WebView {
	public static final int MSG_PROGRESS = 0;

	private FrameLayout mGeometryLayout;
	private ProgressBar mProgressBar;
	private MWebViewPager.OnWebViewSingleTapListener mSingleTapListener = null;
	private GestureDetector mGestureDetector;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				mProgressBar.setProgress(msg.arg1);
				mProgressBar.setVisibility(msg.arg1 < 100 ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
			}
		}
	};

	public MWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);

		mGeometryLayout = new FrameLayout(context);
		mGeometryLayout.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(100);
		mProgressBar.setVisibility(View.GONE);
		mGeometryLayout.addView(mProgressBar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null) {
					mSingleTapListener.onSingleTap(MWebView.this);
				}
				return false;
			}
		});
	}

	/** The frame holding this view and its progress bar. */
	public FrameLayout getGeometryLayout() {
		return mGeometryLayout;
	}

	/** Posts a message to the view; what 0 sets the progress bar to arg (0-100, hidden at 100). */
	public void sendMessage(int what, int arg) {
		mHandler.obtainMessage(what, arg, 0).sendToTarget();
	}

	public void setOnWebViewSingleTapListener(MWebViewPager.OnWebViewSingleTapListener l) {
		mSingleTapListener = l;
	}

	/** Pauses plugins (Flash), animations and media of this page. */
	public void pauseFlash() {
		onPause();
	}

	public void resumeFlash() {
		onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		ViewGroup parent = (ViewGroup) mGeometryLayout.getParent();
		if (parent != null) {
			parent.removeView(mGeometryLayout);
		}
		mGeometryLayout.removeView(this);
		super.destroy();
	}
}
