/*
 * A progress dialog whose content is one ImageView with a frame-animation background, started when
 * the dialog starts and stopped when it stops. The one-argument constructor is the one that stores
 * the context the image view is built from and blocks dismissal by outside touches.
 */
package com.fennotro.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.fennotro.R;

public class MProgressDialog extends ProgressDialog {
	public MProgressDialog(Context context) {
		this(context, AlertDialog.THEME_TRADITIONAL);
		// Set after this(...) returns. That is early enough, because onCreate, which reads it,
		// runs only later when the dialog is first shown.
		mContext = context;
		setCanceledOnTouchOutside(false);
	}

	public MProgressDialog(Context context, int theme) {
		super(context, AlertDialog.THEME_TRADITIONAL);
	}

	private Context mContext;

	private ImageView mMovieView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMovieView = new ImageView(mContext);
		mMovieView.setBackgroundResource(R.drawable.progressdialog);
		setContentView(mMovieView);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cast assumes the drawable resource is an animation list; any other drawable type
		// throws ClassCastException here.
		AnimationDrawable frameAnimation = (AnimationDrawable) mMovieView
				.getBackground();
		frameAnimation.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnimationDrawable frameAnimation = (AnimationDrawable) mMovieView
				.getBackground();
		frameAnimation.stop();
	}

	/**
	 * Clears any dismiss listener first, so closing the dialog this way triggers no callback.
	 */
	public void dissmissNoListener() {
		setOnDismissListener(null);
		dismiss();
	}

}
