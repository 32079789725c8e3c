// Stand-in for android-upload-service's UploadService (com.alexbbb.uploadservice): posts the
// request's files as multipart/form-data on a thread of its own and broadcasts its progress, its
// error or its completion (response code and body) to AbstractUploadServiceReceiver.
package com.alexbbb.uploadservice;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UploadService {
    static final String BROADCAST_ACTION = "com.alexbbb.uploadservice.broadcast.status";

    public static void startUpload(final UploadRequest request) throws Exception {
        new URL(request.url);
        if (request.files.isEmpty())
            throw new IllegalArgumentException("no file to upload");
        // The upload runs on a bare thread here, not inside an Android service as in the library,
        // so no notification is shown and nothing outlives the process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(request);
                } catch (Exception e) {
                    send(request, new Intent().putExtra("status", "error").putExtra("error", e));
                }
            }
        }).start();
    }

    private static void upload(UploadRequest request) throws Exception {
        String boundary = "-------" + UUID.randomUUID();
        HttpURLConnection con = (HttpURLConnection) new URL(request.url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        long total = 0, sent = 0;
        for (String[] file : request.files)
            total += new java.io.File(file[0]).length();
        try (OutputStream out = con.getOutputStream()) {
            byte[] buffer = new byte[4096];
            for (String[] file : request.files) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[1] + "\"; filename=\""
                        + file[2] + "\"\r\nContent-Type: " + file[3] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file[0])) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        send(request, new Intent().putExtra("status", "progress")
                                .putExtra("progress", (int) (sent * 100 / Math.max(1, total))));
                    }
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
        }
        send(request, new Intent().putExtra("status", "completed").putExtra("serverResponseCode", code)
                .putExtra("serverResponseMessage", body.toString("UTF-8")));
    }

    private static void send(UploadRequest request, Intent intent) {
        intent.setAction(BROADCAST_ACTION).setPackage(request.context.getPackageName()).putExtra("id", request.uploadId);
        request.context.sendBroadcast(intent);
    }
}
