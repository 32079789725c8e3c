/*
 * SignInstalledMpk and verifySign share computeSign, so both must digest the same set of files.
 * The top-level sign file is left out of the walk, which lets a folder be verified, or signed
 * again, after its signature has been written.
 */
package com.fennotro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.torvorix.encoding.Base16;

/**
 * Signs the files of an installed mpk folder with a key and checks that signature later.
 * The signature is the MD5 over the key and, in path order, every file's relative path and
 * contents; it is stored as hex text in the file SIGN_FILE inside the folder.
 */
public class SignMpk {

    public static final String SIGN_FILE = ".mpksign";

    public static boolean SignInstalledMpk(String dir, String key) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            return false;
        }
        try {
            // Computed before the sign file is written; listFiles skips that file, so the new
            // signature does not cover itself.
            String sign = computeSign(folder, key);
            List<String> lines = new ArrayList<String>();
            lines.add(sign);
            Utils.writeFileFromString(new File(folder, SIGN_FILE).getPath(), lines, "UTF-8");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the folder holds a signature that matches its files and the key.
     */
    public static boolean verifySign(String dir, String key) {
        File folder = new File(dir);
        try {
            // A missing sign file gives null and an empty one gives an empty list; both count as
            // unsigned.
            List<String> lines = Utils.getStringList(new File(folder, SIGN_FILE).getPath(), "UTF-8");
            if (lines == null || lines.isEmpty()) {
                return false;
            }
            // trim drops surrounding whitespace from the stored line before the exact string
            // comparison.
            return lines.get(0).trim().equals(computeSign(folder, key));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String computeSign(File folder, String key) throws IOException, NoSuchAlgorithmException {
        List<String> paths = new ArrayList<String>();
        listFiles(folder, "", paths);
        // Sorting makes the digest independent of the order File.listFiles returns, which is not
        // guaranteed.
        Collections.sort(paths);

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(key.getBytes("UTF-8"));
        byte[] buffer = new byte[8192];
        for (String path : paths) {
            // A zero byte before and after each path marks where the previous content and the path
            // end. Path "a" with content "bc" therefore feeds different bytes than path "ab" with
            // content "c".
            md.update((byte) 0);
            md.update(path.getBytes("UTF-8"));
            md.update((byte) 0);
            InputStream in = new FileInputStream(new File(folder, path));
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return Base16.encode(md.digest());
    }

    private static void listFiles(File dir, String prefix, List<String> paths) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            // A folder that cannot be listed, including a dir that is not a directory, fails the
            // whole signature through this exception.
            throw new IOException("Cannot list " + dir);
        }
        for (File child : children) {
            String path = prefix + child.getName();
            if (child.isDirectory()) {
                listFiles(child, path + "/", paths);
            } else if (!path.equals(SIGN_FILE)) {
                paths.add(path);
            }
        }
    }
}
