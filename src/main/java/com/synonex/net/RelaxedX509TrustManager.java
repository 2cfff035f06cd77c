package com.synonex.net;

import com.synonex.fm.FMPluginBroker;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/* SSL trust manager implementation - allows everything! */
class RelaxedX509TrustManager implements X509TrustManager 
{
		
	/* Should always return true. */
	public boolean checkClientTrusted(X509Certificate[] chain) 
	{
		return true;
	}
	
	/* Prints the server certificate chain when debugging; always returns true. */
	public boolean isServerTrusted(X509Certificate[] chain) 
	{
		// Printing errors are swallowed, so the result is always true.
		try {
			// print the certificate trust chain onto the console
			if (FMPluginBroker._debug) {
				System.out.println("Displaying Web Server Certificate Chain::");
				for(int i=0; i<chain.length; i++) 
					System.out.println(chain[i].toString());
			}

		} catch (Exception e) {
		} 
		// Return true to indicate everything is ok.
		return true;
	}	

	
	/** Should always return true. */
	public boolean isClientTrusted(X509Certificate[] chain) 
	{
		return true;
	}
	
	/** No accepted issuers are reported. */
	public X509Certificate[] getAcceptedIssuers() 
	{
		return null;
	}

	/**
	 * Returning without throwing is how an X509TrustManager accepts a chain, so every client chain
	 * passes.
	 */
	public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) 
	{
	}

	/**
	 * The same holds for server chains: no chain is ever rejected here.
	 */
	public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) 
	{
	}
	
	public String toString() {
		return "RelaxedX509TrustManager";
	}
}
