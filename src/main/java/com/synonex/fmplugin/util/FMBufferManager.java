/*
 * Keeps FMBuffer objects in a Hashtable keyed by lower-cased name, so lookups ignore case: a
 * buffer created as "Log" is found by "LOG".
 */
package com.synonex.fmplugin.util;

import java.util.Hashtable;

public class FMBufferManager {
	
	protected Hashtable fBuffers = null;
	
	public FMBufferManager() {
		this.fBuffers = new Hashtable();
	}
	
	/* If an entry with the same buffer name already exists, it will be replaced */
	public FMBuffer newBuffer(String desc, String bufferName) {
		
		if (bufferName == null) {
			bufferName = "DEFAULT";
		}
		
		FMBuffer new_buffer = new FMBuffer(desc, bufferName);
		// A null name was turned into "DEFAULT" above and is stored under "default"; an existing
		// entry with that key is replaced.
		this.fBuffers.put(bufferName.toLowerCase(), new_buffer);
		return new_buffer;
		
	}
	
	public FMBuffer getBuffer(String bufferName) {
		// A null name throws NullPointerException from toLowerCase.
		return (FMBuffer) this.fBuffers.get(bufferName.toLowerCase());
	}
	
	public int count() {
		return this.fBuffers.size();
	}
	
	public boolean bufferExists(String bufferName) {
		return this.fBuffers.containsKey(bufferName.toLowerCase());
	}
	
}
