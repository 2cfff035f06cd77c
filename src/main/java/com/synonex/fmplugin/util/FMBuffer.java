/*
 * Collects text in a StringBuffer under a name, so pieces can be appended, prepended or inserted
 * and read back as one string. The name defaults to "<unnamed>", and setting a null name leaves it
 * unchanged.
 */
package com.synonex.fmplugin.util;

/* Provides a simple method to hold text in order to concatenate various 
 * strings together into one large block.
 */
public class FMBuffer {
	protected StringBuffer fData = null;
	protected String fName = "<unnamed>";

	public FMBuffer() {
		this.fData = new StringBuffer();
	}

	public FMBuffer(String text) {
		this.setName(text);
		this.fData = new StringBuffer();
	}

	/**
	 * The desc argument is not stored; only the name is kept.
	 */
	public FMBuffer(String desc, String name) {
		this.setName(name);
		this.fData = new StringBuffer();
	}

	public String getName() {
		return this.fName;
	}

	public void setName(String text) {
		if (text != null)
			this.fName = new String(text);
	}
	
	public int bufferSize() {
		if (this.fData == null) {
			return 0;
		} else {
			return this.fData.length();
		}
	}

	public void appendBuffer(String aText) {
		this.fData.append(aText);
	}
	
	public void prependBuffer(String aText) {
		this.fData.insert(0, aText);
	}
	
	/**
	 * StringBuffer.insert throws when position is below 0 or greater than the current length.
	 */
	public void insertBuffer(int position, String aText)
	throws StringIndexOutOfBoundsException {
		this.fData.insert(position, aText);
	}

	public void clear() {
		this.fData.setLength(0);
	}
	
	/**
	 * Returns the live buffer, so changes made through it show up in this object.
	 */
	public StringBuffer getBuffer() {
		return this.fData;
	}
	
	public String toString() {
		return this.fData.toString();
	}
}
