/*
 * Static helpers for text files and streams, storage space, bitmaps, the clipboard and installed
 * packages. The stream readers close the stream they are given even when reading fails.
 */
package com.fennotro.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Reads every line of the stream (without line terminators) into a new, mutable list and
     * closes the stream.
     */
    public static List<String> getStringList(InputStream is, String charset) throws IOException {
        List<String> lines = new ArrayList<String>();
        // readLine splits on \n, \r or \r\n, so "a\r\nb" gives [a, b], and an empty stream gives
        // an empty list.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    /**
     * The lines of the file at path, or null when there is no such file.
     */
    public static List<String> getStringList(String path, String charset) throws IOException {
        File file = new File(path);
        // A missing path or a directory returns null rather than throwing, so callers must check
        // for null.
        if (!file.isFile()) {
            return null;
        }
        // The stream opened here is closed by the overload above.
        return getStringList(new FileInputStream(file), charset);
    }

    /**
     * Writes each line followed by "\n", replacing the file's contents.
     */
    public static void writeFileFromString(String path, List<String> lines, String charset) throws IOException {
        // FileOutputStream truncates an existing file, so the old contents are gone even if
        // writing later fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), charset);
        try {
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
    }

    public static void createDirIfNotExist(String[] dirs) {
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                // mkdirs also makes any missing parent folders.
                file.mkdirs();
            }
        }
    }

    /**
     * Space available to the app on external storage, in megabytes; 0 when it is not mounted.
     */
    @SuppressWarnings("deprecation")
    public static float externalStorageAvaiableSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long comes before the multiply so the product does not overflow int: 1048576
        // blocks of 4096 bytes is 4294967296 bytes, which becomes 4096 MB.
        long bytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        return bytes / (1024f * 1024f);
    }

    public static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Quality 100 is the highest; compress reports failure by returning false, which is
            // turned here into an IOException naming the path.
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Bitmap compress failed: " + path);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Puts text on the clipboard as plain text.
     */
    public static void copy(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets a null label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Reads the whole stream as text and closes it.
     */
    public static String inputStreamToString(InputStream is, String charset) throws IOException {
        // Bytes are collected first and decoded once, so a multi-byte character split across two
        // reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return out.toString(charset);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask for the basic package info only; a missing package throws
            // NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
