package org.torvorix.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.torvorix.encoding.Base16;

public class MD5Code {

    /**
     * MD5 digest of data as 32 upper-case hex characters (Base16), or null when the platform has
     * no MD5.
     */
    public static String MD5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Base16.encode(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
