/*
 * Builds the grid cells for the photos of the shared MImageListActivity.sImageCursor: getCount
 * reads its size, and getView moves it to the cell's row and decodes that photo's file at a
 * reduced size. Each decoded bitmap is also kept in a list. cleanup() recycles every bitmap in it,
 * so cells must not draw those images afterwards.
 */
package com.fennotro.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid's cells: a small copy of each photo of MImageListActivity.sImageCursor, which the
 * viewer replaces after a delete, so the cells follow it.
 */
public class ImageThumbnailAdapter extends BaseAdapter {
    /** _id first: the viewer reads the photo's id from column 0. */
    public static final String[] IMAGE_PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    /**
     * Cell side in pixels, and the target for the short side of each decoded thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 160;
    private final Context mContext;
    /**
     * Every bitmap getView has decoded, including those of cells since reused; only cleanup()
     * empties it.
     */
    private final List<Bitmap> mThumbnails = new ArrayList<Bitmap>();

    public ImageThumbnailAdapter(Context context, android.database.Cursor cursor) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return MImageListActivity.sImageCursor == null ? 0 : MImageListActivity.sImageCursor.getCount();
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
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            cell = new ImageView(mContext);
            cell.setLayoutParams(new AbsListView.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        MImageListActivity.sImageCursor.moveToPosition(position);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Column 1 is the file path when the cursor was queried with IMAGE_PROJECTION.
        String path = MImageListActivity.sImageCursor.getString(1);
        BitmapFactory.decodeFile(path, options);
        // The first pass only read the size. A 3264×2448 photo gives 2448 / 160 = 15; a photo
        // under 160 on its short side gives 0, raised to 1, as is the -1 left when the bounds pass
        // fails.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap thumbnail = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded leaves the cell without an image.
        if (thumbnail != null) {
            mThumbnails.add(thumbnail);
        }
        cell.setImageBitmap(thumbnail);
        return cell;
    }

    /** Frees the thumbnails made so far. */
    public void cleanup() {
        for (Bitmap thumbnail : mThumbnails) {
            thumbnail.recycle();
        }
        mThumbnails.clear();
    }
}
