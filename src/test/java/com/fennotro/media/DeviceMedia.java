package com.fennotro.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * The device's media store for tests (the host has none): tables per kind (images, video, audio,
 * albums, image thumbnails) in memory, queried and deleted as MediaStore's uris name them.
 */
public class DeviceMedia extends ContentProvider {
    /**
     * Created in onCreate. It lives only as long as this provider, so each install starts with
     * empty tables.
     */
    private SQLiteDatabase mDb;

    public static DeviceMedia install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Robolectric's create(info) runs onCreate and registers the provider under the given
        // authority, so the test's content resolver sends media uris here.
        return Robolectric.buildContentProvider(DeviceMedia.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video", "audio"})
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, album_id INTEGER)");
        mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        return path.contains("/thumbnails") ? "thumbnails" : path.contains("/albums") ? "albums"
                : path.contains("/images/") ? "images" : path.contains("/video/") ? "video" : "audio";
    }

    /**
     * Takes alternating column and value strings, so an odd count fails on the last key. Values
     * stay strings; an INTEGER column such as album_id stores a numeric string as a number.
     * Returns the new row id, which tests use as the media id.
     */
    public long add(Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        return mDb.insert(table(uri), null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri's last segment is taken as the row id, and the row's _data path is the file that
        // gets opened. A uri with no such row throws FileNotFoundException. The file opens
        // read-only whatever mode is asked for.
        Cursor c = mDb.query(table(uri), new String[] {"_data"}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        try {
            if (!c.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Removes the one row whose _id is the trailing id of the uri.
        return mDb.delete(table(uri), "_id=?", new String[] {String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the uri the caller passed.
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
