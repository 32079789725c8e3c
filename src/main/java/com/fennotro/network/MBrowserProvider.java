/*
 * A content provider over one SQLite file with two tables: visited pages and chosen web tool
 * activities. Each operation matches the uri to one of four codes and maps the code to a table
 * through tableOf. For a one-row uri, the caller's selection is narrowed to that row's _id with
 * itemSelection and itemArgs; the two are always applied together, so the first "?" receives the
 * id. Queries register the uri for change notification, and writes that change rows notify it, so
 * observing cursors reload. Unknown uris throw IllegalArgumentException.
 */
package com.fennotro.network;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The browser's own data: the visited history (Histories) and the apps picked as web tools
 * (WebTools). Each table is reached through its CONTENT_URI, one row through CONTENT_URI/_id.
 */
public class MBrowserProvider extends ContentProvider {
	/**
	 * Both CONTENT_URIs are built from this value, and the matcher only accepts uris with it.
	 */
	public static final String AUTHORITY = "com.fennotro.network.MBrowserProvider";

	private static final String DATABASE_NAME = "browser.db";
	/**
	 * Raising this makes onUpgrade drop and recreate both tables, which discards their rows.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final class Histories {
		public static final String TABLE_NAME = "histories";
		/**
		 * The whole table; append a row id, as in ".../histories/5", to address one row.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fennotro.history";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.fennotro.history";

		/**
		 * Column names. _ID is also the key that the one-row uris and itemSelection rely on.
		 */
		public static final String _ID = "_id";
		public static final String URL = "url";
		public static final String TITLE = "title";
		public static final String DATE = "date";
		public static final String VISITS = "visits";
		public static final String CREATED = "created";
		public static final String USER_ENTERED = "user_entered";
	}

	public static final class WebTools {
		public static final String TABLE_NAME = "webtools";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fennotro.webtool";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.fennotro.webtool";

		public static final String _ID = "_id";
		public static final String PACKAGE = "package";
		public static final String ACTIVITY = "activity";
	}

	/**
	 * Match codes: odd codes are whole tables and even codes single rows. tableOf, isItem and
	 * getType all switch on them.
	 */
	private static final int HISTORIES = 1;
	private static final int HISTORY_ID = 2;
	private static final int WEBTOOLS = 3;
	private static final int WEBTOOL_ID = 4;

	/**
	 * Uris that fit none of the patterns below match NO_MATCH, which tableOf and getType reject.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, Histories.TABLE_NAME, HISTORIES);
		// "#" accepts digits only, so "histories/12" is a row uri while "histories/abc" matches
		// nothing and is rejected.
		sUriMatcher.addURI(AUTHORITY, Histories.TABLE_NAME + "/#", HISTORY_ID);
		sUriMatcher.addURI(AUTHORITY, WebTools.TABLE_NAME, WEBTOOLS);
		sUriMatcher.addURI(AUTHORITY, WebTools.TABLE_NAME + "/#", WEBTOOL_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The default cursor factory is used. The file is opened or created the first time a
			// database is requested.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the file is first created, and makes both tables; AUTOINCREMENT
			// keeps row ids from being reused after deletes.
			db.execSQL("CREATE TABLE " + Histories.TABLE_NAME + " ("
					+ Histories._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Histories.URL + " TEXT,"
					+ Histories.TITLE + " TEXT,"
					+ Histories.DATE + " INTEGER,"
					+ Histories.VISITS + " INTEGER,"
					+ Histories.CREATED + " INTEGER,"
					+ Histories.USER_ENTERED + " INTEGER)");
			db.execSQL("CREATE TABLE " + WebTools.TABLE_NAME + " ("
					+ WebTools._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ WebTools.PACKAGE + " TEXT,"
					+ WebTools.ACTIVITY + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The upgrade drops both tables, with all their rows, before building them anew.
			db.execSQL("DROP TABLE IF EXISTS " + Histories.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + WebTools.TABLE_NAME);
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Creating the helper opens nothing; the database is opened by the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** The table a uri names; unknown uris are refused. */
	private static String tableOf(int match, Uri uri) {
		switch (match) {
		case HISTORIES:
		case HISTORY_ID:
			return Histories.TABLE_NAME;
		case WEBTOOLS:
		case WEBTOOL_ID:
			return WebTools.TABLE_NAME;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * True for the two single-row codes, the ones whose uri ends in an id.
	 */
	private static boolean isItem(int match) {
		return match == HISTORY_ID || match == WEBTOOL_ID;
	}

	/** Adds "_id = ?" to the caller's selection for a one-row uri. */
	private static String itemSelection(int match, String selection) {
		if (!isItem(match)) {
			return selection;
		}
		// The caller's selection is wrapped in parentheses so that an OR inside it cannot widen
		// past the id. For example, "visits > ?" becomes "_id=? AND (visits > ?)".
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/** Puts the row id in front of the caller's arguments for a one-row uri. */
	private static String[] itemArgs(int match, Uri uri, String[] selectionArgs) {
		if (!isItem(match)) {
			return selectionArgs;
		}
		// Null arguments count as none, so the result always has room for the id.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id is the uri's last path segment. For example, histories/5 with args {"3"} gives
		// {"5", "3"}, matching the order in itemSelection.
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public String getType(Uri uri) {
		// Returns a dir type for a table uri and an item type for a row uri.
		switch (sUriMatcher.match(uri)) {
		case HISTORIES:
			return Histories.CONTENT_TYPE;
		case HISTORY_ID:
			return Histories.CONTENT_ITEM_TYPE;
		case WEBTOOLS:
			return WebTools.CONTENT_TYPE;
		case WEBTOOL_ID:
			return WebTools.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = sUriMatcher.match(uri);
		String table = tableOf(match, uri);
		// Reads only, so a readable connection is enough.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// No grouping or having clause; on a row uri the id narrows the result to that row.
		Cursor c = db.query(table, projection, itemSelection(match, selection),
				itemArgs(match, uri, selectionArgs), null, null, sortOrder);
		// The cursor watches the requested uri, which the writes below notify.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		// A row uri names a row that already has its id, so inserting through it is refused.
		if (isItem(match)) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		String table = tableOf(match, uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the insert fails, and that is reported as a null
		// uri.
		long rowId = db.insert(table, null, values);
		if (rowId < 0) {
			return null;
		}
		// The new row's uri, such as ".../histories/7" for row 7.
		Uri rowUri = ContentUris.withAppendedId(uri, rowId);
		// The table uri is notified, so cursors on that table reload.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		String table = tableOf(match, uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// On a table uri with no selection, every row of the table is deleted.
		int count = db.delete(table, itemSelection(match, selection), itemArgs(match, uri, selectionArgs));
		// Observers are notified only when a row actually went away.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		String table = tableOf(match, uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Like delete, a table uri with no selection updates every row; observers are notified
		// only when the count is above 0.
		int count = db.update(table, values, itemSelection(match, selection),
				itemArgs(match, uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
