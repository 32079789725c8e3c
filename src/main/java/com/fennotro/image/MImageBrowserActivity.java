/*
 * Shows images full screen in an MImagePager. It starts at the position passed in the
 * "CurrentItem" extra and keeps the shown page across recreation. The adapter is public because
 * the pager's delete action removes the current item through it.
 */
package com.fennotro.image;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * PhotoBrowser App
 */

public class MImageBrowserActivity extends Activity {
	
	private MImagePager mImagesPager = null;
	
	public MImagePagerAdapter mAdapter = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mImagesPager = new MImagePager(this);
		
		// initData needs the pager built just above, and it runs before the pager becomes the
		// content view.
		initData();
		
		setContentView(mImagesPager);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restores the page saved by onSaveInstanceState, overriding the start page that onCreate
		// took from the intent. Defaults to 0 when no value was saved.
		int index = state.getInt("currentIndex", 0);
		mImagesPager.setCurrentItem(index);
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentIndex", mImagesPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}
	
	private void initData(){
		int currentIndex = getIntent().getIntExtra("CurrentItem", 0); 
		
		mAdapter = new MImagePagerAdapter(this);
		mImagesPager.setAdapter(mAdapter);
		mImagesPager.setCurrentItem(currentIndex);
        // Leaves an 80-pixel black gap between pages while they move.
        mImagesPager.setPageMargin(80);
		mImagesPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));
	}

}
