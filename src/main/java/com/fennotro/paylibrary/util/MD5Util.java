package com.fennotro.paylibrary.util;

import java.nio.charset.StandardCharsets;

import org.torvorix.crypto.MD5Code;

/**
 * MD5 of a text's UTF-8 bytes as upper-case hex, the form in which pay passwords are sent.
 */
public class MD5Util {
    public static String MD5(String text) {
        return MD5Code.MD5(text.getBytes(StandardCharsets.UTF_8));
    }
}
