package org.torvorix.encoding;

public class Base64 {

    /**
     * Decodes standard Base64 text (padding optional, line breaks allowed).
     * Throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }

    /**
     * Encodes data as standard Base64 with padding and no line breaks.
     */
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
