// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK): keeps the context and
// hands out the platforms by name. The only platform here is WeChat friends.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
    private static Context sContext;

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Null for an unknown platform name. */
    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        }
        return null;
    }
}
