/*
 * Lists the device's images whose path lies under photo_kids on external storage as a thumbnail
 * grid, and opens MImageBrowserActivity at the tapped position. The MediaStore cursor is kept in
 * the public static sImageCursor, which lives from onCreate until onDestroy closes and clears it.
 * When the pager deletes an image it sends ACTION_IMAGE_CHANGED as a local broadcast, and the
 * receiver here refreshes the grid.
 */
package com.fennotro.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.fennotro.R;

import java.util.ArrayList;

/** 
 * Photo Thumbnail App 
 */  
public class MImageListActivity extends Activity{  

	private ImageThumbnailAdapter mAdapter = null;

	private GridView mGallery = null;

	private ArrayList<Integer> mImageIds= new ArrayList<Integer>();
    private ArrayList<String> mImagePaths = new ArrayList<String>();
	private ContentResolver mContentResolver = null;
	public static Cursor sImageCursor = null;
    
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's extras and redraws the whole grid.
            mAdapter.notifyDataSetChanged();
        }
    };

	@Override  
	public void onCreate(Bundle savedInstanceState) {  

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_listview);

		mContentResolver = getContentResolver();

		mGallery = (GridView) findViewById(R.id.image_gridview);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {  

				Intent intent = new Intent();  
				intent.setClass(MImageListActivity.this, MImageBrowserActivity.class);
                // The grid position becomes the browser's starting page index.
                intent.putExtra("CurrentItem",position);
				startActivity(intent);
			}  
		});

		// Selects rows whose DATA path starts with the external storage path plus "/photo_kids/".
		// The trailing % also matches files in subfolders. No sort order is passed, so rows come
		// in the provider's default order.
		sImageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				ImageThumbnailAdapter.IMAGE_PROJECTION, MediaStore.Images.Media.DATA + " LIKE ?", new String[]{Environment.getExternalStorageDirectory().getAbsolutePath() + "/photo_kids/%"}, null);

		mAdapter = new ImageThumbnailAdapter(this, sImageCursor);
		mGallery.setAdapter(mAdapter);
		
		// With zero rows the empty prompt is shown. It is only set here and never hidden again.
		if(mAdapter.getCount() <= 0){
			TextView emptyView = (TextView)findViewById(R.id.empty_prompt);
			emptyView.setText(R.string.image_empty_prompt);
			emptyView.setVisibility(View.VISIBLE);
		}
		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MImagePager.ACTION_IMAGE_CHANGED);
        // A local broadcast is delivered only inside this app's process. The receiver is
        // registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, intentFilter);
	} 
	
    @Override  
    protected void onDestroy() {  
  
        super.onDestroy(); 
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        // The adapter is cleaned up before the cursor it was given is closed.
        mAdapter.cleanup();
        if(sImageCursor != null){
        	sImageCursor.close();
            // Set to null so the static no longer points at a closed cursor.
            sImageCursor = null;
        }
    }  

}
