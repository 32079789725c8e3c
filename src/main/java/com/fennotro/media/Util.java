package com.fennotro.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * MediaStore look-ups for the Qt side: video thumbnails and album art.
 */
public class Util {

    /**
     * The MediaStore thumbnail when the file is in the media store, otherwise one made from the
     * file itself. Null when neither can be had.
     */
    public static Bitmap getVideoThumbnail(ContentResolver cr, String path) {
        Bitmap bitmap = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=?", new String[] {path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, cursor.getLong(0),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (bitmap == null) {
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Path of the album's art file as the media store records it. A negative albumId is taken
     * from the song's row. Null when there is none.
     */
    public static String getAlbumArtwork(Context context, long songId, long albumId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            if (albumId < 0) {
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.ALBUM_ID},
                        MediaStore.Audio.Media._ID + "=?", new String[] {String.valueOf(songId)}, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                albumId = cursor.getLong(0);
                cursor.close();
                cursor = null;
            }
            cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Albums.ALBUM_ART},
                    MediaStore.Audio.Albums._ID + "=?", new String[] {String.valueOf(albumId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
