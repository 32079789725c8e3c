/*
 * Lets the user pick an installed app to add as a web tool. The ActivityAdapter constructor fills
 * mResolveInfoList with every launcher activity, and each grid position indexes straight into that
 * list. A click checks the web-tools provider for the same package and activity pair. If the pair
 * is new, it is inserted and the activity finishes with RESULT_OK; otherwise the result is
 * RESULT_CANCELED and the grid stays open. The cancel button and the back key both end with
 * RESULT_CANCELED.
 */
package com.fennotro.network;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotro.R;

import java.util.List;

/**
 * Shows the installed launcher activities in a grid; picking one stores it
 * as a web tool.
 */

public class MActivityChooseActivity extends Activity {
	private Button mCancelBtn;
	private GridView mActivityGridView;
	
	public ActivityAdapter  mActivityAdapter=null;
	
    /**
     * The ActivityAdapter constructor fills this list, so the adapter must exist before getCount
     * or any click uses it.
     */
    public List<ResolveInfo> mResolveInfoList;
    public PackageManager mPackageManager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets the wallpaper show behind the window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		
		// getView uses this to load labels and icons, so it is set before the adapter is created.
		mPackageManager = getPackageManager();
		
		setContentView(R.layout.activity_choose_layout);

      	mActivityGridView=(GridView)findViewById(R.id.activity_gridview);

      	mCancelBtn=(Button)findViewById(R.id.cancel_btn);
      	mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
      	
      	mActivityAdapter=new ActivityAdapter();
      	mActivityGridView.setAdapter(mActivityAdapter);
      	mActivityGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      		@Override
      		public void onItemClick(AdapterView<?> parent, View v, int position,
      				long id) {
      			ResolveInfo ri=mResolveInfoList.get(position);
      			Cursor cursor=null;
      			ContentResolver cr=getContentResolver();
      			try{
      				// The package and activity names are passed as bound arguments to the ?
      				// placeholders, and the query checks whether this pair is already stored.
      				cursor=cr.query(MBrowserProvider.WebTools.CONTENT_URI, new String[]{"package","activity"}, "package=? AND activity=?", new String[]{ri.activityInfo.packageName, ri.activityInfo.name}, null);
      				// Only an empty result leads to an insert. An existing pair falls through to
      				// RESULT_CANCELED and the grid stays open.
      				if(cursor.getCount()==0){
      	      			ContentValues values=new ContentValues();
      	      			values.put("package", ri.activityInfo.packageName);
      	      			values.put("activity", ri.activityInfo.name);
      	      			cr.insert(MBrowserProvider.WebTools.CONTENT_URI, values);
      	      			
      	      			setResult(RESULT_OK);
      	      			finish();
      	      			return;
      				}
      			}catch(Exception e){
      				e.printStackTrace();
      			}finally{
      				// Closes the cursor on every path, including the early return after an insert.
      				if(cursor!=null)cursor.close();
      			}
      			// Reached when the pair already exists or an exception was thrown. The activity
      			// does not finish, so the user can pick another app.
      			setResult(RESULT_CANCELED);
      		}
      	});
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	
	public class ActivityAdapter extends BaseAdapter {

		public ActivityAdapter() {
			super();
			PackageManager pm = getPackageManager();
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			// Holds one ResolveInfo per activity matching ACTION_MAIN with CATEGORY_LAUNCHER. Its
			// size is what getCount returns.
			mResolveInfoList=pm.queryIntentActivities(it, 0);
		}

		public int getCount() {
			return mResolveInfoList.size();  
		}

		public Object getItem(int position) {
			// Returns the position itself, not the ResolveInfo; the click handler reads
			// mResolveInfoList directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new view gets a ViewHolder stored in its tag, so findViewById runs only once per
			// inflated view and recycled views reuse the holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.grid_image_text_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
				holder.label = (TextView)convertView.findViewById(R.id.itemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// If a label or icon fails to load, the error is printed and the item keeps whatever
			// its recycled view showed before.
			try {
				ResolveInfo ri=mResolveInfoList.get(position);
				holder.label.setText(ri.activityInfo.loadLabel(mPackageManager));
				holder.image.setImageDrawable(ri.activityInfo.loadIcon(mPackageManager));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public class ViewHolder {
			ImageView image;
			TextView label;
		}
	}
}
