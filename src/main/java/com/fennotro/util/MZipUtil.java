/*
 * Writes each entry of a zip stream to a file under the destination folder, creating the folders
 * each entry needs on the way.
 */
package com.fennotro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MZipUtil {

    /**
     * Extracts the zip archive read from is into destDir, keeping its folders, overwriting
     * existing files. The stream is closed afterwards.
     */
    public static void unZip(InputStream is, String destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry moves to the next entry, so each read below returns -1 at the end of
            // the current entry, not of the whole archive.
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    // An existing folder is accepted; the exception is thrown only when the folder
                    // is missing and mkdirs cannot make it.
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Cannot create " + file);
                    }
                    continue;
                }
                File parent = file.getParentFile();
                // Archives may hold files without separate folder entries, so the parent folder is
                // made here too.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    public static void unZip(String zipPath, String destDir) throws IOException {
        // The opened file stream is closed by the overload above when it closes the
        // ZipInputStream.
        unZip(new FileInputStream(zipPath), destDir);
    }
}
