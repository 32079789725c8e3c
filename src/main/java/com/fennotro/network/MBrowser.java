package com.fennotro.network;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds browser pagers in the static sPagerList, keyed by an integer id. mPager is reassigned to
 * whatever pager the most recent call looked up.
 */
public class MBrowser {
	public static final String TAG = "MBrowser";

	private static final int MAX_HISTORY_COUNT = 250;   // Maximum number of history items to keep.
	private static final int TRUNCATE_N_OLDEST = 5;     // How many items to remove when purging old items.

	private static MBrowser sInstance = null;
	private static int sBrowserId = 0;

	public static Map<Integer, MWebViewPager> sPagerList = new HashMap<Integer, MWebViewPager>();

	private FrameLayout mWindowLayout;
	public MWebViewPager mPager = null;
	public MBrowser(Activity activity) {
		mWindowLayout = (FrameLayout) activity.findViewById(android.R.id.content);
	}

	public int createBrowser(Activity context, final int x, final int y, final int width, final int height) {
		// The id is allocated and returned at once, but the pager is added later on the UI thread.
		// Calls made with that id before then find no entry and do nothing.
		final int id = sBrowserId++;

		context.runOnUiThread(new Runnable() {
			public void run() {
				mPager = new MWebViewPager(context);
				mPager.setTag(id);
				sPagerList.put(id, mPager);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				// x and y become left and top margins inside the content frame, so they place the
				// pager's top-left corner.
				params.setMargins(x, y, 0, 0);
				mWindowLayout.addView(mPager, params); 
			}
		});

		return id;
	}

	public void openUrl(int id, String url, int scale) {
		mPager = sPagerList.get(id);
		if (mPager != null) {
			mPager.openUrl(url);
		}
	}

	public void move(int id, int x, int y) {
		mPager = sPagerList.get(id);
		if (mPager != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPager.getLayoutParams();
			lp.setMargins(x, y, 0, 0);
			mPager.setLayoutParams(lp);
		}
	}

	public void setSize(int id, int width, int height) {
		mPager = sPagerList.get(id);
		if (mPager != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPager.getLayoutParams();
			lp.width = width;
			lp.height = height;
			mPager.setLayoutParams(lp);
		}
	}

	public void setGeometry(int id, int x, int y, int width, int height) {
		mPager = sPagerList.get(id);
		if (mPager != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPager.getLayoutParams();
			lp.setMargins(x, y, 0, 0);
			lp.width = width;
			lp.height = height;
			mPager.setLayoutParams(lp);
		}
	}

	public boolean zoomIn(int id) {
		return true;
	}

	public boolean zoomOut(int id) {
		return true;
	}

	public void reload(int id) {
	}

	public void goBackOrForward(int id, int step) {
	}

	public void hide(int id) {
		mPager = sPagerList.get(id);
		if (mPager != null) 
			mPager.setVisibility(View.GONE);
	}

	public void show(int id) {
		mPager = sPagerList.get(id);
		if (mPager != null) 
			mPager.setVisibility(View.VISIBLE);
	}

	public void destroy(int id) {
		mPager = sPagerList.get(id);
		if (mPager != null) {
			mWindowLayout.removeView(mPager);
			mPager.destroy();
		}
		// The id is removed even when no pager was found, so destroying an unknown id does no
		// harm.
		sPagerList.remove(id);
	}	

	public boolean capture(int id, String path) {
		mPager = sPagerList.get(id);
		return mPager != null ? mPager.capture(path) : false;
	}

	public static void destroyAll() {
		if (sInstance != null) {
			// Copy the ids first, destroy() removes entries from the map
			for (Integer id : new ArrayList<Integer>(sPagerList.keySet()))
				sInstance.destroy(id);
		}
	}

	/**
	 * The first caller's activity fixes the content frame, and every later caller gets that same
	 * instance.
	 */
	public static MBrowser getInstance(Activity activity) {
		if (sInstance == null)
			sInstance = new MBrowser(activity);

		return sInstance;
	}

	public static void onResume() {
		if (sInstance != null) {
			Iterator<Map.Entry<Integer, MWebViewPager>> iter = sPagerList.entrySet().iterator();  
			while (iter.hasNext()) {  
				Map.Entry<Integer, MWebViewPager> entry = iter.next();
				MWebViewPager pager = entry.getValue();
				if (pager != null) {
					// Only the page each pager is currently showing has its Flash paused or
					// resumed.
					MWebView view = pager.mWebViewList.get(pager.getCurrentItem());
					if (view != null) view.resumeFlash();
				}
			}  
		}
	}

	public static void onPause() {
		if (sInstance != null) {
			Iterator<Map.Entry<Integer, MWebViewPager>> iter = sPagerList.entrySet().iterator();  
			while (iter.hasNext()) {  
				Map.Entry<Integer, MWebViewPager> entry = iter.next();
				MWebViewPager pager = entry.getValue();
				if (pager != null) {
					MWebView view = pager.mWebViewList.get(pager.getCurrentItem());
					if (view != null) view.pauseFlash();
				}
			}  
		}
	}

	/**
	 * @return Whether a child window was closed as a response to the back key.
	 */
	public static boolean onBackKey() {
		return false;
	}
	
