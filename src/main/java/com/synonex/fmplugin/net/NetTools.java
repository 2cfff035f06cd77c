/*
 * Exposes network functions to the host as string-in, string-out calls: HTTP form posting and
 * downloads with response inspection, Base64 and URL encoding, whois lookups, address resolution
 * and an FTP session. The jc methods take one parameter string, which most split with
 * parseParameters, and they report problems as returned "ERR: ..." text. HTTP calls are staged.
 * Setters park headers, credentials, form fields and a download file in fields, and the next
 * jcSubmitForm or jcHTTPGet consumes and clears them. The finished client then stays cached for
 * the response getters. Whois threads report back through whoisNotify, and the FTP calls share one
 * client that a connect call creates.
 */
package com.synonex.fmplugin.net;

import com.synonex.fm.FMPluginBroker;
import com.synonex.fm.FileMakerPlugin;
import com.synonex.fmplugin.util.FMBuffer;
import com.synonex.fmplugin.util.FMBufferManager;
import com.synonex.net.AcmeWebClient;
import com.synonex.net.WebForm;
import com.synonex.net.WebFormField;
import com.synonex.net.WebRequestNotification;
import com.meterware.httpunit.cookies.CookieJar;
import com.meterware.httpunit.cookies.CookieMonitor;
import com.meterware.httpunit.cookies.CookieProperties;
import org.apache.commons.net.WhoisClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Serves as the plugin object and also as the callback target for whois threads
 * (WhoisNotification) and web requests (WebRequestNotification), so results and cookies delivered
 * by those callbacks land in this instance's fields.
 */
