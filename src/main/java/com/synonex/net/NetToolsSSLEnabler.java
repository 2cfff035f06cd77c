/*
 * Sets up HTTPS support once, when the class is loaded: the static block runs _INIT, which
 * registers a protocol handler package in the system properties, builds an SSL context around a
 * RelaxedX509TrustManager and keeps its socket factory in sslSF. If a jssecacerts file exists in
 * the plugin preferences directory, its path becomes the javax.net.ssl.trustStore property. Errors
 * are printed rather than thrown, so Initialized stays false when setup fails.
 */
package com.synonex.net;

import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Pre-enables processing of the https: protocol for URLConnections.
 */
public class NetToolsSSLEnabler {


	static	final String 	Version = "0.1";
	static 	final String 	MyClassName = "NetToolsSSLEnabler";
	
	/**
	 * Because this is a final true constant, loading the class always runs _INIT.
	 */
	static	final boolean	UseStaticInitializer = true;

	static  boolean 		Initialized = false;
	
	static final String		CACertsFileName = "jssecacerts";
       
	static SSLSocketFactory sslSF = null;
	static KeyManager[] km = null;
	/**
	 * One slot, because SSLContext.init takes an array of trust managers; _INIT fills it.
	 */
	static TrustManager tm [] = { null };

	static {
		if (UseStaticInitializer) {
			try {
				_INIT();
			} catch (Exception e) {
				System.out.println("NetToolsSSLEnabler: Error initializing JSSE");
				e.printStackTrace();
			}

		} /* endIf: UseStaticInitializer is true */
	} /* end: static initializer block */


	/** Static initializer implementation method */
	static final void  _INIT() 
	{
		try {
			if (FMPluginBroker._debug) System.out.println("["+MyClassName+"]\tInitializing "+MyClassName+" version v"+ Version);

      // This is a JVM-wide property, so it affects URL protocol handler lookup for the whole
      // process.
      System.getProperties().put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		
			// Create the trust manager
			tm[0] = new RelaxedX509TrustManager();
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key managers mean no client certificate is offered.
			sc.init(null, tm, new SecureRandom());
			sslSF = sc.getSocketFactory();
		
			// The trust store property is set after sc is built, so it affects default SSL
			// contexts created later, not this one.
			File jsseCerts = getJsseCertsStoreFile();
			if (jsseCerts != null) {
				System.getProperties().put("javax.net.ssl.trustStore", jsseCerts.getAbsolutePath());
				if (FMPluginBroker._debug) {
					System.out.println("Using cacerts file: "+jsseCerts.getAbsolutePath());
				}
			}
			
			if (FMPluginBroker._debug) System.out.println("["+MyClassName+"]\tInitialization finished. https URLs are enabled.");
			
			// Reached only when every earlier step succeeded.
			Initialized = true;

		} catch (Exception e) {
			System.out.println("NetToolsSSLEnabler: Error initializing JSSE");
			e.printStackTrace();
		}
		
	} /* end: _INIT() */

	/**
	 * Returns null when there is no preferences directory, when the file does not exist, or when
	 * the lookup throws.
	 */
	static File getJsseCertsStoreFile() {
		try {
			File preferences = FMPluginBroker.getPreferencesDir();
			if (preferences == null)
				return null;
			
			File jsseCerts = new File(preferences, CACertsFileName);
			if (jsseCerts.exists()) {
				return jsseCerts;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String shortVersion() {
		return Version;
	}
	
	public String longVersion() {
		return MyClassName+" v"+Version;
	}

	public String toString() {
		return MyClassName;
	}
	
} /* end: public class NetToolsSSLEnabler */
