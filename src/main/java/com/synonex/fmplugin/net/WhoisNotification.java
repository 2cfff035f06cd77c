/*
 * Callback that WhoIS.run uses to deliver results along with the thread id.
 */
package com.synonex.fmplugin.net;

public interface WhoisNotification {
	public void whoisNotify(String message, String source);
}