public class NetTools 
	extends FileMakerPlugin 
	implements WhoisNotification, WebRequestNotification 
{
	
	/* Common Constants... */	
	
	public final String JC_PRODID = "I"; 
	public final String JC_KF = "NetTools.key";
	
	public final int JC_TEMP = 20;
	public final String JCPREFIX = "NETT-";

	public static final int API_VERSION = 17;
	// Delimiter separating the parameters passed in from FileMaker.
	public String LOCAL_DELIMITER = "|";

	final String LONGVERSION = JCPREFIX+"LongVersion";
	/* Plugin Specific Constants... */
	public static final String SETTINGS_FILE_NAME 	= "NetTools.config.properties";
	public static final int JarInternalVersion 	= 5;
	public static final String pluginTitle 		= "NetTools";
	public static final String pluginVersion    	= "3.0.8";
	public static final String pluginURL 		= "http://www.samplevendor.example/";
	public static final String pluginDesc 		= "Internet Toolbox plug-in for FileMaker Pro.";
	public static final String pluginAuthor 	= "Copyright 2000-2001 Sample Vendor. All rights reserved.";
	public static final String pluginName 		= "NetTools";
		
	final String DIALOG_COPYRIGHT_TEXT =
		"NetTools Copyright 2000-2001 Sample Vendor";

	/**
	 * SIG is the bare prefix shared by every function name built below.
	 */
	final String SIG = JCPREFIX;
	final String SHORTVERSION = JCPREFIX+"ShortVersion";
	final String WHOIS = JCPREFIX+"Whois";
	final String GETHTTP = JCPREFIX+"GetHTTP";
	final String SENDPOST = JCPREFIX+"SendPost";
	final String POST = JCPREFIX+"Post";
	final String ENCODEURL = JCPREFIX+"EncodeURL";
	final String ENCODEBASE64 = JCPREFIX+"EncodeBASE64";
	final String DECODEBASE64 = JCPREFIX+"DecodeBASE64";
	final String RLOGIN = JCPREFIX+"Rlogin";     

	/**
	 * The buffer function names are compared case-insensitively by jcBuffersDispatch.
	 */
	final String NEWBUFFER = JCPREFIX + "NewBuffer";
	final String CLEARBUFFER = JCPREFIX + "ClearBuffer";
	final String APPENDBUFFER = JCPREFIX + "AppendBuffer";
	final String DELETEBUFFER = JCPREFIX + "DeleteBuffer";
	final String EXISTSBUFFER = JCPREFIX + "ExistsBuffer";
	final String GETBUFFER = JCPREFIX + "GetBuffer";
	final String LISTBUFFERS = JCPREFIX + "ListBuffers";
	
	/**
	 * Result slot for a lookup started without a thread ID. jcWhois clears it before starting, and
	 * whoisNotify fills it when the lookup finishes.
	 */
	private String WhoisResults = null;
	/**
	 * Results reported by whoisNotify for lookups that carry a thread ID, keyed by that ID.
	 */
	private Hashtable WhoisResultsTable = new Hashtable();
	/**
	 * Running WhoIS threads keyed by the caller-chosen thread ID; every access below goes through
	 * a block synchronized on this table.
	 */
	private Hashtable WhoisThreads = new Hashtable();
	/**
	 * Timeout in milliseconds given to each new whois lookup; jcSetWhoisTimeout changes it, so it
	 * affects only lookups started afterwards.
	 */
	private int WhoisTimeout = 10 * 1000 ; // 10 seconds
	
	/**
	 * Named text buffers, created in the constructor; if construction fails it stays null.
	 */
	private FMBufferManager fBuffers;
	/**
	 * The form being assembled for the next jcSubmitForm. Null means none has been started, and
	 * the field-adding calls create one on demand.
	 */
	private WebForm priv_form = null;
	private String realm_user = null;
	private String realm_pw = null;
	private boolean followRedirects = true;
	
	/**
	 * The most recently finished web request; every response getter reads from it and returns
	 * ERR_MISSING_RESPONSE while it is null.
	 */
	private AcmeWebClient lastRequest = null;
	/**
	 * File that the next request streams its body into; set by jcSetDownloadFile and reset after
	 * each request.
	 */
	private File priv_SaveRequestToFile = null;
	private final String ERR_MISSING_RESPONSE = "ERR: No cached results found";
	
	/**
	 * Extra headers for the next request only; null until jcAddRequestHeader adds one, and set
	 * back to null after the request runs.
	 */
	private Properties customHeaders = null;
	
	/**
	 * Cookie store shared by all requests of this instance, created lazily by getCookieJar and fed
	 * by webRequestComplete.
	 */
	private CookieJar cookieJar = null;


	/**
	 * Registers the cookie monitor as a cookie listener. In debug mode it also turns on tracing to
	 * standard output for the HTTP client, form fields and cookies. Any exception is printed and
	 * swallowed, so the object is still built.
	 */
	public NetTools() {
		try {
			fBuffers = new FMBufferManager();
			CookieProperties.addCookieListener(CookieMonitor.getMonitor());
			if(FMPluginBroker._debug) {
				AcmeWebClient.traceExecution = true;
				WebFormField.traceExecution = true;
				CookieMonitor.enableTracing(true);
				CookieMonitor.setStream(System.out);
			}
		} catch (Exception e) {
			System.out.println("Error instantiating NetTools: " + e.toString());
		}
			
	}

	/**
	 * Keeps a single client: clientID is ignored and each call replaces the previous response, so
	 * the getters always see the last registered request.
	 */
	private void registerWebClient(AcmeWebClient client, String clientID) {
		lastRequest = client;
	}

	private void clearWebClient(String clientID) {
		lastRequest = null;
	}

	private AcmeWebClient getWebClient(String clientID) {
		return(lastRequest);
	}
	/**
	 * Creates the shared jar on first use; clientID is ignored.
	 */
	private CookieJar getCookieJar(String clientID) {
		if(cookieJar==null) {
			cookieJar = new CookieJar();
		}
		return(cookieJar);
	}
	/**
	 * Merges cookies from a finished request into the shared jar so later requests send them; a
	 * null jar is ignored.
	 */
	private void updateCookieJar(CookieJar jar, String clientID) {
		if(jar==null) return;
		getCookieJar(clientID).updateCookies(jar);
	}
	
	
	
	/**
	 * Replaces any form in progress with an empty one, discarding its fields.
	 */
	private WebForm newWebForm(String clientID) {
		debug(this, "Creating new web form.");
		priv_form = new WebForm();
		return(priv_form);
	}
	private WebForm getWebForm(String clientID) {
		return(priv_form);
	}
	private void clearWebForm() {
		debug(this, "Clearing Web Form");
		priv_form = null;
	}

	/**
	 * Parsing follows Boolean(String). Only "true", in any letter case, gives true, and any other
	 * text such as "yes" or "1" gives false rather than an error. The setting persists across
	 * requests until it is changed.
	 */
	public String jcSetFollowRedirects(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()<1) {
			return("ERR: Missing boolean value.");
		} else {
			boolean b=true;
			try {
				b = new Boolean((String)v.elementAt(0)).booleanValue();
				followRedirects = b;
				debug(this, "following redirects? "+followRedirects);
			} catch (Exception e) {
				return("ERR: "+e.getMessage());
			}
			rc += ": FollowRedirects set to "+String.valueOf(b);
		}
		return(rc);
	}
	/**
	 * Sets the static trace flag on the HTTP client class and cookie tracing together, so the
	 * change reaches every later request, not only this instance's. It uses the same true/false
	 * parsing as jcSetFollowRedirects.
	 */
	public String jcSetTraceHTTPExecution(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()<1) {
			return("ERR: Missing boolean value.");
		} else {
			boolean b=true;
			try {
				b = new Boolean((String)v.elementAt(0)).booleanValue();
				AcmeWebClient.traceExecution = b;
				CookieMonitor.enableTracing(b);
				debug(this, "HTTP Client tracing on? "+AcmeWebClient.traceExecution);
			} catch (Exception e) {
				return("ERR: "+e.getMessage());
			}
			rc += ": execution tracing set to "+String.valueOf(b);
		}
		return(rc);
	}
	/**
	 * Stores credentials for the next request only; both are cleared after it runs. Without a
	 * password element the password becomes an empty string. With no parameters at all, the user
	 * name keeps its previous value.
	 */
	public String jcSetRealmCredentials(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		// set the following vars for the next request (SubmitForm, or HTTPGet)
		if (v.size()>0) 
			realm_user=(String)v.elementAt(0); 
		if (v.size()>1) 
			realm_pw=(String)v.elementAt(1); 
		else {
			debug(this, "Empty password passed to SetRealmCredentials");	
			realm_pw="";
		}
		return(rc);
	}

	/**
	 * A second header with the same name replaces the first, since the Properties table holds one
	 * value per key; headers apply to the next request only.
	 */
	public String jcAddRequestHeader(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		String key = null;
		
		if (v.size()<2) {
			return("ERR: Invalid parameter list. Requires header name and header value");
		}
		key = (String)v.elementAt(0);
		String value = (String)v.elementAt(1);

		if(customHeaders==null) {
			customHeaders = new Properties();
		}
		customHeaders.put(key, value);
		return(rc);
	}

	/**
	 * Starts a fresh form and drops any fields added before.
	 */
	public String jcNewForm(String param) {
		String rc = "OK";

		newWebForm(null);
		return(rc);
	}
	
	/**
	 * Returns the encoding of the current form without sending it; the form stays in place for a
	 * later submit.
	 */
	public String jcGetEncodedForm(String param) {
		String rc = "OK";
		
		WebForm theForm = getWebForm(null);
		try {
			if(theForm != null)
				rc = theForm.getEncodedForm();
			else
				return("ERR: No web form opened");
		} catch (IOException e) {
			return("ERR: "+e.getMessage());
		}
		return(rc);
	}
	
	/**
	 * The local file must exist when the field is added, not when the form is sent; the form is
	 * created on demand.
	 */
	public String jcAddFileField(String parameters) {
		String rc = "OK";
		String key = null;
		String value = "";
		
		try {
			debug(this, "Adding file upload to web form");
			WebForm theForm = getWebForm(null);
			if(theForm==null) {
				theForm = newWebForm(null);
			}
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
			if (v.size()<2) {
				return("ERR: invalid parameter count. Requires form field name and path to local file");
			} else {
				key = (String)v.elementAt(0);
	
				value = (String)v.elementAt(1);
				File f = new File(value);
				if(!f.exists())
					return("ERR: File not found: "+ (String)v.elementAt(1));
				
				WebFormField wff = new WebFormField();
				wff.setFieldName(key);
				wff.setFieldValue(f);

				theForm.addField(wff);
			}
			rc += ": file \""+(String)v.elementAt(1) +"\" added to form with name: "+key;
		} catch (Exception e) {
			e.printStackTrace();
			return("ERR: " + e.getMessage());
		}
		return(rc);
	}

	/**
	 * Adds a text field to the current form, creating the form if needed. A field name given alone
	 * gets an empty value.
	 */
	public String jcAddField(String parameters) {
		String rc = "OK";
		String key = null;
		String value = "";
		
		WebForm theForm = getWebForm(null);
		if(theForm==null) {
			theForm = newWebForm(null);
		}
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		int size = v.size();
		if (size<1) {
			return("ERR: invalid parameter count (need fieldname, fieldvalue)");
		} else {
			key = (String)v.elementAt(0);

			if(size>1) {
				value = (String)v.elementAt(1);
				// Elements after the value are joined back with a literal '|', so a value
				// containing the delimiter survives splitting; e.g. "q|a|b" yields field q with
				// value "a|b".
				if(v.size()>2) {
					for(int i=2; i<v.size(); i++) {
						value+="|"+(String)v.elementAt(i);
					}
				}
			}
			if(FMPluginBroker._debug) 
				debug(this, "Adding Field: "+key+" = "+value);
			WebFormField wff = null;
			try {
				wff = new WebFormField(WebFormField.TEXT_FIELD, key, value);
			} catch(Exception e) {
				e.printStackTrace();
			}
			theForm.addField(wff);
		}
		return(rc);
	}
	
	/**
	 * Stores the first parameter under the WebFormField.RAW_POST_DATA name as a text field of the
	 * current form; any later elements are ignored.
	 */
	public String jcSetFormData(String parameters) {
		String rc = "OK";
		String key = null;
		String value = "";
		
		WebForm theForm = getWebForm(null);
		if(theForm==null) {
			theForm = newWebForm(null);
		}
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		int size = v.size();
		if (size<1) {
			return("ERR: invalid parameter count (expected one value)");
		} else {
			key = WebFormField.RAW_POST_DATA; 

			if(size>0) {
				value = (String)v.elementAt(0);
			}
			if(FMPluginBroker._debug) 
				debug(this, "Setting raw POST data: "+value);
			WebFormField wff = null;
			try {
				wff = new WebFormField(WebFormField.TEXT_FIELD, key, value);
			} catch(Exception e) {
				e.printStackTrace();
			}
			theForm.addField(wff);
		}
		return(rc);
	}
	
	/**
	 * Chooses a file for the next request's body, with the replace flag as an optional second
	 * element. An existing file without that flag is refused, as is an existing directory. The
	 * choice is cleared once the next request finishes.
	 */
	public String jcSetDownloadFile(String parameters){
		String rc = "OK";
		boolean replace = false;
		String key = null;
		
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()<1) {
			return("ERR: Missing filepath.");
		} 
		try {
			key = (String)v.elementAt(0); 
			File f = new File(key);
			if(v.size()>1){
				replace = new Boolean((String)v.elementAt(1)).booleanValue();
			}
			debug (this, "Downloaded URL will be saved to file "+key+"; replacing = "+replace);
			// The directory test is reached only when replace is true, because an existing path
			// with replace false has already returned.
			if (f.exists() && replace == false) 
				return("ERR: File "+key+" already exists. Specify the \"replace\" option");
			else if (f.exists() && f.isDirectory())
				return("ERR: "+key+" is a directory!");
			priv_SaveRequestToFile = f;
		} catch (Exception e) { 
			return("ERR: " +e.getMessage()) ; 
		}
		return(rc);
	}
	
	/**
	 * Writes the body of the last finished request to a file after the fact, with the same
	 * existence checks as jcSetDownloadFile. It reports the count returned by saveToFile, e.g.
	 * "OK: 512 bytes written to ..." followed by the quoted path.
	 */
	public String jcSaveDownloadToFile(String parameters){
		
		String rc = "OK";
		boolean replace = false;
		String key = null;
		
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()<1) {
			return("ERR: Missing filepath.");
		} 
		try {
			key = (String)v.elementAt(0); 
			File f = new File(key);
			if(v.size()>1){
				replace = new Boolean((String)v.elementAt(1)).booleanValue();
			}
			debug (this, "Saving downloaded URL to file "+key+"; replacing = "+replace);
			if (f.exists() && replace == false) 
				return("ERR: File "+key+" already exists. Specify the \"replace\" option");
			else if (f.exists() && f.isDirectory())
				return("ERR: "+key+" is a directory!");
			AcmeWebClient theClient = getWebClient(null);
			if (theClient == null)
				return (ERR_MISSING_RESPONSE);
			int bytesWritten = theClient.saveToFile(key, replace);
			rc += ": "+bytesWritten+" bytes written to \""+key+"\"";
		} catch (Exception e) { 
			return("ERR: " +e.getMessage()) ; 
		}
		return(rc);
	}
	
	/**
	 * Sends the current form to the given URL and waits up to the timeout, 30 seconds by default.
	 * The finally block always closes the progress dialog and clears the form, headers,
	 * credentials and download file, so each of these applies to exactly one submit.
	 */
	public String jcSubmitForm(String parameters) {
		
		try {
			int timeout = 30;
		
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
			String key = null;
			// the submit URL, optionally followed by a timeout in seconds
		
			if (v.size()<1) {
				return("ERR: Invalid parameters. Must send submit URL at least.");
			}

			// Drops the previous response first, so a submit that returns before registering a
			// client leaves the getters reporting no cached results instead of old data.
			clearWebClient(null);
			
			key = (String)v.elementAt(0); 
			if(v.size()>1) {
				try {
					// A non-numeric timeout is only logged, and the 30-second default is kept.
					timeout = Integer.parseInt((String)v.elementAt(1));
				} catch (NumberFormatException nfe) {
					debug(this, "Invalid timeout value provided to SubmitForm: "+(String)v.elementAt(1));
				}
			}
			OpenProgressDialog((short)0, "Submitting form to "+key, DIALOG_COPYRIGHT_TEXT);
			WebForm theForm = getWebForm(null);
			// Submitting with no staged form sends an empty one.
			if(theForm==null) {
				debug(this, "SubmitForm: No form previously created, sending empty form (this is probably not what you want...).");
				theForm = newWebForm(null);
			}
				
			// AcmeWebClient runs the request on its own thread. This instance is its completion
			// callback, and the client shares the cookie jar so that cookies from earlier requests
			// are sent.
			AcmeWebClient client = new AcmeWebClient();
			client.setRequestCompleteClient(this);
			client.useCookieJar(getCookieJar(null));
			client.setFollowRedirects(followRedirects);

			if(customHeaders!=null) {
				Enumeration e=customHeaders.keys();
				String headerName;
				while(e.hasMoreElements()) {
					headerName = (String)e.nextElement();
					client.setRequestHeader(headerName, (String)customHeaders.get(headerName));
				}
			}
			
			// Set only when jcSetDownloadFile was called; otherwise the body stays in memory for
			// jcGetResponseData.
			if(priv_SaveRequestToFile!=null) {
				client.setDownloadFile(priv_SaveRequestToFile);
			}
			try {
				client.setURL(key);
			} catch (MalformedURLException mue) {
				return("ERR: Invalid URL ("+mue.getMessage()+")");
			}
			
			client.setRealmCredentials(realm_user, realm_pw);
			client.setFormData(theForm);
			client.start();
			try {
				try {        
					// Seconds become milliseconds for join, so a timeout of 30 waits at most 30000
					// ms, and a thread still running afterwards is stopped. A timeout of 0 makes
					// join wait with no limit.
					client.join(timeout * 1000);
					if(client.isAlive()) client.stop();
				} catch (InterruptedException e) { 
					debug(this, "Received interrupt Exception while waiting for FORM post to complete");
				}
			} catch (Throwable t) {
				
			}
			// Registered even on failure, so the header and URL getters can inspect whatever
			// arrived.
			registerWebClient(client, "default");
			
			// An exception recorded by the client takes precedence over the completion check.
			Throwable t = client.getLastException();
			if(t != null)
				return("ERR: Error loading URL: "+t.getMessage());
			// Not complete at this point means the wait ran out and the thread was stopped.
			if( !(client.downloadComplete()) ){
				return("ERR: Request did not finish before timeout value exceeded (using timeout of "+timeout+" seconds).");
			}
			
			return("OK");
		} catch (Exception e) {
			return("ERR: "+e.getMessage());
		} finally {
			CloseProgressDialog();
			clearWebForm();
			customHeaders = null;
			realm_user=null;
			realm_pw = null;
			priv_SaveRequestToFile = null;
		}
	}

	/**
	 * Fetches a URL the same way jcSubmitForm sends a form, but without a form body. It does not
	 * clear the cached response beforehand and does not clear a staged form afterwards, so fields
	 * added earlier remain for the next submit.
	 */
	public String jcHTTPGet(String parameters) {
		String rc = "OK";

		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		String url = null;
		int timeout = 30;
		
		AcmeWebClient client = null;

		
		// the URL, optionally followed by a timeout in seconds
		
		try {
			if (v.size()<1) {
				rc = "ERR: No URL specified";
				return(rc);
			} 
			url = (String)v.elementAt(0); 
			if(v.size()>1) {
				try {
					timeout = Integer.parseInt((String)v.elementAt(1));
				} catch (NumberFormatException nfe) {
					debug(this, "Invalid timeout value provided to SubmitForm: "+(String)v.elementAt(1));
				}
			}
			OpenProgressDialog((short)0, "Downloading "+url, DIALOG_COPYRIGHT_TEXT);
			client = new AcmeWebClient();
			client.setRequestCompleteClient(this);
			client.useCookieJar(getCookieJar(null));
			client.setFollowRedirects(followRedirects);

			if(customHeaders!=null) {
					Enumeration e=customHeaders.keys();
					String headerName;
					while(e.hasMoreElements()) {
						headerName = (String)e.nextElement();
						client.setRequestHeader(headerName, (String)customHeaders.get(headerName));
					}	
			}
			if(priv_SaveRequestToFile!=null) {
				client.setDownloadFile(priv_SaveRequestToFile);
			}
			try {
				client.setURL(url);
			} catch (MalformedURLException mue) {
				return("ERR: Invalid URL ("+mue.getMessage()+")");
			}
			
			client.setRealmCredentials(realm_user, realm_pw);
			// Starts the request thread; the wait below follows the same timeout rules as
			// jcSubmitForm.
			client.start();
			try {
				try {        
					client.join(timeout * 1000);
					if(client.isAlive()) client.stop();
				} catch (InterruptedException e) { 
					debug(this, "Received interrupt Exception while waiting for FORM post to complete");
				}
			} catch (Throwable t) {
				
			}
			
			// Registered before the checks so the getters can read the response even after an
			// error or timeout.
			registerWebClient(client, "default");
			Throwable t = client.getLastException();
			if(t != null)
				return("ERR: Error loading URL: "+t.getMessage());
			if( client.downloadComplete()) {
				rc = "OK";
			} else {
				rc = "ERR: Request did not finish before timeout value exceeded (using timeout of "+timeout+" seconds).";
			}
		} catch (Exception e) { 
			rc = "ERR: Internal error - " +e.getMessage(); 
		} finally {
			// Per-request credentials, download file and headers are cleared here whether or not
			// the request succeeded.
			CloseProgressDialog();
			realm_user=null;
			realm_pw = null;
			priv_SaveRequestToFile = null;
			customHeaders = null;
		}
		return(rc);
	}

	/**
	 * Returns the cached body or a slice of it. The optional first element is a 1-based start
	 * offset. The optional second element is a length, which defaults to 64512 characters when
	 * only a start is given.
	 */
	public String jcGetResponseData(String parameters) {
		String rc = "OK";
		int start = 0;
		int rangeLen = 64512;
		boolean range = false;

		try {
			AcmeWebClient client = getWebClient(null);
			if (client == null)
				return (ERR_MISSING_RESPONSE);
			try {
				// getLocalFilePath throws FileNotFoundException when the body was kept in memory.
				// If it returns normally, the body was streamed to a file and no text is available
				// here.
				String fpath = client.getLocalFilePath();
				return "ERR: Content saved to local file: "+fpath+"; not available in internal cache.";
			} catch (FileNotFoundException fnfe) {
				// carry on
			}
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
			
			if (v.size()>0) {
				try {
					start = Integer.parseInt((String)v.elementAt(0));
				} catch (NumberFormatException nfe) {
					return("ERR: Invalid start offset ("+(String)v.elementAt(0)+")");
				}
				// Converts the 1-based offset to a 0-based index, so 0 and 1 both start at the
				// first character; negative input stays negative and is refused below.
				if(start>0) start --;
				if(start < 0)
					return("ERR: Invalid start offset ("+(String)v.elementAt(0)+"); must be a positive value");
				range=true;
			}
			if (v.size()>1) {
				try {
					rangeLen = Integer.parseInt((String)v.elementAt(1));
				} catch (NumberFormatException nfe) {
					return("ERR: Invalid data length parameter ("+(String)v.elementAt(1)+")");
				}
				if(rangeLen < 0)
					return("ERR: Invalid data length parameter ("+(String)v.elementAt(1)+"); must be a positive value");
				range = true;
			}
			long len = client.getContentLength();
			// An empty body gives an empty string, even when a range was requested.
			if(len==0) {
				rc = "";
			}else if(range==false) {
				debug(this, "returning URL content ("+len+" bytes)");
				rc = client.getContent();
			} else {
				// doing range of data
				debug(this, "return content range, bytes "+start+" - "+(start+rangeLen)); 
				// Worked example with a 20-character body: "5|10" gives start 4 and returns
				// indexes 4 to 13. "15|10" overruns, so the tail from index 14 is returned, and a
				// start beyond the length returns an empty string.
				String c = client.getContent();
				if(start > c.length()) 
					return("");
				if(start + rangeLen > c.length())
					return(c.substring(start));
				rc = c.substring(start, start+rangeLen);
			}
		} catch (Exception e) {
			return("ERR: "+e.getMessage());
		}
		
		return(rc);
	}

	/**
	 * Reports the length the client recorded for the last response, as a decimal string.
	 */
	public String jcGetResponseLength(String param) {
		String rc = "OK";
		
		AcmeWebClient client = getWebClient(null);
		if (client == null)
			return (ERR_MISSING_RESPONSE);
		long len = client.getContentLength();
		rc = String.valueOf(len);
		
		return(rc);
	}
	
	/**
	 * Returns the content type string the client holds for the last response.
	 */
	public String jcGetContentType(String param) {
		String rc = "OK";
		
		AcmeWebClient client = getWebClient(null);
		if (client == null)
			return (ERR_MISSING_RESPONSE);
		rc = client.getContentType();
		
		return(rc);
	}

	/**
	 * Returns the URL recorded by the last client as text; any exception becomes an ERR message.
	 */
	public String jcGetURL(String param) {
		String rc = "OK";
		try {
			AcmeWebClient client = getWebClient(null);
			if (client == null)
				return (ERR_MISSING_RESPONSE);
			rc = client.getURL().toString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	
	/**
	 * Joins all response headers as "name: value" rows, each ended by a carriage return, e.g.
	 * "Content-Type: text/html\r". Row order follows the Hashtable enumeration, not the order
	 * received. A null table yields an empty string.
	 */
	public String jcGetResponseHeaders(String param) {
		String rc = "";
		
		AcmeWebClient client = getWebClient(null);
		if (client == null)
			return (ERR_MISSING_RESPONSE);
		Hashtable tbl = client.getHeaders();
		if(tbl != null) {
			// consolidate headers into string.
			Enumeration keys = tbl.keys();
			String k;
			String row;
			StringBuffer sb = new StringBuffer();
		
			while(keys.hasMoreElements() ){
				k = (String)keys.nextElement();
				row = k + ": "+(String)tbl.get(k) + "\r";
				sb.append(row);
			}
			rc = sb.toString();
		}
		
		return(rc);
	}
	
	/**
	 * Looks up one header named by the first parameter; a header absent from the response yields
	 * an empty string rather than an error.
	 */
	public String jcGetResponseHeader(String parameters) {
		String rc = "";

		AcmeWebClient client = getWebClient(null);
		if (client == null)
			return (ERR_MISSING_RESPONSE);
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		
		if(v.size()>0) {
			rc = client.getHeader((String)v.elementAt(0));
			if(rc == null)
				rc = "";
		} else {
			rc = "ERR: Missing header name"; 
		}
		return(rc);
	}

	
	/**
	 * Parses its parameters but always answers with the fixed unsupported message.
	 */
	public String jcHTTPPost(String parameters) {
		
		parseParameters(parameters, LOCAL_DELIMITER, true);
		return("ERR: No longer supported. Use SubmitForm instead.");
	}

	/**
	 * Uses the MIME decoder, which skips line breaks and other characters outside the Base64
	 * alphabet, so wrapped input decodes. The bytes become text in the platform default charset,
	 * and bad padding comes back as an ERR message. No parameter yields an empty string.
	 */
	public String jcDecodeBASE64(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()<1) {
			rc = "";
		} else {
			try {
				rc = new String(Base64.getMimeDecoder().decode((String)(v.elementAt(0))));
			} catch (IllegalArgumentException ioe) {
				rc = "ERR: "+ioe.getMessage();
			}
			
		}
		return(rc);
	}
	
	/**
	 * Encodes the text's platform-default bytes with the MIME encoder, which breaks output into
	 * lines of at most 76 characters joined by CRLF; e.g. "hi" gives "aGk=".
	 */
	public String jcEncodeBASE64(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()<1) {
			rc = "";
		} else {
			String before = (String)(v.elementAt(0));
			rc = Base64.getMimeEncoder().encodeToString(before.getBytes());
		}
		return(rc);
	}
	
	/**
	 * Uses the one-argument URLEncoder.encode, which works in the platform default charset and
	 * turns spaces into '+'; e.g. "a b&c" gives "a+b%26c".
	 */
	public String jcEncodeURL(String parameters) {
		String rc = "OK";
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size()>0) {
			String key = (String)v.elementAt(0);
			rc = URLEncoder.encode(key);
		} else {
			rc = "";
		}
		return(rc);
	}
	
	/**
	 * Sends the query plus CRLF to a fixed whois host on port 43 and reads lines until the server
	 * closes the connection, ending each with the platform line separator. Socket errors return
	 * the exception's text without an ERR prefix.
	 */
	private String jcOpenSRSWhois(String parameters) {
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		String hostname = "whois.opensrs.net";
		String key = "";
		String rc = null;
		
		String CRLF = System.getProperty("line.separator");
		StringBuffer sb= new StringBuffer();
		
		if (v.size()<1) {
			return("ERR: missing whois search string");
		} 
		key = (String)v.elementAt(0); 
		try {
			Socket socket = new Socket( hostname, 43 );
			PrintWriter ps = new PrintWriter(new OutputStreamWriter( socket.getOutputStream()));
			BufferedReader textin = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			ps.print(key + "\r\n");
			ps.flush();
			String line = null;
			
			while ((line = textin.readLine()) !=null) {
					sb.append((line+CRLF));
			}
			try { socket.close(); } catch (Exception e) { }
		} catch (SocketException se) {
			return(se.toString());
		} catch (IOException ie) {
			return(ie.toString());
		} 
		rc = sb.toString();
		return(rc);
	}

	/**
	 * Callback from a WhoIS thread. Results with a thread ID go into WhoisResultsTable. Results
	 * without one fill WhoisResults, which the waiting path of jcWhois reads after join.
	 */
	public void whoisNotify(String results, String threadID) {
		if(threadID !=null) {
			WhoisResultsTable.put(threadID, results);
			debug(this, "Whois Results ["+threadID+"] "+System.getProperty("line.separator")+results);
		} else
			WhoisResults = results;
	}
		
	/**
	 * Completion callback from AcmeWebClient. On success it logs the cookies the request received
	 * and merges them into the shared jar; on error it merges nothing.
	 */
	public void webRequestComplete(AcmeWebClient client, boolean error){
		debug(this, "Received download complete notification "+(error ? "[With Errors]" : "[Without Errors]"));
		if(error) return;
		CookieJar received = client.getCookieJar();
		if(received!=null) {
			CookieMonitor.dumpCookies("[Cookies Received in Last Request]", received);
		}
		updateCookieJar(received, null);
	}
		
	/**
	 * Lookups are started and collected in separate calls while threads run, hence the
	 * synchronized access; an unknown ID yields null.
	 */
	private Thread lookupWhoisThread(String threadID) {

		Thread thread = null;
		try {
			synchronized(WhoisThreads) {
				if( WhoisThreads.containsKey(threadID)!=true)  {
					thread = null;
				} else {
					thread = (Thread)WhoisThreads.get(threadID);
				}
			}
		} catch (Exception e) {
			debug(this, "Exception thrown in lookupWhoisThread(). "+e.getMessage());
		};
		return(thread);
	}

	/**
	 * Stores the thread under the ID, replacing any earlier entry.
	 */
	private void addWhoisThread(String threadID, Object thread) {
			try {
				synchronized(WhoisThreads) {
					WhoisThreads.put(threadID, thread);
				}
			} catch (Exception e) {
				debug(this, "Exception thrown in AddWhoisThread(). "+e.getMessage());
			}
	}
	
	/**
	 * Forgets the thread for the ID; the thread itself is not stopped here.
	 */
	private void removeWhoisThread(String threadID) {
			try {
				synchronized(WhoisThreads) {
					if(WhoisThreads.containsKey(threadID)) {
						WhoisThreads.remove(threadID);
					}
				}
			} catch (Exception e) {
				debug(this, "Exception thrown in removeWhoisThread(). "+e.getMessage());						
			}
	}

	/**
	 * Removes the stored results for a thread ID; unknown IDs are ignored.
	 */
	private void removeWhoisThreadResults(String threadID) {
			try {
				if(WhoisResultsTable.containsKey(threadID)) 
					WhoisResultsTable.remove(threadID);
			} catch (Exception e) {
				debug(this, "Exception thrown in removeWhoisThreadResults(). "+e.getMessage());						
			}
	}
		
	/**
	 * Collects an asynchronous lookup by thread ID. The text comes from the registered thread
	 * object, and a thread still running is interrupted afterwards. The ID is then forgotten, so
	 * results can be fetched once. An unknown ID returns an empty string.
	 */
	public String jcWhoisGetResults(String parameters){
		
		Vector v = null;
		WhoIS w = null;
		String key = null;
		String rc = null;
		
		rc = "";

		try {
			v = parseParameters(parameters, LOCAL_DELIMITER, true);
			if (v.size()<1) {
				return("ERR: missing whois thread ID parameter.");
			} 
			key = (String)v.elementAt(0);
			debug(this, "Requested whois results for Thread:"+key);
			w = (WhoIS)lookupWhoisThread(key);
			if(w !=null) {
				debug(this, "Found thread "+key);
				rc = w.getWhoisResults();
				
			} else {
				debug(this, "Whois thread results NOT found! Thread ID: "+key);
			}
			if(w != null && w.isAlive()) 
				w.interrupt();
			removeWhoisThread(key);
			return(rc);
		} catch (Exception e) {
			return("ERR: "+e.getMessage());
		}
	}
	
	/**
	 * The value is in milliseconds, not seconds: "5000" gives a 5-second limit. Zero, negative or
	 * unparsable values are refused, and the stored timeout stays unchanged.
	 */
	public String jcSetWhoisTimeout(String parameters){
		
		try {
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
			String key = null;
			String rc = null;
			int ms = 10*1000; 
			
			if (v.size()<1) {
				return("ERR: timeout parameter missing.");
			} 
			key = (String)v.elementAt(0);
			try {
				ms = Integer.parseInt(key);
				if(ms <= 0) {
					return("ERR: whois timeout must be > 0");
				} else {
					WhoisTimeout = ms;
				}
			} catch (NumberFormatException e) {
				return("ERR: timeout value couldn't be parsed.");
			}
			rc = "OK: whois timeout changed to "+key;
			return(rc);
		} catch (Exception e) {
			return("ERR: "+e.getMessage());
		}
		
	}
	/**
	 * Runs a whois query from the query text, an optional server and an optional thread ID. With a
	 * thread ID the lookup runs in the background and jcWhoisGetResults collects it later. Without
	 * one, this call waits up to WhoisTimeout milliseconds for the result.
	 */
	public String jcWhois(String parameters) {
		
		Vector v = null;
		String key = null;
		String server = null;
		String rc = "";
		String threadID = null;
		int timeout = WhoisTimeout;
		int serverDefined = 0;
		
		// Cleared so that a result left over from an earlier lookup cannot be mistaken for this
		// one.
		WhoisResults = null;

		v = parseParameters(parameters, LOCAL_DELIMITER, true);

		if (v.size()<1) {
			return("ERR: missing whois search string");
		} 
		key = (String)v.elementAt(0); 
		
		if (v.size()>=2) {
			server = (String)v.elementAt(1); 
			// Records whether the caller named a server, so an explicitly empty server still
			// allows the address-based default below.
			serverDefined = (server.length() > 0) ? 1 : 0;
		}
		
		if(server==null || server.length()==0)
			server = "rs.internic.net";
	
		// The thread ID is read only when exactly three elements arrive; an empty one means the
		// caller waits for the result.
		if (v.size()==3) {
			threadID = (String)v.elementAt(2); 
			if(threadID.length()==0)
				threadID = null;
		}
		
		// A query that looks like an IPv4 address, with no server given, goes to a different
		// default server than a name query.
		if(isIPAddress(key) && serverDefined==0) {
			server = "whois.arin.net";
	    }
		
		WhoIS whois = new WhoIS(key, server, threadID);
		// register this as the callback class
		whois.setWhoisNotification(this);
		whois.setWhoisTimeout(timeout);
		if(threadID!=null) {
			// A lookup already registered under the same ID is told not to report results and is
			// dropped from the table so the new thread takes its place. The old thread is not
			// interrupted.
			WhoIS w = (WhoIS)lookupWhoisThread(threadID);
			if(w!=null) {
				w.setReturnResults(false);
				debug(this, "Killing whois thread with duplicate threadID: "+threadID);
				removeWhoisThread(threadID);
			}
			debug(this, "Starting whois thread: "+threadID);
			// Started before it is registered; jcWhoisGetResults later reads the result from this
			// thread object.
			whois.start();
			addWhoisThread(threadID, whois);
			return("OK");
		}
		try {
			whois.start();
			// Waits at most timeout milliseconds while whoisNotify sets WhoisResults. The error
			// message shows whole seconds, so 10000 ms reads as 10 and 1500 ms as 1.
			whois.join(timeout);
			if(WhoisResults == null) {
				whois.interrupt();
				return("ERR: Whois lookup timed out after "+(timeout/1000) +" seconds to "+server);
			}
			else 
				rc = WhoisResults;
		} catch (InterruptedException e) {
			// If the waiting thread is interrupted, whatever WhoisResults holds at that moment is
			// returned, possibly null.
			rc = WhoisResults;
		}
		
		return(rc);
	}
	
	/**
	 * Runs a query through the commons-net WhoisClient. It connects to the given server,
	 * defaulting to the one jcWhois uses, queries, and disconnects in the finally block even after
	 * an error. The server is read only when exactly two elements arrive, and errors come back as
	 * exception text without an ERR prefix.
	 */
	public String Whois(String parameters) {
		
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		String key = null;
		String server = null;
		String rc = "";
		
		if (v.size()<1) {
			return("ERR: missing whois search string");
		} 
		key = (String)v.elementAt(0); 
		
		if (v.size()==2) {
			server = (String)v.elementAt(1); 
		}
		
		if(server==null || server.length()==0)
			server = "rs.internic.net";
	
		WhoisClient whois = new WhoisClient();
		try {
			whois.connect(server);
			rc = whois.query(key);
		} catch (SocketException e) {
			return(e.toString());
		} catch (IOException ie) {
			return(ie.toString());
		} finally {
			try {
				if(whois.isConnected()) whois.disconnect();
			} catch (IOException ie) { }
		}
		// Line feeds in the reply are turned into carriage returns before returning.
		rc = fixLineEnds(rc);
		return(rc);
	}

	// FTP Functions
	
	protected final String DEFAULT_FTP_CLIENT_ID = "<default>";  
	/**
	 * Returned by the FTP calls that need a session when none exists.
	 */
	protected final String NO_CLIENT_ERR = "ERR: Invalid state. No connection to an FTP server. Please use FTPConnect first.";
	
	/**
	 * FTP sessions keyed by client ID; every call here uses DEFAULT_FTP_CLIENT_ID, so there is one
	 * session per instance.
	 */
	protected Hashtable FTPClients = new Hashtable();
	/**
	 * Listing cached by the last jcFTPListFiles or jcFTPListFilesLongFormat call;
	 * jcFTPListingGetFileInfo indexes into it.
	 */
	protected FTPFile[] LastDirListing = null;
	
	/**
	 * Creates a client and stores it under the ID, replacing any previous entry without
	 * disconnecting it. On an exception it prints the stack trace and returns null.
	 */
	private AcmeFTPClient newFtpClient(String clientID) {
		
		try {
			AcmeFTPClient client = new AcmeFTPClient();
			if(client!=null) {
				FTPClients.put(clientID, client);
			}
			return(client);
		} catch (Exception e) {
			e.printStackTrace();
			return(null);
		}
	}

	private void removeFtpClient(String clientID) {
		FTPClients.remove(clientID);
	}
	
	/**
	 * With mustExist true a missing client is created and stored; with false null comes back,
	 * which callers turn into NO_CLIENT_ERR.
	 */
	private AcmeFTPClient getFtpClient(String clientID, boolean mustExist) {
		AcmeFTPClient c = (AcmeFTPClient)FTPClients.get(clientID);
		debug(this, "Retrieving client: "+c);
		if(c==null && mustExist==true) {
			c = newFtpClient(clientID);
		}
		return(c);
	}
	
	/**
	 * Opens the shared session from server, user and password, in that order. An existing
	 * connection on the same client is closed first. A failed connect skips login, and any failure
	 * returns the server's last reply.
	 */
	public String jcFTPConnect(String parameters){

		try {
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		
			if (v.size() < 3) {
				return("ERR: Invalid parameters. Please send server|username|passwd");
			}
			debug(this, "Connecting to FTP server");
			AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, true);
			if(client == null)
				System.out.println("Unable to create FTP client!");
			boolean connected = false;
			debug(this, "New client created");
			OpenProgressDialog((short)0, "Preparing connection...", DIALOG_COPYRIGHT_TEXT);
			if(client.isConnected()) {
				SetProgressDialogText("Disconnecting previous connection...", null);
				debug(this, "Disconnecting previous connection.");
				try {
					client.disconnect(); 
				} catch (IOException ie) 		{
					debug(this, ie.getMessage());
				}
			}
			String server = (String)v.elementAt(0);
			String username = (String)v.elementAt(1);
			String password = (String)v.elementAt(2);
			SetProgressDialogText("Connecting to server "+server+ " as "+username, null);
			debug(this, "Connecting to server "+server+ " as "+username);
			// Login is attempted only after the connection succeeds.
			connected = client.connect(server);
			if (connected) {
				SetProgressDialogText("Sending username and password...", null);
				connected = client.login(username, password);
			}
			if(connected) {
				debug(this, "Connected to "+server);
			} else {
				debug(this, "Failed to connect to "+server);
			}
			return(connected ? "OK" : "ERR: "+client.getReplyString());
			
		} catch (Exception e) {
			return("ERR: "+e.getMessage());
		} finally {
			CloseProgressDialog();
		}
	}

	/**
	 * Like jcFTPConnect, but a fourth element gives a timeout in seconds. After closing any old
	 * connection it stores a brand-new client, so settings made on the previous client do not
	 * carry over. A null server reply is reported as an unreachable host.
	 */
	public String jcFTPConnectWithTimeout(String parameters){
		
		try {
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		
			if (v.size() < 4) {
				return("ERR: Invalid parameters. Please send server|username|passwd|timeout-secs");
			}
			debug(this, "Connecting to FTP server");
			AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, true);
			if(client == null)
				System.out.println("Unable to create FTP client!");
			boolean connected = false;
			debug(this, "New client created");
			if(client.isConnected()) {
				debug(this, "Disconnecting previous connection.");
				try {
					client.disconnect(); 
				} catch (IOException e) 		{
					debug(this, e.getMessage());
				}
			}
			client = newFtpClient(DEFAULT_FTP_CLIENT_ID);
			String server = (String)v.elementAt(0);
			String username = (String)v.elementAt(1);
			String password = (String)v.elementAt(2);
			int secs=20;
			try {
				secs=Integer.parseInt((String)v.elementAt(3));
			} catch (NumberFormatException nfe) {
				return("ERR: invalid timeout value specified: "+(String)v.elementAt(3));
			}
			// The seconds value is handed over unchanged; a non-numeric one has already returned
			// an error before any connection attempt.
			client.setConnectTimeout(secs);
			debug(this, "Using connection timeout of "+(String)v.elementAt(3));
			debug(this, "Connecting to server "+server+ " as "+username);
			// Connection and login happen in one call here.
			connected = client.connect(server, username, password);
			if(connected) {
				debug(this, "Connected to "+server);
			} else {
				debug(this, "Failed to connect to "+server);
			}
			String rc = client.getReplyString();
			if(rc==null)
				rc = "Host apparently unreachable.";
			return(connected ? "OK" : "ERR: "+rc);
		} catch (Exception e) {
			return("ERR: "+e.getMessage());
		}
	}
	
	/**
	 * Removes the client in the finally block even when disconnect throws, so later FTP calls
	 * report no connection until a connect call runs again.
	 */
	public String jcFTPDisconnect(String parameters) {
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if(client==null) {
			return(NO_CLIENT_ERR);
		}

		String rc = null;
		try {
			client.disconnect();
			rc = "OK";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			debug(this, "Removing disconnected ftp client");
			removeFtpClient(DEFAULT_FTP_CLIENT_ID);
		}
		return(rc);
	}

	/**
	 * Returns the system name the server reports; a prior connect is required.
	 */
	public String jcFTPGetSystemName(String parameters) {
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}

		String rc = null;
		try {
			rc = client.getSystemName();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Takes exactly one path and answers YES or NO.
	 */
	public String jcFTPFileExists(String parameters) {
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() != 1) {
			return("ERR: Invalid parameters. Specify the file name or file path.");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}

		String rc = null;
		try {
			if(client.remoteFileExists((String)v.elementAt(0))) {
				rc = "YES";
			} else {
				rc = "NO";
			}
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	/**
	 * Uploads a local file under an optional remote name; without a second element the remote name
	 * passed on is null.
	 */
	public String jcFTPStoreFile(String parameters){
		
		String rc = null;
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() < 1) {
			return("ERR: Invalid parameters. Must specify local file path | [remote file name].");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		
		try {
			String remote = null;
			if(v.size()>1) {
				remote = (String)v.elementAt(1);
				debug (this, "Storing file "+(String)v.elementAt(0)+" as "+remote);
			} else {
				debug (this, "Storing file "+(String)v.elementAt(0)+" to same name on server");
			}
			// Local paths go through localToCanonicalFilePath before the client sees them.
			String local = localToCanonicalFilePath((String)v.elementAt(0));
			OpenProgressDialog((short)0, "Storing file as "+remote, DIALOG_COPYRIGHT_TEXT);
			
			boolean success = client.storeFile(local, remote);
			if(success) 
				debug (this, "File stored successfully");
			else 
				debug (this, "File upload failed. Server said: "+System.getProperty("line.separator")+client.getReplyString());
			rc = success ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			e.printStackTrace();
			rc = "ERR: "+e.getMessage();
		} finally { 
			CloseProgressDialog();
		}
		return(rc);
	}

		
	/**
	 * Uploads text as a remote file: the first element is the remote path and the rest is the
	 * data.
	 */
	public String jcFTPStoreData(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() < 2) {
			return("ERR: Invalid parameters. Requires remote filepath followed by the file data.");
		}

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			String data=null;
			
			// Data containing '|' arrives split, so elements from the second onward are rejoined
			// with '|'; e.g. "notes.txt|a|b" stores "a|b". With exactly two elements the second is
			// used as is.
			if(v.size()>2) {
				for(int i=1; i<v.size();i++) {
					data=(data == null ? (String)v.elementAt(i) : data+"|"+ (String)v.elementAt(i));
				}
			}
			
			OpenProgressDialog((short)0, "Storing data as "+(String)v.elementAt(0), DIALOG_COPYRIGHT_TEXT);
			debug(this, "Uploading data buffer to FTP server.");

			boolean success = client.storeString((data==null ? (String)v.elementAt(1) : data), (String)v.elementAt(0));
			debug (this, "Data upload "+(success ? "SUCCEEDED" : "FAILED!"));
			rc = success ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}
	
	/**
	 * Downloads a remote file to a local path. The replace flag counts only when exactly three
	 * elements arrive; otherwise it is false.
	 */
	public String jcFTPRetrieveFile(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() < 2) {
			return("ERR: Invalid parameters. Requires: remote path | localPath | replace_flag");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			String remote = (String)v.elementAt(0);
			String local = localToCanonicalFilePath((String)v.elementAt(1));
			OpenProgressDialog((short)0, "Retrieving remote file "+remote, DIALOG_COPYRIGHT_TEXT);
			boolean replace = false;
			if(v.size()==3) {
				replace = new Boolean((String)v.elementAt(2)).booleanValue();
				
			} else {
				debug(this, "Replace flag not specified for FTPRetrieveFile. Defaulting to FALSE");
			}
			debug(this, "Retrieving remote file "+remote+" to local file "+local+" replacing = "+replace);
			boolean success = client.retrieveFile(remote, local, replace);
			debug (this, "File download "+(success ? "SUCCEEDED" : "FAILED!"));
			rc = success ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}

	/**
	 * Reads a remote file into a string. The session is switched to ASCII mode first and left in
	 * it, so a later binary transfer needs jcFTPBinary.
	 */
	public String jcFTPRetrieveFileData(String parameters) {
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() != 1) {
			return("ERR: Invalid parameters. Requires: remote path");
		}
		String rc = null;
		
		try {
			AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
			if (client == null) {
				return(NO_CLIENT_ERR);
			}
			
			OpenProgressDialog((short)0, "Retrieving remote file "+(String)v.elementAt(0), DIALOG_COPYRIGHT_TEXT);
			
			if(client.ascii())
				rc = client.retrieveFileToString((String)v.elementAt(0));			
			else
				rc = "ERR: Unable to enter ascii transfer mode: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}

	public String jcFTPRemoveFile(String parameters) {
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() ==0) {
			return("ERR: Invalid parameters. Requires remote file path or name");
		}

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			String filename = (String)v.elementAt(0);
			String fullpath = filename;
			// A relative name is prefixed with the working directory only for the dialog and log
			// text; deleteFile receives the name as given.
			if(!filename.startsWith("/"))
				fullpath = client.printWorkingDirectory()+"/"+filename;
			OpenProgressDialog((short)0, "Deleting remote file "+fullpath, DIALOG_COPYRIGHT_TEXT);
			
			debug(this, "Deleting remote file "+fullpath);
			rc = client.deleteFile(filename) ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}

	/**
	 * Removes a remote directory; the optional second element, parsed as a boolean, asks the
	 * client for removal of the whole tree.
	 */
	public String jcFTPRemoveDirectory(String parameters) {
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() < 1) {
			return("ERR: Invalid parameters. Please specify remote path to directory");
		}

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			String path = (String) v.elementAt(0);
			boolean recursive = false;
			if (v.size() > 1) {
				recursive = new Boolean((String)v.elementAt(1)).booleanValue();
			} 
			if(recursive) {
				debug(this, "Recursively removing directory tree rooted at " + path);
			} else {
				debug(this, "Removing directory located at "+path);
			}
			OpenProgressDialog((short)0, "Deleting remote directory "+path, DIALOG_COPYRIGHT_TEXT);
			
			boolean success = client.rmdir(path, recursive);
			debug (this, "Directory removal "+(success ? "SUCCEEDED" : "FAILED!"));
			rc = success ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}

	/**
	 * Moves the session to the parent of the working directory.
	 */
	public String jcFTPChangeToParentDirectory(String parameters) {
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = client.changeToParentDirectory() ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	/**
	 * Requires exactly one element, the target directory.
	 */
	public String jcFTPChangeDirectory(String parameters){

		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() !=  1) {
			return("ERR: Invalid parameters." +
				" new directory name or path required.");
		}

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			OpenProgressDialog((short)0, "Changing directories...", DIALOG_COPYRIGHT_TEXT);
			String remotedir = (String) v.elementAt(0);
			debug(this, "changing to directory at "+remotedir);
			rc = client.changeWorkingDirectory(remotedir) ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}
	
	/**
	 * Creates a directory from exactly one path element. The absolute path built below appears
	 * only in the log; makeDirectory receives the element as given.
	 */
	public String jcFTPMakeDirectory(String parameters) {
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);	
		if (v.size() !=  1) {
			return("ERR: Invalid parameters.");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			String path = (String) v.elementAt(0);
			if(!path.startsWith("/"))
				path = client.printWorkingDirectory()+"/"+path;
			debug(this, "Creating new directory at "+path);
			
			boolean success = client.makeDirectory((String) v.elementAt(0));
			debug (this, "Directory creation "+(success ? "SUCCEEDED" : "FAILED!"));
			rc = success ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Switches the session to binary transfer type; on refusal the reply string explains why.
	 */
	public String jcFTPBinary(String parameters) {
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			debug(this, "Setting BINARY transfer mode");
			rc = client.binary() ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	public String jcFTPAscii(String parameters){

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			debug(this, "Setting ASCII transfer mode");
			rc = client.ascii() ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * No server reply is checked, so this answers OK unless an exception occurs.
	 */
	public String jcFTPUseActiveTransferMode(String parameters) {
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			debug(this, "Switching to Active transfer mode");
			client.enterActiveMode();
			rc = "OK";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	/**
	 * As with active mode, this answers OK unless an exception occurs.
	 */
	public String jcFTPUsePassiveTransferMode(String parameters){
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try { 
			debug(this, "Switching to Passive transfer mode");
			client.enterPassiveMode();
			rc = "OK";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Reports the mode string the client keeps.
	 */
	public String jcFTPGetTransferMode(String parameters){
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = client.getConnectionMode();
			debug(this, "Current Transfer mode = "+rc);
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	/**
	 * Answers YES or NO from the client's own connection state; a missing client gives
	 * NO_CLIENT_ERR rather than NO.
	 */
	public String jcFTPIsConnected(String parameters){
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = client.isConnected() ? "YES" : "NO";
			debug(this, "Checking FTP Server connection: "+rc);
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	public String jcFTPPrintWorkingDirectory(String parameters){
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = client.printWorkingDirectory();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Returns the last server reply verbatim, which carries the detail behind an earlier ERR
	 * result.
	 */
	public String jcFTPGetLastServerMessage(String parameters){

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * YES when the client counts the last reply as positive.
	 */
	public String jcFTPLastReplyWasPositive(String parameters){
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = client.isPositiveReply() ? "YES" : "NO";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Returns the numeric code of the last reply as a decimal string.
	 */
	public String jcFTPGetLastReplyCode(String parameters){
		
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			rc = String.valueOf(client.getReplyCode());
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Sends a no-op command and answers OK when the client reports success.
	 */
	public String jcFTPSendNoOp(String parameters){
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			debug(this, "Sending NOOP to server");
			rc = client.sendNoOp() ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	public String jcFTPKeepConnectionOpen(String parameters){
		
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = "ERR: UNIMPLEMENTED";
		return(rc);
	}

	/**
	 * Requires exactly two elements, the old and the new name.
	 */
	public String jcFTPRenameFile(String parameters){
		String rc = null;
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if (v.size() !=  2) {
			return("ERR: Invalid parameters. Requires: old name | new name");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		try {
			String original = (String)v.elementAt(0);
			String targetName = (String)v.elementAt(1);
			debug(this, "Renaming "+original+" to "+targetName);
			rc = client.rename(original, targetName) ? "OK" : "ERR: "+client.getReplyString();
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}


	/**
	 * Lists the given directory, or passes null when none is given, and caches the entries for
	 * jcFTPListingGetFileInfo. It returns "OK: n" and then one name per line, each ended by a
	 * carriage return, e.g. "OK: 2\ra.txt\rb.txt\r". A null listing gives "OK: 0".
	 */
	public String jcFTPListFiles(String parameters) {
		String rc = null;
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		try {
			String directory = null;

			if (v.size() > 0) {
				directory = (String)v.elementAt(0);
			} 
			OpenProgressDialog((short)0, "Getting file list...", DIALOG_COPYRIGHT_TEXT);
			LastDirListing = client.ls(directory);
			if (LastDirListing == null) {
				rc = "OK: 0";
			} else {
				rc = "OK: "+LastDirListing.length+"\r"+
				concatFTPFileListing(LastDirListing, false);
			}
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}

	/**
	 * Same as jcFTPListFiles, but each line is the entry's full toString text instead of its name.
	 */
	public String jcFTPListFilesLongFormat(String parameters){
		String rc = null;
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);

		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		try {
			String directory = null;

			if (v.size() > 0) {
				directory = (String)v.elementAt(0);
			} 
			OpenProgressDialog((short)0, "Getting file list...", DIALOG_COPYRIGHT_TEXT);
			LastDirListing = client.ls(directory);
			if (LastDirListing == null) {
				rc = "OK: 0";
			} else {
				rc = "OK: "+LastDirListing.length+"\r"+
				concatFTPFileListing(LastDirListing, true);
			}
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		} finally {
			CloseProgressDialog();
		}
		return(rc);
	}

	/**
	 * Fetches one path's FTPFile entry; a null entry becomes an ERR, otherwise the answer is YES
	 * or NO by its directory flag.
	 */
	public String jcFTPIsDirectory(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if(v.size()!=1) {
			return("ERR: Missing filename or path");
		}
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			FTPFile f = client.getFileInfo((String)v.elementAt(0));
			if(f==null)
				rc = "ERR: file/directory not found or not readable.";
			else
				rc = f.isDirectory() ? "YES" : "NO";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	/**
	 * Returns the size recorded in the entry as a decimal string.
	 */
	public String jcFTPFileSize(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if(v.size() !=1) {
			return("ERR: Missing filename or path");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			FTPFile f = client.getFileInfo((String)v.elementAt(0));
			if(f==null)
				rc = "ERR: file/directory not found or not readable.";
			else
				rc = String.valueOf(f.getSize());
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	public String jcFTPIsSymbolicLink(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if(v.size() !=1) {
			return("ERR: Missing filename or path");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			FTPFile f = client.getFileInfo((String)v.elementAt(0));
			if(f==null)
				rc = "ERR: file/directory not found or not readable.";
			else
				rc = f.isSymbolicLink() ? "YES" : "NO";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Returns the owner name recorded in the listing entry.
	 */
	public String jcFTPGetFileOwner(String parameters){
		
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if(v.size() !=1) {
			return("ERR: Missing filename or path");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			FTPFile f = client.getFileInfo((String)v.elementAt(0));
			if(f==null)
				rc = "ERR: file/directory not found or not readable.";
			else
				rc = f.getUser(); 
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Returns the group name recorded in the listing entry.
	 */
	public String jcFTPGetFileGroup(String parameters){
		
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if(v.size() !=1) {
			return("ERR: Missing filename or path");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			FTPFile f = client.getFileInfo((String)v.elementAt(0));
			if(f==null)
				rc = "ERR: file/directory not found or not readable.";
			else
				rc = f.getGroup(); 
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	private String jcFTPSetPermission(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		if(v.size() !=1) {
			return("ERR: Missing filename or path");
		}
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		try {
			FTPFile f = client.getFileInfo((String)v.elementAt(0));
			if(f==null)
				rc = "ERR: file/directory not found or not readable.";
			else
				rc = f.isSymbolicLink() ? "YES" : "NO";
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}
	
	/**
	 * Returns the full text of one cached listing entry, chosen by a 1-based index in the first
	 * element, so 1 gives the first entry. An index of 0 or below, or a missing element, raises an
	 * exception that comes back as ERR with its message.
	 */
	public String jcFTPListingGetFileInfo(String parameters){
		Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
		
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return(NO_CLIENT_ERR);
		}
		String rc = null;
		
		try {
			// The cache must hold entries from an earlier listing call before any index is read.
			if(LastDirListing == null || LastDirListing.length == 0 ) {
				return("ERR: No cached directory or file listing.");
			}
			int idx = Integer.parseInt((String)v.elementAt(0));
			// the index passed in is 1-based
			idx--;
			if(idx >= (LastDirListing.length) ) {
				rc = "ERR: Index out of range";
			} else {
				rc = LastDirListing[idx].toString();
			}
		} catch (Exception e) {
			rc = "ERR: "+e.getMessage();
		}
		return(rc);
	}

	/**
	 * Rewrites a local path into slash-separated form according to getPlatformType. Type 3 swaps
	 * backslashes for slashes, e.g. "C:\dir\f.txt" becomes "C:/dir/f.txt". Any other type returns
	 * the path unchanged, as does an empty path.
	 */
	private String localToCanonicalFilePath(String filepath){
		// converts a platform-specific local path into a slash-separated path
		int thisplatformtype = getPlatformType();

		if(filepath.length() ==0 ) 
			return(filepath);
		
		String allslashes = null;

		switch(thisplatformtype) {
			case 3 :
				// replace back slashes with forward slashes
				allslashes = filepath.replace('\\', '/');
				break;
			// Types 1 and 2 treat ':' as the separator. A path without a leading colon gains a
			// leading slash, e.g. "Disk:Folder:f" becomes "/Disk/Folder/f". A leading colon is
			// dropped instead, so ":Folder:f" becomes "Folder/f".
			case 1 :
			case 2 :
				// colon-separated paths
				if(filepath.charAt(0) != ':') {
					allslashes = "/"+filepath;
					allslashes = allslashes.replace(':', '/');
				} else {
					allslashes = filepath.substring(1);
					allslashes = allslashes.replace(':', '/');
				}
				break;
			default : 
				// unsupported platform for this operation
				return(filepath);
		}
		return(allslashes);
	}
	
	/**
	 * Each entry ends with a carriage return, giving the row format that the listing calls return.
	 */
	private String concatFTPFileListing(FTPFile[] entries, boolean wantlongformat) {
		
		StringBuffer sb = new StringBuffer();
		String rc = null;
		
		if(wantlongformat) {
			for(int i=0; i<entries.length; i++) {
				sb.append(entries[i].toString()+"\r");
			}
		} else {
			for(int i=0; i<entries.length; i++) {
				sb.append(entries[i].getName()+"\r");
			}
		}
		rc = sb.toString();
		return(rc);
	}
	
	/**
	 * LookupAddress
	 * Resolves a host name to its IP address, or an IP address to its host name.
	 * @return String, either 'hostname' or IP address depending on param 
	 */
	public String jcLookupAddress(String parameters){
		
		String addressOrHost = null;
		try {
			Vector v = parseParameters(parameters, LOCAL_DELIMITER, true);
			// An empty parameter list makes elementAt throw, which reaches the catch and returns
			// an ERR message.
			addressOrHost = (String) v.elementAt(0);
			if (addressOrHost == null)
				return ("ERR: Missing hostname or IP address parameter");
			InetAddress inet = InetAddress.getByName(addressOrHost);
			// The isIPAddress test chooses the direction: an address gets a reverse lookup to a
			// host name, and anything else a forward lookup returning the address text.
			return (isIPAddress(addressOrHost) ? inet.getHostName() : inet.getHostAddress());
		} catch (Exception e) {
			return ("ERR: " + e.getMessage());
		}
	}
	
	/**
	 * GetLocalHost
	 * @return String, the IP address of the local host
	 */
	public String jcGetLocalHost(String parameters) {
	
		try {
			// Returns the address the local host name resolves to, not the name.
			return (InetAddress.getLocalHost().getHostAddress());
		} catch(Exception e) {
			return("ERR: " + e.getMessage());
		}
	}
	
	
	private boolean isIPAddress(String test) {
		char[] test2 = test.toCharArray();
		boolean rc = false;
		int dotcount = 0;
		try{
			for (int i=0; i<test2.length; i++) {
			    if (test2[i] == '.') {
					dotcount+=1;
					continue;
			    }
			    // Used only as a digit test: a non-digit throws NumberFormatException, which ends
			    // the scan with false.
			    Integer.parseInt(String.valueOf(test2[i]));
			    continue;
			}
			debug(this, "Examining "+test +"; dot count = "+dotcount);
			rc = (dotcount == 3 ? true : false);
			return(rc);
		} catch(NumberFormatException nfe) {
			return (false);
		}
	}

	
	/**
	 * Replaces every line feed with a carriage return, e.g. "a\r\nb" becomes "a\r\rb"; the text
	 * passes through the platform default charset both ways.
	 */
	private String fixLineEnds(String input) {
		String rc = null;
		byte[] data = input.getBytes();
		for(int i=0; i<data.length; i++) {
			if(data[i] == '\n')
				data[i] = '\r';
		}
		rc = new String(data);
		return(rc);
	}
	
	/**
	 * Only NEWBUFFER creates anything: it makes a named buffer in fBuffers and appends the second
	 * argument as initial text when one is given. An empty string is returned for every function
	 * name.
	 */
	private String jcBuffersDispatch(String function, Vector args) {
		String bufname = null;
		
		if ( function.equalsIgnoreCase(NEWBUFFER) )	{
			if(args.size() < 1) {
				return("ERR: Missing buffer name in "+NEWBUFFER+" call.");
			} else {
				bufname = (String)args.elementAt(0);
				FMBuffer buf = fBuffers.newBuffer("", bufname);
				if (args.size() > 1) {
					buf.appendBuffer((String)args.elementAt(1));
				}
			}
		}
			
		if ( function.equalsIgnoreCase(APPENDBUFFER) ) {
			
		}

		if ( function.equalsIgnoreCase(GETBUFFER) ) {
			
		}
		
		if ( function.equalsIgnoreCase(LISTBUFFERS) ) {
			
		}
		return("");
	}
	
	/**
	 * Both version calls read pluginVersion, so they always agree.
	 */
	public String jcLongVersion(String param) {
		return("NetTools v" + pluginVersion);
	}

	public String jcShortVersion(String param) {
		return(pluginVersion);
	}

	public String getPluginURL(){
		return(pluginURL);
	}

	/** notification of iminent unload 
	 * cleanly detach any network sockets here!
	 */
	public void unload(){
		// Unload reuses the shutdown path, so the FTP session is closed either way.
		doShutdown();
		return;
	}

	/**  notification of pending shutdown
	 * 
	 */
	public void doShutdown(){

		// Closes the shared FTP session if one exists and ignores errors; web requests and whois
		// threads are left alone.
		AcmeFTPClient client = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (client == null) {
			return;
		}
		try {
			client.disconnect();
		} catch (Exception e) { }
	}
	
	public String toString(){
		return("NetTools v" + pluginVersion);
	}
	
	/**
	 * Reads the first three characters of java.vm.version as a number and rounds it to one
	 * decimal, e.g. "1.4.2" gives 1.4. Shorter or non-numeric strings throw, and the static block
	 * below swallows that.
	 */
	public static double getVmVersion() {
		String vmVersion = System.getProperty("java.vm.version");
		Float f = new Float(vmVersion.substring(0,3));
		double d = Math.round(f.floatValue()*10.0);
		d=d/10;
		return(d);
	}

	/**
	 * Holds the SSL enabler class loaded by name in the static block. It stays null if the version
	 * check fails, the class is absent, or any exception occurs.
	 */
	static Class SSLEnablerClass = null;
	static {
		try {
			if(getVmVersion() >= 1.2)
				SSLEnablerClass = Class.forName("com.synonex.net.NetToolsSSLEnabler");
		} catch(java.lang.ClassNotFoundException cnf) {
			
		} catch(Exception e) {
			
		}
	}
	
}
