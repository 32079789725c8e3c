/*
 * Converts between byte arrays and uppercase hexadecimal text, using ENC_TAB for output and
 * DEC_TAB, indexed by character code, for input. main round-trips a UTF-8 string, then decodes the
 * same text with one extra trailing character.
 */
package org.torvorix.encoding;

import java.io.UnsupportedEncodingException;

public class Base16 {
	public static final char ENC_TAB[] = {
        '0', '1', '2', '3', 
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F',
	};
	
	/**
	 * Entries not set below, '0' included, keep Java's default of 0. The table covers only codes
	 * below 128, so a higher character indexes past its end.
	 */
	public static final byte DEC_TAB[] = new byte[128];
	static {
		DEC_TAB['1'] = 1;
		DEC_TAB['2'] = 2;
		DEC_TAB['3'] = 3;
		DEC_TAB['4'] = 4;
		DEC_TAB['5'] = 5;
		DEC_TAB['6'] = 6;
		DEC_TAB['7'] = 7;
		DEC_TAB['8'] = 8;
		DEC_TAB['9'] = 9;
		DEC_TAB['A'] = 10;
		DEC_TAB['B'] = 11;
		DEC_TAB['C'] = 12;
		DEC_TAB['D'] = 13;
		DEC_TAB['E'] = 14;
		DEC_TAB['F'] = 15;
		
		DEC_TAB['a'] = 10;
		DEC_TAB['b'] = 11;
		DEC_TAB['c'] = 12;
		DEC_TAB['d'] = 13;
		DEC_TAB['e'] = 14;
		DEC_TAB['f'] = 15;
	}
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		byte[] plainBytes = "0123456abcdef中文123abc".getBytes("UTF-8");
		String str = encode(plainBytes, 0, plainBytes.length);
		System.out.println(str);
		
		plainBytes = decode(str);
		String text = new String(plainBytes, "UTF-8");
		System.out.println(text);
		
		plainBytes = decode(str + "a");
		text = new String(plainBytes, "UTF-8");
		System.out.println(text);
	}
	
	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}
	
	public static String encode(byte[] data, int offset, int length) {
		StringBuffer buff = new StringBuffer(length * 2);
		
		// Masking before the shift keeps sign extension out: byte 0xA7 (-89) gives 0xA0 >> 4 = 10,
		// so 'A', then 7, so '7'.
		for (int i=offset, end = offset + length; i < end; ++i) {
			buff.append(ENC_TAB[((data[i] & 0xF0) >> 4)]);
			buff.append(ENC_TAB[(data[i] & 0x0F)]);
		}
		
		return buff.toString();
	}
	
	public static byte[] decode(final String hex) {
		// An odd length rounds down, so "ABC" yields one byte.
		byte[] ret = new byte[hex.length() / 2];
		
		decode(hex, ret, 0);
		
		return ret;
	}
	
	// A trailing odd character is ignored; characters outside the hex table decode as 0.
	public static void decode(final String hex, final byte[] bs, int start) {
		for (int i=0, j=0, end = hex.length() / 2 * 2; i < end; i += 2) {
			// Each pair of characters fills one byte, high nibble first, written from bs[start]
			// onward; bs needs hex.length()/2 free places from there.
			bs[start + (j++)] = (byte) ((DEC_TAB[hex.charAt(i)] << 4) | (DEC_TAB[hex.charAt(i + 1)]));
		}
	}
	
}
