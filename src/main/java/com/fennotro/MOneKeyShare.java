/*
 * Wraps ShareSDK for sharing content. Each instance holds one OnekeyShare, the setters copy their
 * values into it, and show() then opens its share dialog, so the setters must be called before
 * show(). ShareSDK is initialised once per process through a static flag, on first construction.
 * shareWebpageToWechatFriends skips the dialog and sends a webpage card directly to the Wechat
 * platform, with an image decoded from raw bytes. Every UI feedback step is posted to the Qt
 * activity's UI thread.
 */
package com.fennotro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.fennotro.util.Utils;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.Fennotro;

public class MOneKeyShare {
    OnekeyShare mOks;
    /**
     * Shared by all instances. The first constructor call initialises ShareSDK with the Fennotro
     * instance and sets the flag, so later instances skip initialisation.
     */
    static boolean sIsInit = false;

    public MOneKeyShare() {
        if (!sIsInit) { 
            ShareSDK.initSDK(Fennotro.instance());
            sIsInit = true;
        }
        mOks = new OnekeyShare();
    }

    public void disableSSOWhenAuthorize() {
        mOks.disableSSOWhenAuthorize();
    }

    public void setTitle(String title) {
        mOks.setTitle(title);
    }

    public void setTitleUrl(String titleUrl) {
        mOks.setTitleUrl(titleUrl);
    }

    public void setText(String text) {
        mOks.setText(text);
    }

    public void setImagePath(String imagePath) {
        mOks.setImagePath(imagePath);
    }

    public void setUrl(String url) {
        mOks.setUrl(url);
    }

    public void setComment(String comment) {
        mOks.setComment(comment);
    }

    public void setSite(String site) {
        mOks.setSite(site);
    }

    public void setSiteUrl(String siteUrl) {
        mOks.setSiteUrl(siteUrl);
    }

    public void show() {
        // The dialog is UI, so it is posted to the activity's UI thread and shown there, not on
        // the calling thread.
        QtNative.activity().runOnUiThread(new Runnable() {
            public void run() {
                mOks.show(Fennotro.instance());
            }});
    }

    /**
     * image must hold encoded image bytes (for example PNG or JPEG) starting at position 0 and
     * filling its whole capacity. If WeChat is not installed, or the bytes cannot be decoded, only
     * a toast is shown and nothing is shared.
     */
    public void shareWebpageToWechatFriends(String title, String text, String url, ByteBuffer image) {
        Log.i("Share", "shareWebpageToWechatFriends");
        if (!Utils.isPackageInstalled(Fennotro.instance(), "com.tencent.mm")) {
            QtNative.activity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Fennotro.instance(), R.string.wechat_not_installed, Toast.LENGTH_LONG).show();
                }});
        }
        else {
            // get(data) reads capacity() bytes from the current position, so a buffer whose
            // position is not 0, or whose limit is below capacity, throws
            // BufferUnderflowException.
            byte[] data = new byte[image.capacity()];
            image.get(data);
            Bitmap b = null;
            if (data != null) {
                // decodeByteArray returns null for bytes it cannot decode, which leads to the
                // share_failed toast below.
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
            } 
            if (b == null) {
                QtNative.activity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(Fennotro.instance(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                    }});
            }
            else {
                Wechat.ShareParams shareParams = new Wechat.ShareParams();
                shareParams.setTitle(title);
                shareParams.setText(text);
                shareParams.setImageData(b);
                shareParams.setUrl(url);
                // A webpage share sends a link card made of the title, the text, the bitmap as its
                // thumbnail and the url.
                shareParams.setShareType(Wechat.SHARE_WEBPAGE);

                Platform sp = ShareSDK.getPlatform(Wechat.NAME);
                // The listener only logs the outcome; no success, error or cancel result reaches
                // the caller.
                sp.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                        public void onError(Platform arg0, int arg1, Throwable arg2) {
                            arg2.printStackTrace();
                        }

                    @Override
                        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                            Log.i("SHARE","onComplete arg1 is:"+arg1);
                        }

                    @Override
                        public void onCancel(Platform arg0, int arg1) {
                            Log.i("SHARE","onCancel arg1 is:"+arg1);
                        }
                });
                sp.share(shareParams);
            }
        }
    }
}
