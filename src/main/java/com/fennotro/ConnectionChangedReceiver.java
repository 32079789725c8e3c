/*
 * Reads the current state of both the Wi-Fi and the mobile network from ConnectivityManager on
 * each connectivity broadcast and reports both to the Qt side, whichever one changed.
 */
package com.fennotro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Registered by Fennotro.onCreate for CONNECTIVITY_ACTION. Tells the Qt side whether Wi-Fi is
 * connected and whether the mobile network is.
 */
public class ConnectionChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo gives null on a device without that kind of network, which counts as not
        // connected here.
        if (wifi != null && wifi.isConnected()) {
            Fennotro.wifiConnected();
        } else {
            Fennotro.wifiDisconnected();
        }
        Fennotro.g3ConnectedChanged(mobile != null && mobile.isConnected());
    }
}