	/**
	 * Remove the oldest n items if the history table holds at least the
	 * maximum number of items.
	 * @param cr The ContentResolver used to access the database.
	 */
	public static final void truncateHistory(ContentResolver cr) {
		Cursor cursor = null;
		try {
			cursor = cr.query(MBrowserProvider.Histories.CONTENT_URI,
							  new String[] { "_id", "url", "date" },
									null, null, "date ASC");
			int currSize;
			// Runs only once the table holds 250 or more rows. It then deletes up to 5 rows,
			// oldest date first. Example: at 250 rows it leaves 245, and the caller's insert
			// brings the table to 246.
			if (!cursor.moveToFirst() || ((currSize = cursor.getCount()) < MAX_HISTORY_COUNT))
				return;

			WebIconDatabase iconDb = WebIconDatabase.getInstance();
			// Delete the oldest history items.
			for (int i = 0; i < TRUNCATE_N_OLDEST; i++) {
				// Column 0 is _id and column 1 is url, as set in the projection above.
				cr.delete(ContentUris.withAppendedId(MBrowserProvider.Histories.CONTENT_URI, cursor.getLong(0)), null, null);
				iconDb.releaseIconForPageUrl(cursor.getString(1));
				if (!cursor.moveToNext())
					break;
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "truncateHistory", e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Updates the visited history entry for this url, or inserts a new one
	 * if it doesn't exist in the DB yet.
	 * @param cr The ContentResolver used to access the database.
	 * @param url The url to be inserted/updated.
	 * @param real Whether this is a real visit.
	 */
	public static final void updateVisitedHistory(ContentResolver cr, String url, boolean real) {
		long now = System.currentTimeMillis();
		Cursor c = null;

		try {
			c = getVisitedLike(cr, url);
			if (c.moveToFirst()) {
				// We found the item, so update the visit count (or the
				// user entered flag) and the last access time
				ContentValues values = new ContentValues();
				// A real visit adds one to visits. Any other visit sets user_entered and leaves
				// visits unchanged. Both cases refresh date.
				if (real)
					values.put("visits", c.getInt(1) + 1);
				else 
					values.put("user_entered", Integer.valueOf(1));
				values.put("date", Long.valueOf(now));
				cr.update(ContentUris.withAppendedId(MBrowserProvider.Histories.CONTENT_URI, c.getLong(0)), values, null, null);
			} else {
				// Insert new
				truncateHistory(cr);
				ContentValues values = new ContentValues();
				// A new row gets visits 1 and user_entered 0 for a real visit, and the reverse
				// otherwise. The url is also used as the title.
				int visits = real ? 1 : 0;
				int userEntered = real ? 0 : 1;
				values.put("url", url);
				values.put("visits", visits);
				values.put("date", Long.valueOf(now));
				values.put("title", url);
				values.put("created", 0);
				values.put("user_entered", userEntered);
				cr.insert(MBrowserProvider.Histories.CONTENT_URI, values);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "updateVisitedHistory", e);
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Looks for a given url in the visited history table, ignoring the
	 * scheme and a leading "www.". If the url is not found, return a cursor
	 * that doesn't contain anything
	 * @param cr The ContentResolver used to access the database.
	 * @param url The url to find.
	 * 
	 * @return The data associated with the url. Current schema is "_id", "visits".
	 */
	private static final Cursor getVisitedLike(ContentResolver cr, String url) {
		boolean secure = false;
		String compareString = url;
		if (compareString.startsWith("http://")) {
			compareString = compareString.substring(7);
		} else if (compareString.startsWith("https://")) {
			compareString = compareString.substring(8);
			secure = true;
		}

		if (compareString.startsWith("www.")) {
			compareString = compareString.substring(4);
		}
		
        StringBuilder whereClause = new StringBuilder();
        if (secure) {
            whereClause.append("url = ");
            // appendEscapedSQLString quotes each value and doubles any single quotes, so a quote
            // in the url cannot end the literal.
            DatabaseUtils.appendEscapedSQLString(whereClause, "https://" + compareString);
            addOrUrlEquals(whereClause);
            DatabaseUtils.appendEscapedSQLString(whereClause, "https://www." + compareString);
        } else {
            whereClause.append("url = ");
            DatabaseUtils.appendEscapedSQLString(whereClause, compareString);
            addOrUrlEquals(whereClause);
            String wwwString = "www." + compareString;
            DatabaseUtils.appendEscapedSQLString(whereClause, wwwString);
            addOrUrlEquals(whereClause);
            DatabaseUtils.appendEscapedSQLString(whereClause, "http://" + compareString);
            addOrUrlEquals(whereClause);
            DatabaseUtils.appendEscapedSQLString(whereClause, "http://" + wwwString);
        }
        
        // No sort order is given, so when several forms match, updateVisitedHistory updates
        // whichever row comes first.
        return cr.query(MBrowserProvider.Histories.CONTENT_URI, new String[] { "_id", "visits" },
                        whereClause.toString(), null, null);
    }

    private static final void addOrUrlEquals(StringBuilder sb) {
        sb.append(" OR url = ");
    }
    
	public void exerciseSubmit(int id) {
		mPager = sPagerList.get(id);
		if (mPager != null) {
			mPager.exerciseSubmit();
		}
	}
}
