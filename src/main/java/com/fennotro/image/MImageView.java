/*
 * Keeps two matrices per photo: fitBase recomputes the base one from the view and bitmap sizes,
 * and the supplementary one collects zoomTo and panBy changes. Every change rebuilds the display
 * matrix as base followed by supplementary and hands it to the ImageView, whose matrix scale type
 * makes it the only transform. A new bitmap or a new layout refits the base, keeping the user's
 * zoom and pan unless told to reset them.
 */
package com.fennotro.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Shows one photo fitted into the view (the base matrix) and zoomed and panned by the user (the
 * supplementary matrix); getScale() is the user's zoom, 1 when the photo just fits.
 */
public class MImageView extends ImageView {
    private static final float ZOOM_RATE = 1.25f;
    private static final float MAX_ZOOM = 4f;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    /**
     * Scratch array for reading matrix entries, reused by getScale.
     */
    private final float[] mValues = new float[9];
    public final Displayed mBitmapDisplayed = new Displayed();

    /** The photo on display. */
    public static class Displayed {
        private Bitmap mBitmap;

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    public MImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view's size is known only after layout, so the base is fitted again here.
        fitBase();
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        mBitmapDisplayed.mBitmap = bitmap;
        setImageBitmap(bitmap);
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        fitBase();
    }

    /** Fits the photo into the view, centred, keeping its aspect. */
    private void fitBase() {
        Bitmap bitmap = mBitmapDisplayed.mBitmap;
        mBaseMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            // A 1080×1920 view and a 2000×1000 bitmap give scale min(0.54, 1.92) = 0.54, a
            // 1080×540 photo moved down (1920 − 540) / 2 = 690.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        }
        setImageMatrix(getImageViewMatrix());
    }

    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // postConcat applies the supplementary matrix after the base one, so pans are in view
        // pixels and zoom centres are view points.
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** Zooms to scale (at most 4) about the view's centre. */
    public void zoomTo(float scale) {
        // The supplementary matrix is scaled by the ratio of target to current zoom: from 3.5,
        // zoomIn asks for 4.375, capped at 4, so delta is 4 / 3.5.
        float delta = Math.min(scale, MAX_ZOOM) / getScale();
        mSuppMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(getImageViewMatrix());
    }

    public void zoomIn() {
        zoomIn(ZOOM_RATE);
    }

    public void zoomIn(float rate) {
        zoomTo(getScale() * rate);
    }

    public void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    public void clear() {
        setImageDrawable(null);
        mBitmapDisplayed.mBitmap = null;
    }
}
