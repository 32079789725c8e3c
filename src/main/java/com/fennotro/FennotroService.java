/*
 * Runs as a foreground service: onCreate builds a notification titled Fennotro that opens
 * BaseActivity when tapped, and promotes the service to the foreground with it. Binding is
 * refused, since onBind returns null.
 */
package com.fennotro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.qtproject.qt5.android.bindings.BaseActivity;

public class FennotroService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();

        Intent it = new Intent();
        it.setClass(this, BaseActivity.class);
        // A new task is required because the activity is launched from a service context, which
        // has no task of its own.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "Fennotro";
        Notification notify = new Notification.Builder(this)
            .setContentTitle(title)
            .setContentText("")
            .setContentIntent(pi)
            .setSmallIcon(R.drawable.icon).setAutoCancel(false).build();
        // startForeground needs a nonzero notification id, and 1 satisfies that.
        startForeground(1, notify);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }
}
