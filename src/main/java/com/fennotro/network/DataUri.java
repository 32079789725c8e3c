/*
 * Parses a "data:" URI string into a MIME type and the decoded bytes in one pass at construction,
 * throwing MalformedURLException for input it cannot read. The part before the first comma gives
 * the type and a trailing ";base64" flag. The part after it is percent-decoded and, when flagged,
 * base64-decoded.
 */
package com.fennotro.network;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

/**
 * A parsed "data:" URI (RFC 2397): data:[mime type][;param=value...][;base64],data
 */
public class DataUri {
	private static final String DATA_URI_PREFIX = "data:";
	private static final String BASE_64_ENCODING = ";base64";
	private static final String DEFAULT_MIME_TYPE = "text/plain";

	private String mMimeType;
	private byte[] mData;

	public static boolean isDataUri(String text) {
		// The "data:" prefix is matched case-insensitively, so "DATA:,x" passes; null gives false.
		return text != null && text.regionMatches(true, 0, DATA_URI_PREFIX, 0, DATA_URI_PREFIX.length());
	}

	public DataUri(String uri) throws MalformedURLException {
		if (!isDataUri(uri)) {
			throw new MalformedURLException("Not a data URI");
		}
		// The first comma ends the header. Commas after it belong to the payload.
		int comma = uri.indexOf(',');
		if (comma < 0) {
			throw new MalformedURLException("No ',' in data URI");
		}
		String header = uri.substring(DATA_URI_PREFIX.length(), comma);
		String payload = uri.substring(comma + 1);

		boolean base64 = false;
		// Checks case-insensitively for ";base64" at the end of the header. For
		// "data:image/png;base64,AAAA" the header "image/png;base64" is flagged and trimmed to
		// "image/png". A header shorter than 7 characters gives a negative offset, and
		// regionMatches then returns false.
		if (header.regionMatches(true, header.length() - BASE_64_ENCODING.length(),
				BASE_64_ENCODING, 0, BASE_64_ENCODING.length())) {
			base64 = true;
			header = header.substring(0, header.length() - BASE_64_ENCODING.length());
		}
		int semicolon = header.indexOf(';');
		// Parameters after the first ';' are dropped, so "text/html;charset=utf-8" gives
		// "text/html".
		String mimeType = semicolon < 0 ? header : header.substring(0, semicolon);
		// A blank type falls back to "text/plain" and others are lower-cased. For example,
		// "data:,Hi" gives text/plain with the bytes of "Hi".
		mMimeType = mimeType.trim().length() == 0 ? DEFAULT_MIME_TYPE : mimeType.trim().toLowerCase();

		if (base64) {
			try {
				// Percent escapes are undone first, so an escaped '+' or '=' reaches the base64
				// decoder as the plain character.
				mData = Base64.decode(percentDecode(payload), Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				// Base64.decode reports bad input with IllegalArgumentException, which is turned
				// into the constructor's own exception type.
				throw new MalformedURLException("Bad base64 in data URI");
			}
		} else {
			mData = percentDecode(payload);
		}
	}

	/** The bytes of s with each %XX escape replaced by the byte it stands for. */
	private static byte[] percentDecode(String s) throws MalformedURLException {
		// Works on UTF-8 bytes, so a non-ASCII character passes through as its UTF-8 bytes and an
		// escape yields one raw byte.
		byte[] in = s.getBytes(Charset.forName("UTF-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%') {
				// An escape needs two more bytes, so a trailing "%4" or "%" throws rather than
				// reading past the end.
				if (i + 2 >= in.length) {
					throw new MalformedURLException("Bad escape in data URI");
				}
				int hi = Character.digit(in[i + 1], 16);
				// Character.digit gives -1 for a non-hex character, so "%4G" throws.
				int lo = Character.digit(in[i + 2], 16);
				if (hi < 0 || lo < 0) {
					throw new MalformedURLException("Bad escape in data URI");
				}
				// For example, "%41" gives hi 4 and lo 1, so (4 << 4) | 1 = 0x41.
				out.write((hi << 4) | lo);
				// Together with the loop's i++, this skips the '%' and both hex digits.
				i += 2;
			} else {
				out.write(in[i]);
			}
		}
		return out.toByteArray();
	}

	public String getMimeType() {
		return mMimeType;
	}

	public byte[] getData() {
		return mData;
	}
}
