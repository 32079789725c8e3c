/*
 * Shows a grid of the videos found under a video_kids folder on external storage and opens the
 * tapped one in MVideoPlayerActivity. The adapter queries MediaStore once when it is built and
 * keeps two parallel lists, media ids and file paths, both indexed by grid position. Each cell's
 * thumbnail is requested through MVideoHandler messages. The handler loads the bitmap on a new
 * thread and sets it on the UI thread, so decoding stays off the UI thread.
 */
package com.fennotro.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotro.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MVideoListActivity extends Activity {
	ArrayList<Integer> mVideoIds = new ArrayList<Integer>();
	private ArrayList<String> mVideoPaths = new ArrayList<String>();
	ContentResolver mContentResolver = null;
	private MVideoHandler mHandler = new MVideoHandler(this);
	
	private GridView mGrideView = null;
	private VideoAdapter mAdapter = null;
	private float mDensity = 1.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_gridview);
		
		// Must be set before the adapter is built, because its constructor queries through this
		// resolver.
		mContentResolver = getContentResolver();
		
		mGrideView = (GridView) findViewById(R.id.videoGrid);
		mAdapter = new VideoAdapter(this);
		mGrideView.setAdapter(mAdapter);

		// getView reads this scale to convert dp sizes to pixels.
		mDensity = getResources().getDisplayMetrics().density;
		
		mGrideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View vierw,
					int position, long id) {
				Intent it = new Intent();
	        	it.setClass(MVideoListActivity.this, MVideoPlayerActivity.class);
	        	it.setData(Uri.parse("file://" + mVideoPaths.get(position)));
	        	startActivity(it); 

			}
		});
		
		// The adapter loaded its lists in its constructor, so the count is already known here, and
		// with no matches the empty prompt is shown.
		if (mAdapter.getCount() <= 0) {
			TextView emptyPrompt = (TextView) findViewById(R.id.empty_prompt);
			emptyPrompt.setText(R.string.video_empty_prompt);
			emptyPrompt.setVisibility(View.VISIBLE);
		}
		
		try {
			mFrameDrawable = getResources().getDrawable(R.drawable.video_frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Holding the activity through a weak reference keeps queued messages from keeping it
	 * reachable.
	 */
	static public class MVideoHandler extends Handler {
		static final public int SET_BITMAP = 16;
		WeakReference<MVideoListActivity> mActivity;
		
		public MVideoHandler(MVideoListActivity activity) {
			mActivity = new WeakReference<MVideoListActivity>(activity);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			// A copy is needed because the looper recycles msg once handleMessage returns, while
			// the thread reads arg2 later.
			final Message message = Message.obtain(msg);
			switch (msg.what) {
			
				case SET_BITMAP: {
					final ImageView imageView = (ImageView) msg.obj;
					// load the thumbnail off the UI thread, then set it on the UI thread
					new Thread(new Runnable() {

						@Override
						public void run() {
							
							// arg2 is the grid position, used to look up the media id whose
							// MINI_KIND thumbnail is loaded.
							final Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(mActivity.get().mContentResolver, mActivity.get().mVideoIds.get(message.arg2), MediaStore.Video.Thumbnails.MINI_KIND, null);
							mActivity.get().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									imageView.setImageBitmap(bm);
								}
							});      
						}
					}).start();
				}
				
				break;

			default:
				break;
			}
		}
		
		
	}
	
	
	public class VideoAdapter extends BaseAdapter {
		/**
		 * Only used to set arg1 to the position modulo 16; handleMessage reads only arg2 and obj.
		 */
		private static final int MAX_ITEM = 16;
		Context mContext;

		public VideoAdapter(Context c) {
			mContext = c;
			
			Cursor cursor = null;
			
			try {
				// The LIKE pattern ending in % matches every path under the video_kids folder of
				// external storage, including subfolders.
				cursor = MVideoListActivity.this.mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data"}, "_data LIKE ?", new String[] {Environment.getExternalStorageDirectory().getAbsolutePath() + "/video_kids/%"}, null);
				while (cursor.moveToNext()) {
					String data = cursor.getString(1);
					
					File file = new File(data);
					// Ids and paths are appended together, and only for existing non-empty files,
					// so both lists stay the same length and aligned by index.
					if (file.exists() && file.length() != 0) {
						mVideoIds.add(cursor.getInt(0));
						mVideoPaths.add(data);
					}					
				}
			} catch (Exception e) {
				// A failed query leaves the lists as they are, which gives an empty grid.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		@Override
		public int getCount() {
			return mVideoIds.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				ViewHolder holder = (ViewHolder) convertView.getTag();

				Message msg = mHandler.obtainMessage(MVideoHandler.SET_BITMAP, position
						% MAX_ITEM, position, holder.img);
				// Drops queued requests for this ImageView left by its previous position; a load
				// thread already started is not stopped.
				mHandler.removeMessages(MVideoHandler.SET_BITMAP, msg.obj);
				mHandler.sendMessage(msg);
				
				
				// For /sdcard/video_kids/a.mp4 the index lands just after the last slash, and the
				// title is a.mp4.
				int index = mVideoPaths.get(position).lastIndexOf('/') + 1;
				holder.title.setText(mVideoPaths.get(position).substring(index));
				
			} else {
				ViewHolder holder = new ViewHolder();
				LinearLayout layout = new LinearLayout(mContext);

				layout.setOrientation(LinearLayout.VERTICAL);

				FrameLayout previewLayout = new FrameLayout(mContext);
				ImageView frame = new ImageView(mContext);
				ImageView imageView = new ImageView(mContext);
				frame.setBackgroundResource(R.drawable.media_frame);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Margins are dp values rounded to pixels: at density 2.0, 3 dp becomes (int)6.5 =
				// 6 px and 14 dp becomes 28 px.
				lp.setMargins(
						(int) (3.0f * mDensity + 0.5f),
						(int) (5.0f * mDensity + 0.5f),
						(int) (7.0f * mDensity + 0.5f),
						(int) (14.0f * mDensity + 0.5f));

				previewLayout.addView(imageView, lp);
				// The frame is added after the image view, so it is drawn on top of the thumbnail.
				previewLayout.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The preview is 120 by 92 dp, truncated rather than rounded, so density 1.5 gives
				// 180 by 138 px.
				layout.addView(previewLayout, new LinearLayout.LayoutParams(
						(int) (120.0f * mDensity),
						(int) (92.0f * mDensity)));

				TextView textView = new TextView(mContext);
				int index = mVideoPaths.get(position).lastIndexOf('/') + 1;
				textView.setText(mVideoPaths.get(position).substring(index));
				textView.setTextColor(Color.BLACK);
				textView.setLines(2);
				textView.setGravity(Gravity.CENTER);
				layout.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setGravity(Gravity.CENTER);

				convertView = layout;
				Message msg = mHandler.obtainMessage(MVideoHandler.SET_BITMAP, position
						% MAX_ITEM, position, imageView);
				mHandler.removeMessages(MVideoHandler.SET_BITMAP, msg.obj);
				mHandler.sendMessage(msg);

				holder.img = imageView;
				holder.title = textView;
				// The recycled branch reads this tag back to reach the image and title views.
				convertView.setTag(holder);
			}
			
			return convertView;
		}
		
	}
	
    static class ViewHolder {
        public ImageView img;
        public TextView title;
    }

    private Drawable mFrameDrawable;

	

}
