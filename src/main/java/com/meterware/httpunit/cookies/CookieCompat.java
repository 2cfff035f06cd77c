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
		String urlFile = testURL.getFile();
		// getFile includes any query string, so "/a/b?x=1" is cut down to "/a/b".
		int queryIndex = urlFile.indexOf('?');
		if (queryIndex < 0)
			return urlFile;
		return urlFile.substring(0,queryIndex);
	}
}
