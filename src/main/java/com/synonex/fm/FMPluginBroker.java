package com.synonex.fm;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FileMaker's Java bridge: loads the plug-ins and hands each function call
 * "PREFIX-Name" to the public method jcName(String) of the plug-in
 * registered under that prefix.
 */
public class FMPluginBroker {

	public static boolean _debug = Boolean.getBoolean("fmplugin.debug");

	protected static Hashtable plugins = new Hashtable();

	public static void debug(Object source, String message) {
		if (_debug)
			System.err.println("[" + source + "] " + message);
	}

	public static File getPreferencesDir() {
		return new File(System.getProperty("user.home"));
	}

	/** Creates the plug-in class and registers it under its JCPREFIX */
	public static FileMakerPlugin loadPlugin(String className) throws Exception {
		FileMakerPlugin plugin = (FileMakerPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
		String prefix = (String) plugin.getClass().getField("JCPREFIX").get(plugin);
		plugins.put(prefix.toUpperCase(), plugin);
		debug(plugin, "Loaded under prefix " + prefix);
		return plugin;
	}

	/** Calls "PREFIX-Name" with its parameters, the name matched without regard to case */
	public static String callFunction(String function, String parameters) {
		int dash = function.indexOf('-');
		FileMakerPlugin plugin = (dash < 0) ? null
			: (FileMakerPlugin) plugins.get(function.substring(0, dash + 1).toUpperCase());
		if (plugin == null)
			return "ERR: No plug-in loaded for " + function;
		String name = "jc" + function.substring(dash + 1);
		Method[] methods = plugin.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (methods[i].getName().equalsIgnoreCase(name) && types.length == 1 && types[0] == String.class) {
				try {
					Object result = methods[i].invoke(plugin, new Object[] { parameters });
					return (result == null) ? "" : result.toString();
				} catch (InvocationTargetException e) {
					return "ERR: " + e.getTargetException();
				} catch (Exception e) {
					return "ERR: " + e;
				}
			}
		}
		return "ERR: Unknown function " + function;
	}

	/** Unloads every plug-in */
	public static void shutdown() {
		Enumeration e = plugins.elements();
		while (e.hasMoreElements())
			((FileMakerPlugin) e.nextElement()).unload();
		plugins.clear();
	}
}
