/*
 * Opens a template package through Fennotro.openTemplateMpk on a background thread while a timer
 * advances the progress bar. When the call returns, it fills the bar and finishes the activity.
 */
package com.fennotro.teacher;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.fennotro.R;

import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MpkTemplateLoadingActivity extends Activity {
	ProgressBar mProgressBar;
	String mContent,mId;
	Timer mTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_loading);
		Bundle b = getIntent().getExtras();
		mId = b.getString("id");
		mContent = b.getString("content");
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {			
				Fennotro.openTemplateMpk(mId, mContent);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mProgressBar.setProgress(mProgressBar.getMax());
				MpkTemplateLoadingActivity.this.finish();
			}
		}.execute();
		mTimer = new Timer();  
        mTimer.scheduleAtFixedRate(new TimerTask () {  
            public void run () {  
                // Adds 5 each second, starting after 1 s, and stops at 90, which it reaches after
                // 18 ticks, so the bar never looks complete before the open call returns.
                if (mProgressBar.getProgress() < 90) { 
                	mProgressBar.incrementProgressBy(5);
                }  
            }  
        }, 1000, 1000); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its thread does not outlive the activity.
		mTimer.cancel();
	}
}
