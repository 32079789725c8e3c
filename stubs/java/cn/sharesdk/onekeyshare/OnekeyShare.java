// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): the share dialog. It keeps what
// is to be shared and shows it with the one platform here, WeChat friends, whose share is
// cancelled (no sharing service can be had here).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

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

    /** Shows the share choices (WeChat friends only) for what was set; a share there is cancelled. */
    public void show(Context context) {
        Log.i("OnekeyShare", "share: title=" + mTitle + " titleUrl=" + mTitleUrl + " imagePath=" + mImagePath
                + " comment=" + mComment + " site=" + mSite + " siteUrl=" + mSiteUrl + " ssoDisabled=" + mSsoDisabled);
        new AlertDialog.Builder(context).setTitle(mTitle).setMessage(mText + "\n" + mUrl)
                .setIcon(mImagePath == null ? null : Drawable.createFromPath(mImagePath))
                .setPositiveButton(Wechat.NAME, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Wechat.ShareParams params = new Wechat.ShareParams();
                        params.setTitle(mTitle);
                        params.setText(mText);
                        params.setUrl(mUrl);
                        params.setShareType(Platform.SHARE_WEBPAGE);
                        ShareSDK.getPlatform(Wechat.NAME).share(params);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
