package com.synonex.fmplugin.net;

/**
 * Thrown when a method needs a connection that is
 * not established (open) or not present.
 */
public class MissingConnectionException extends Exception {

	public MissingConnectionException() {
		super();
	}
	
	/**
	 * Its message reaches plugin callers after the "ERR: " prefix.
	 */
	public MissingConnectionException(String s) {
		super(s);
	}
}
