/*
 * Parses an address with one regular expression whose five optional groups hold scheme, user info,
 * host, port and path, then normalises the parts. The scheme is lower-cased, or chosen from the
 * port when absent, the path defaults to "/", and a port equal to the scheme's default is dropped
 * so toString() leaves it out.
 */
package com.fennotro.network;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A typed web address split into scheme, user info, host, port and path. A missing scheme
 * becomes http, a missing path "/". toString() gives the full address.
 */
public class WebAddress {
	/** Thrown when the text is no usable web address. */
	public static class ParseException extends IllegalArgumentException {
		public ParseException(String detail) {
			super(detail);
		}
	}

	// scheme://  user:pass@  host  :port  /path?query#fragment
	private static final Pattern ADDRESS_PATTERN = Pattern.compile(
			"(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?"
			+ "(?:([^/?#@]*)@)?"
			+ "(\\[[0-9a-fA-F:.]+\\]|[^/?#:\\s]+)?"
			+ "(?::(\\d*))?"
			+ "([/?#].*)?");

	private String mScheme;
	private String mUserInfo;
	private String mHost;
	private int mPort;
	private String mPath;

	public WebAddress(String address) throws ParseException {
		if (address == null) {
			throw new NullPointerException();
		}
		address = address.trim();
		Matcher m = ADDRESS_PATTERN.matcher(address);
		// The pattern is all optional, so an empty string would match; it is rejected here
		// instead.
		if (address.length() == 0 || !m.matches()) {
			throw new ParseException("Bad address");
		}

		mScheme = m.group(1) != null ? m.group(1).toLowerCase(Locale.ROOT) : "";
		mUserInfo = m.group(2) != null ? m.group(2) : "";
		mHost = m.group(3) != null ? m.group(3) : "";
		if (mHost.length() == 0) {
			throw new ParseException("Bad host");
		}
		mPort = -1;
		String port = m.group(4);
		if (port != null && port.length() > 0) {
			try {
				// Group 4 holds only digits, so parsing fails only on numbers beyond int range,
				// such as "99999999999".
				mPort = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new ParseException("Bad port");
			}
		}
		String path = m.group(5);
		if (path == null || path.length() == 0) {
			mPath = "/";
		} else if (path.charAt(0) == '/') {
			mPath = path;
		} else {
			// A path that starts with ? or # gets a leading slash; for example "h?q=1" gives host
			// h and path "/?q=1".
			mPath = "/" + path;
		}

		if (mScheme.length() == 0) {
			mScheme = mPort == 443 ? "https" : "http";
		}
		if ((mPort == 443 && mScheme.equals("https")) || (mPort == 80 && mScheme.equals("http"))) {
			mPort = -1;
		}
	}

	@Override
	public String toString() {
		String port = mPort == -1 ? "" : ":" + mPort;
		String userInfo = mUserInfo.length() == 0 ? "" : mUserInfo + "@";
		return mScheme + "://" + userInfo + mHost + port + mPath;
	}
}
