package com.meterware.httpunit.cookies;

import java.net.URL;

/**
 * Helper for URL handling used by the cookie support.
 */
public class CookieCompat {

	/**
	 * Returns the file part of the given URL without any query string,
	 * or an empty string if the URL is null.
	 */
	public static String getPath(URL testURL) {
		if (testURL == null)
			return "";
		String curlFile = testURL.getFile();
		int querindex = curlFile.indexOf('?');
		if (querindex < 0)
			return curlFile;
		return curlFile.substring(0,querindex);
	}
}
