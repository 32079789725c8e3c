// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): one sharing target. No sharing
// service can be had here, so share() reports a cancelled share to the listener.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.util.Log;

public abstract class Platform {
    /** Share type of a web page card (title, text, image and link). */
    public static final int SHARE_WEBPAGE = 4;
    /** The action code passed to the listener for a share. */
    public static final int ACTION_SHARE = 1;

    /** What to share. */
    public static class ShareParams {
        private String mTitle;
        private String mText;
        private Bitmap mImageData;
        private String mUrl;
        private int mShareType;

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setImageData(Bitmap imageData) {
            mImageData = imageData;
        }

        public Bitmap getImageData() {
            return mImageData;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setShareType(int shareType) {
            mShareType = shareType;
        }

        public int getShareType() {
            return mShareType;
        }
    }

    private PlatformActionListener mListener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Reports cancel to the listener on the calling thread: nothing can be shared here. */
    public void share(ShareParams params) {
        Log.i("ShareSDK", "share to " + getName() + " cancelled: no sharing service here");
        if (mListener != null) {
            mListener.onCancel(this, ACTION_SHARE);
        }
    }
}
