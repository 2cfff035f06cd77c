/*
 * Checked exception with an optional message and no added behavior.
 */
package com.synonex.fmplugin.net;

public class ServerTimeoutException extends Exception {

	public ServerTimeoutException() {
		super();
	}
	
	public ServerTimeoutException(String s) {
		super(s);
	}
}
