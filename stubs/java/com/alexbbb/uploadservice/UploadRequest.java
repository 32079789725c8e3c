// Stand-in for android-upload-service's UploadRequest (com.alexbbb.uploadservice): what to upload
// where. See UploadService.
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UploadRequest {
    final Context context;
    final String uploadId;
    final String url;
    final List<String[]> files = new ArrayList<String[]>();

    public UploadRequest(Context context, String uploadId, String serverUrl) {
        this.context = context.getApplicationContext();
        this.uploadId = uploadId;
        this.url = serverUrl;
    }

    public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        files.add(new String[] { path, parameterName, fileName, contentType });
    }

    /** The notification is not shown here. */
    public void setNotificationConfig(int iconResourceId, String title, String message, String completed,
            String error, boolean autoClearOnSuccess) {
    }
}
