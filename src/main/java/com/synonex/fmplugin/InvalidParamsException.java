/*
 * Checked exception that checkMinimumInputParams throws when too few arguments arrive.
 */
package com.synonex.fmplugin;

public class InvalidParamsException extends Exception {

	public InvalidParamsException() {
		super();
	}
	
	public InvalidParamsException(String s) {
		super(s);
	}
	
}
