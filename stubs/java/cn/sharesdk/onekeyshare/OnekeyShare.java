// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): the share dialog. It keeps what
// is to be shared; no sharing service can be had here, so show() only reports that the share was
// cancelled.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class OnekeyShare {
    private boolean mSsoDisabled;
    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mImagePath;
    private String mUrl;
    private String mComment;
    private String mSite;
    private String mSiteUrl;

    public void disableSSOWhenAuthorize() {
        mSsoDisabled = true;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public void setSiteUrl(String siteUrl) {
        mSiteUrl = siteUrl;
    }

    public void show(Context context) {
        Log.i("OnekeyShare", "share cancelled, no sharing service here: title=" + mTitle
                + " titleUrl=" + mTitleUrl + " text=" + mText + " imagePath=" + mImagePath
                + " url=" + mUrl + " comment=" + mComment + " site=" + mSite + " siteUrl=" + mSiteUrl
                + " ssoDisabled=" + mSsoDisabled);
        Toast.makeText(context, "Share cancelled", Toast.LENGTH_SHORT).show();
    }
}
