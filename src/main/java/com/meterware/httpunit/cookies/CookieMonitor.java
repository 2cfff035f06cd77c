package com.meterware.httpunit.cookies;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Monitor of the Web Client Cookie changes during processing.  When tracing is
 * enabled and a stream is set, cookie information is written to that stream.
 *
 * @see CookieJar
 */
public class CookieMonitor implements CookieListener {

    /**
     * A single shared instance; getMonitor always returns this same object.
     */
    static CookieMonitor CookieMonster = new CookieMonitor();
    static boolean TRACE = false;
    static PrintStream out = null;

    public static void setStream(PrintStream stream) {
        out = stream;
    }

    public static CookieMonitor getMonitor() {
        return CookieMonster;
    }

    public static void trace(String headline, String trackTxt) {
        // Output needs both tracing enabled and a stream set; otherwise the call does nothing.
        if (TRACE & out != null)
            trace(headline, new String[]{trackTxt});
    }

    public static void trace(String headline, Vector trackData) {
        if (TRACE & out != null) {
            // An empty vector prints nothing, not even the headline block.
            if (trackData.size() == 0) return;
            String[] trackTxt = new String[trackData.size()];
            trackData.copyInto(trackTxt);
            trace(headline, trackTxt);
        }
    }

    public static void trace(String headline, String[] trackData) {
        if (TRACE & out != null) {
            if (headline == null)
                headline = "<UNKNOWN>";
            // With no lines there is no output at all, headline included.
            if (trackData.length == 0) return;
            out.println("");
            out.println("-----------[>> CookieMonitor:" + headline + " ]-----------");
            for (int i = 0; i < trackData.length; i++)
                out.println(trackData[i]);
            out.println("-----------[<< CookieMonitor:" + headline + " ]-----------");
            out.println("");
        }
    }

    public static void dumpCookies(String headline, CookieJar cookieJar) {
        String[] cookies = cookieJar.getCookieNames();
        // An empty jar traces nothing; otherwise the headline becomes the first line under the
        // fixed "CookieJar Contents" block title.
        if (cookies.length == 0) return;
        String[] trackData = new String[cookies.length + 1];
        trackData[0] = headline;
        for (int i = 0; i < cookies.length; i++) {
            trackData[i + 1] = "COOKIE: " + cookies[i] + "=" + cookieJar.getCookieValue(cookies[i]);
        }
        CookieMonitor.trace("CookieJar Contents", trackData);
    }

    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public static boolean enableTracing(boolean enable) {
        boolean old = TRACE;
        TRACE = enable;
        return old;
    }

    public String toString() {
        return "CookieMonster";
    }


	/**
	 * Traces the acceptance (reason 0) or rejection of a cookie.
	 *
	 * @param name The name of the cookie NVP which was rejected from cookies
	 * @param reason The cookie implementation specific, integer reason.
	 * @param message an un-categorized textual description
	 */
	 public void cookieRejected(String name, int reason, String message){
		String m = "";
		String headline = "CookieListener";
		switch (reason){
			case 1:{
				m = "DOMAIN_NO_START_DOT";
				break;
			}
			case DOMAIN_ONE_DOT: {
				m = "DOMAIN ONE DOT";
				break;
			}
			case DOMAIN_NOT_SOURCE_SUFFIX: {
				m = "DOMAIN_NOT_SOURCE_SUFFIX";
				break;
			}
			case DOMAIN_TOO_MANY_LEVELS: {
				m = "DOMAIN_TOO_MANY_LEVELS";
				break;
			}
			case PATH_NOT_PREFIX: {
				m = "PATH_NOT_PREFIX";
				break;
			}
			case ACCEPTED : {
				CookieMonitor.trace(headline, "Cookie ACCEPTED; NAME=" + name + "; ATTR=" + message);
				return;
			}
			// Any unlisted reason is still reported as rejected, with an empty category.
			default: break;
		}
		CookieMonitor.trace(headline, "Cookie REJECTED, " + m + "; NAME=" + name + "; ATTR=" + message);
	}

}
