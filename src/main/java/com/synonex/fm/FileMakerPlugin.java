package com.synonex.fm;

import java.io.File;
import java.util.Vector;

/**
 * Base class of the FileMaker Pro plug-ins. FileMaker's Java bridge
 * (FMPluginBroker) hands each External("PREFIX-Name", params) call to the
 * plug-in's public method jcName(String params).
 */
public abstract class FileMakerPlugin {

	/**
	 * Splits the parameters on every delimiter; empty fields are kept (every
	 * caller passes keepEmpty true). An empty or null parameter string gives no fields.
	 */
	public Vector parseParameters(String parameters, String delimiter, boolean keepEmpty) {
		Vector v = new Vector();
		if (parameters == null || parameters.length() == 0)
			return v;
		int start = 0;
		int end;
		while ((end = parameters.indexOf(delimiter, start)) >= 0) {
			v.addElement(parameters.substring(start, end));
			start = end + delimiter.length();
		}
		v.addElement(parameters.substring(start));
		return v;
	}

	public void debug(Object source, String message) {
		FMPluginBroker.debug(source, message);
	}

	/* FileMaker's progress dialog; with no FileMaker the text goes to standard error */
	public void OpenProgressDialog(short type, String text, String title) {
		System.err.println("[" + title + "] " + text);
	}

	public void SetProgressDialogText(String text, String title) {
		System.err.println(text);
	}

	public void CloseProgressDialog() {
	}

	/** 3 for backslash-separated paths (Windows), 2 for colon-separated ones (Mac OS), 0 elsewhere */
	public int getPlatformType() {
		if (File.separatorChar == '\\')
			return 3;
		if (File.separatorChar == ':')
			return 2;
		return 0;
	}

	/** notification of imminent unload */
	public void unload() {
		doShutdown();
	}

	/** notification of pending shutdown */
	public void doShutdown() {
	}
}
