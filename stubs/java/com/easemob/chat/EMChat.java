// Stand-in for the Easemob chat SDK's EMChat (com.easemob.chat): holds the application context
// the chat works in. New-message broadcasts wait until setAppInited, i.e. until the app has
// registered its receivers.
package com.easemob.chat;

import android.content.Context;
import android.util.Log;

public class EMChat {
    private static final EMChat sInstance = new EMChat();

    private Context mContext;
    private boolean mDebugMode;
    private boolean mAppInited;

    public static EMChat getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    synchronized Context getContext() {
        return mContext;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    boolean isDebugMode() {
        return mDebugMode;
    }

    public void setAppInited() {
        synchronized (this) {
            mAppInited = true;
        }
        if (mDebugMode) {
            Log.d("EMChat", "app inited");
        }
        EMChatManager.getInstance().sendPendingBroadcasts();
    }

    synchronized boolean isAppInited() {
        return mAppInited && mContext != null;
    }
}
