/*
 * A content provider that serves one fixed file in the app's internal files directory, whatever
 * uri is asked for, so other apps can read or write it through a content uri. Only openFile and
 * getType do anything; the table methods return null or 0.
 */
package com.fennotro.module.crop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fennotro.teacher.CropModelActivity;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gives the camera a place to write its photo when there is no external storage: the file
 * CropModelActivity.TEMP_PHOTO_FILE_NAME in the app's files.
 */
public class InternalStorageContentProvider extends ContentProvider {
    /**
     * The uri to hand to other apps; its path is ignored by openFile.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fennotro.module.crop/");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri plays no part, so every uri under this authority opens the same file.
        File file = new File(getContext().getFilesDir(), CropModelActivity.TEMP_PHOTO_FILE_NAME);
        // Any mode containing "w" opens read-write and truncates. For example, "w" or "rw" become
        // "rwt" and "r" stays "r". Opening for read throws FileNotFoundException if no file has
        // been written yet.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : "r"));
    }

    @Override
    public String getType(Uri uri) {
        // Always reports an image of unspecified subtype.
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider has no rows: query and insert return null, and delete and update return 0.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
