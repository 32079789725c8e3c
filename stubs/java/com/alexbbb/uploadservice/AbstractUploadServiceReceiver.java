// Stand-in for android-upload-service's AbstractUploadServiceReceiver (com.alexbbb.uploadservice):
// hears UploadService's broadcasts while registered.
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        String status = intent.getStringExtra("status");
        if ("progress".equals(status))
            onProgress(id, intent.getIntExtra("progress", 0));
        else if ("error".equals(status))
            onError(id, (Exception) intent.getSerializableExtra("error"));
        else if ("completed".equals(status))
            onCompleted(id, intent.getIntExtra("serverResponseCode", 0), intent.getStringExtra("serverResponseMessage"));
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(UploadService.BROADCAST_ACTION));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public abstract void onProgress(String uploadId, int progress);

    public abstract void onError(String uploadId, Exception exception);

    public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);
}
