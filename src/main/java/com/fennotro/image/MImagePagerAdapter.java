/*
 * Supplies the pages of an image ViewPager from the shared cursor MImageListActivity.sImageCursor,
 * whose column 0 is read as a MediaStore image id. Each page is an MImageView built in
 * instantiateItem, which turns the id into a content URI, reads the image bounds, then decodes a
 * bitmap downsampled toward the display size. removeItem deletes the image at a position and
 * replaces the shared cursor with a fresh query, and getItemPosition reports every page as gone so
 * a data-set change rebuilds all views against the new cursor. getCount yields 0 while the cursor
 * is null, so no page is built before it exists.
 */
package com.fennotro.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class MImagePagerAdapter extends PagerAdapter {
    private Context mContext = null;

    //图片
    private ContentResolver mContentResolver = null;

    public MImagePagerAdapter(Context ct) {
        mContext = ct;
        mContentResolver = ct.getContentResolver();
    }

    /**
     * Deletes the MediaStore row for the image at index, then closes the shared cursor and assigns
     * a new one limited to files whose path starts with the external storage photo_kids folder.
     * Nothing happens when the cursor is null or index is out of range. The pager only shows the
     * new count after notifyDataSetChanged is called.
     */
    public void removeItem(Context ct, int index) {
        if ((MImageListActivity.sImageCursor != null) && MImageListActivity.sImageCursor.moveToPosition(index) ) {
            int imageId = MImageListActivity.sImageCursor.getInt(0);
            Uri delUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            mContentResolver.delete(delUri, null, null);
            MImageListActivity.sImageCursor.close();
            MImageListActivity.sImageCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ImageThumbnailAdapter.IMAGE_PROJECTION, "_data LIKE ?",
                    new String[]{Environment.getExternalStorageDirectory().getAbsolutePath() +"/photo_kids/%"}, null);
        }
    }

    @Override
    public int getCount() {
        return (MImageListActivity.sImageCursor == null) ? 0 : MImageListActivity.sImageCursor.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so reference identity is
        // the match.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
        // notifyDataSetChanged, which is what lets the cursor replaced in removeItem show up.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((MImageView)object).clear();
        ((ViewPager) container).removeView((View)object);

    }

    @Override
    public Object instantiateItem(View container, int position) {
        MImageView image = new MImageView(container.getContext());
        image.setId(position);
        MImageListActivity.sImageCursor.moveToPosition(position);
        int imageId = MImageListActivity.sImageCursor.getInt(0);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the dimensions into options.outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        try {
            InputStream is = ((Activity) container.getContext()).getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a stream failure the view is returned empty and is not added to the container.
            return image;
        }
        Display disp = ((Activity)container.getContext()).getWindowManager().getDefaultDisplay();

        // The second pass decodes the pixels at the sample size derived from the display width and
        // height.
        options.inSampleSize = calculateInSampleSize(options, disp.getWidth(), disp.getHeight());
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        InputStream is;
        Bitmap bitmap;
        try {
            is = ((Activity) container.getContext()).getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return image;
        }

        image.setImageBitmapResetBase(bitmap, true);
        image.setFocusable(true);
        ((ViewPager) container).addView(image);
        return image;
    }

    /**
     * Picks one downsampling factor from a single side: for a landscape image the height over
     * reqHeight, otherwise the width over reqWidth, rounded to nearest. Example: 4000x3000 against
     * 1080x1920 gives round(3000/1920)=2, and 3000x4000 gives round(3000/1080)=3. If neither side
     * exceeds its bound it stays 1. If only the unused side exceeds, the result can be 0: 2000x100
     * gives round(100/1920)=0, which BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return inSampleSize;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state, and restoreState ignores whatever
        // it is given.
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }

    @Override
    public void finishUpdate(View arg0) {
    }
}
