/*
 * Performs a single HTTP or HTTPS request on its own thread and keeps the response status, headers
 * and body for later reading. A caller sets the URL, credentials, optional form, extra request
 * headers, a cookie jar to send from and an optional destination file, then starts the thread. run
 * opens the connection and adds headers and cookies. When a form is set and the method isn't GET,
 * it writes the form as the request body. It then reads the body into a byte array or streams it
 * to the file, and finally collects the response headers. Failures are stored in lastException
 * rather than thrown, and completion is reported through a synchronized flag and an optional
 * notifier. A console loop in mainLoop drives the client interactively.
 */
package com.synonex.net;

import com.meterware.httpunit.cookies.CookieJar;
import com.meterware.httpunit.cookies.CookieMonitor;
import com.meterware.httpunit.cookies.CookieSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcmeWebClient extends Thread implements CookieSource {


/**
 * run only tests for METHOD_GET: any other value sends the form as a POST body when a form is set,
 * and without a form the request goes out like a GET.
 */
public final static int METHOD_GET  =  0;
public final static int METHOD_POST =  1;
public final static int METHOD_HEAD =  3;

/**
 * Static, so setTraceExecution on any instance switches tracing for every instance at once.
 */
public static boolean traceExecution = false;

/**
 * Set by checkResponse to the HTTP status, and stays 0 for non-HTTP connections. setRealmInfo
 * forces it to 401 when the body can't be read and the server asked for authentication.
 */
public int responseCode = 0;

/**
 * Filled by setRealmInfo from the first two whitespace-separated tokens of WWW-Authenticate;
 * 'Basic realm="files"' gives scheme Basic and realm 'realm="files"'.
 */
protected String authenticationScheme = "NONE";
protected String realmName = "";

/**
 * headers keeps one value per name, so a repeated name keeps the last value seen. headersA keeps
 * every header in arrival order, including repeats such as several Set-Cookie lines, which
 * getHeaderFields relies on.
 */
protected Hashtable headers = new Hashtable();
protected Vector headersA = new Vector();

protected URL fURL = null;
protected String fUsername = null;
protected String fPassword = null;
/**
 * Filled only by readContent; run never calls it.
 */
protected StringBuffer urlContent = null;
protected URLConnection connection = null;
protected String lastError = null;
protected String fContentType = null;
/**
 * Body bytes from readContentData; stays null when the body is streamed to fDestinationFile
 * instead.
 */
protected byte data[];
protected Exception lastException = null;
protected File fDestinationFile = null;

/**
 * Read and written only through the synchronized pair downloadComplete/setDownloadComplete, so
 * another thread polling it sees the update.
 */
protected boolean downloadComplete = false;
/**
 * Created on the first setRequestHeader call; null means no extra headers.
 */
protected Hashtable fRequestHeaders = null;

protected int fMethod = METHOD_GET;

protected WebForm 				fForm = null;
protected WebRequestNotification notifier = null;
/**
 * cookies is built from this response's headers by grabHeaders, while globalCookies is the
 * caller's jar used only to send Cookie headers.
 */
protected CookieJar 			cookies   = null;
protected CookieJar  			globalCookies = null;

/**
 * Leaves every field unset; setURL must be called before start or run only records lastError.
 */
public AcmeWebClient() {
}

/**
 * Throws if aURL can't be parsed, before the credentials are stored.
 */
public AcmeWebClient(String aURL, String aUsername, String aPassword) throws MalformedURLException {
	setURL(aURL);
	setUsername(aUsername);
	setPassword(aPassword);
}

public void run() {
    // Snapshot of the target and credentials, read once so later setter calls don't change a
    // request already under way.
    URL theURL = fURL;
    String user = fUsername;
	String pass = fPassword;

	// A missing URL is reported only through lastError.
	if( theURL == null )
    {
		trace( "Missing URL!" );
		lastError = "No URL set yet!";
        return;
    }

	try {
		URLConnection urlConnection = theURL.openConnection();
		// For https, installs the socket factory held by NetToolsSSLEnabler and a hostname check
		// based on the peer certificate's CN.
		if (theURL.getProtocol().equalsIgnoreCase( "https" )) {
			((HttpsURLConnection)urlConnection).setSSLSocketFactory( NetToolsSSLEnabler.sslSF );
			((HttpsURLConnection)urlConnection).setHostnameVerifier(
				new HostnameVerifier() {
					public boolean verify(String urlHost, SSLSession session) {
						// the certificate's host is the CN of the peer's certificate
						String certHost = "";
						try {
							StringTokenizer dn = new StringTokenizer(
								((X509Certificate)session.getPeerCertificates()[0]).getSubjectX500Principal().getName(), "," );
							// Stops at the first CN component even if the subject carries more.
							while( dn.hasMoreTokens() && certHost.length() == 0 ) {
								String rdn = dn.nextToken();
								if( rdn.startsWith( "CN=" ) ) certHost = rdn.substring( 3 );
							}
						} catch (Exception e) {
							trace("No peer certificate: "+e.getMessage());
						}
						trace("Verify: urlHost="+urlHost+" is same as certHost="+certHost);
						if (urlHost.equalsIgnoreCase(certHost)) {
							return true;
						}
						else {

							return verifyHostname(urlHost, certHost);
						}
					}
				}
			);
		}
		// Kept so getContentType can query the connection after run ends.
		connection = urlConnection;

		// Request properties must be set before the connection is used; checkResponse's
		// getResponseCode connects, after which they can no longer be changed.
		addRequestHeaders( urlConnection );

		urlConnection.setDoInput( true );
		urlConnection.setAllowUserInteraction( false );
		// Basic authorization is added only when both username and password are non-null.
		if (user != null && pass != null) setBasicAuthorizationHeader( urlConnection, user, pass );

		// A body is sent only when a form is present and the method isn't GET.
		if (fMethod != AcmeWebClient.METHOD_GET && fForm != null) {
			trace("Sending POST request");
			urlConnection.setDoOutput(true);

			String userContentType = null;
			// Exact-key lookup, so a header stored as "content-type" isn't seen here and the
			// form's default type is set as well.
			if( fRequestHeaders != null ) {
				userContentType = (String)fRequestHeaders.get("Content-Type");
			}

			if( userContentType == null ) {
				String type = fForm.getContentTypeHeader();
				urlConnection.setRequestProperty("Content-Type", type);
				trace("Using default Content-type: "+type);
			}
			else {
				urlConnection.setRequestProperty("Content-Type", userContentType);
				trace("Using user-specified Content-Type: "+userContentType);
			}

			// The length is taken from the form before writing, so it must match the bytes
			// writeEncodedForm produces.
			urlConnection.setRequestProperty("Content-Length", String.valueOf(fForm.getEncodedFormLength()));
			// A write failure is recorded but not rethrown, so the response is still checked and
			// read.
			try {
				OutputStream out = urlConnection.getOutputStream();
				fForm.writeEncodedForm(out);
			}
			catch (IOException err) {
				trace("IOException while writing POST form data: "+err.getMessage());
				lastException = err;
			}
			// Status errors propagate out of the try to the outer catches and skip reading the
			// body.
			checkResponse( urlConnection );

			try {
				readContentData( urlConnection );
			}
			catch( IOException err ) {
				trace( "Read Content Exception: "+err.getMessage() );
				lastException = err;
				// When reading fails and the server sent WWW-Authenticate, the scheme and realm
				// are recorded and responseCode becomes 401.
				if (realmProtected( urlConnection )) {
					setRealmInfo( urlConnection );
				}
			}
		} else {
			trace("Sending GET request");
			checkResponse( urlConnection );
			try {
                readContentData( urlConnection );
            }
            catch( IOException err ) {
                trace( "Read Content Exception: "+err.getMessage() );
				lastException = err;
				if (realmProtected( urlConnection )) {
					setRealmInfo( urlConnection );
				}
            }
		}

		// After followed redirects the connection's URL can differ from fURL; copying it keeps
		// getURL, and cookie lookups made through it, on the final address.
		updateURL(urlConnection);

		// Runs last because it also builds the response CookieJar, which reads these headers back
		// through getHeaderFields.
		grabHeaders( urlConnection );

	}
	catch( java.net.UnknownHostException nohost ) {
		trace( "Unknown host exception for: "+ fURL.toString() );
		lastException = new UnknownHostException( "Unknown host: " + nohost.getMessage() );
	}
	catch( java.io.FileNotFoundException denied ) {
		trace( "Unable to access URL; might be password protected" );
		lastException = denied;
	}
	catch( IOException io ) {
		trace( "IOException getting URL: "+io.getMessage() );
		lastException = io;
	}
	finally {
		// Runs on every exit from the try, so pollers and the notifier learn of completion even
		// after a failure. The notifier's flag is true when lastException is set.
		setDownloadComplete();
		if( notifier != null ) notifier.webRequestComplete( this, (lastException != null) );
	}
}

/**
 * Copies the caller's request headers onto the connection, then adds a Cookie header from
 * globalCookies. The jar is skipped if the caller supplied a header with the exact key "Cookie".
 * Messages are gathered in log and passed to CookieMonitor.trace at the end.
 */
private void addRequestHeaders( URLConnection urlConnection ) {
	Vector log = new Vector();
	boolean useCookieJar = (globalCookies != null);

	if( useCookieJar ) {
		CookieMonitor.dumpCookies(
			"Cookie Jar For URL="+getURL().toString(),
			globalCookies
		);
	}
	if( fRequestHeaders != null ) {
		Enumeration keys = fRequestHeaders.keys();
		String key;
		String val;

		while( keys.hasMoreElements() ) {
			key = (String)keys.nextElement();
			val = (String)fRequestHeaders.get( key );

			// an explicit Cookie header replaces the cookies from the jar
			if( globalCookies != null && useCookieJar && key.equals("Cookie") ) {
				String cookie = globalCookies.getCookieHeaderField( getURL() );
				if( cookie != null ) log.addElement(
					"User-supplied Cookie header overrides all cached cookies; "
					+"Cached Value = " + cookie
				);

				useCookieJar = false;
			}

			urlConnection.setRequestProperty( key, val );
			trace( "Adding request header: "+key+": "+val );

		}
	}

	// Reached with useCookieJar still true only when no user Cookie header was seen.
	if( useCookieJar && globalCookies != null ) {
		String cookie = globalCookies.getCookieHeaderField( getURL() );
		if( cookie != null )
		{
			urlConnection.setRequestProperty( "Cookie", cookie );
			log.addElement( "USING CACHED COOKIE: Cookie="+cookie );
		}
		else
		{
			log.addElement( "No Cookies Found for URL=: "+getURL().toString() );
		}
	}

	CookieMonitor.trace( "HTTP:AddHeaders", log );
}

/**
 * Lets another thread poll for completion instead of joining the thread.
 */
public synchronized boolean downloadComplete() { return downloadComplete; }

private synchronized void setDownloadComplete() {
	downloadComplete = true;
}

/**
 * Writes the in-memory body and returns its byte count. It fails when the body was streamed to a
 * download file, because data is then null.
 */
public int saveToFile( String filePath, boolean overwrite ) throws IOException{
	int len = 0;
	if( data == null || (len = data.length) == 0 ) {
		throw new IOException("Null or zero-lengthed file content");
	}
	File f = new File( filePath );
	if( f.exists() && (overwrite == false) ) {
		throw new IOException( "File exists. Specify overwrite option or choose a different name" );
	}
	if( f.isDirectory() ) {
		throw new IOException( "Filepath provided is a directory." );
	}
	if( f.exists() && ( f.canWrite() == false ) ) {
		throw new IOException( "File busy or insufficient permissions" );
	}

	// The delete happens only after the existence, directory and permission checks have passed.
	if( f.exists() ) f.delete();

	FileOutputStream fos = new FileOutputStream( filePath );
	try {
		fos.write( data );
	} finally {
		fos.close();
	}
	return len;
}

/**
 * Decodes data with the charset named in the stored Content-Type header, falling back to the
 * platform default when none is named or the name isn't supported. If data is null, the exception
 * is caught and its message is returned in place of content.
 */
public String getContent() {
    String val = null;
	try {
		String charset = getCharset(fContentType);
		if (charset != null) {
			trace("Remote page is charset="+charset);
			try {
				val = new String(data, charset);
			}
			catch (UnsupportedEncodingException uee) {
				trace("Error converting data to "+charset+"; exception="+uee.getMessage());
				trace("Returning raw data instead");
				val = new String(data);
			}
		}
		else {
			val = new String(data);
		}
	}
	catch (Exception e) {
		trace("Exception in AcmeWebClient:getContent()");
		e.printStackTrace();
		val = e.getMessage();
	}
	return val;
}

public Hashtable getHeaders() { return headers; }
/**
 * Case-insensitive linear search, so "content-length" finds "Content-Length"; when names differ
 * only in case, whichever the table enumerates first wins.
 */
public String getHeader( String name ) {
	Enumeration	 e = headers.keys();
	String key;

	while( e.hasMoreElements() ) {
		key = (String)e.nextElement();
		if( key.equalsIgnoreCase( name ) ) {
			return (String)headers.get( key );
		}
	}
	return null;
}

/**
 * contentType is only checked for null. The charset comes from the "Content-Type" entry in
 * headers: "text/html; charset=UTF-8" gives "UTF-8". The offset must be above 0, so a header that
 * begins with "charset=" yields null.
 */
String getCharset(String contentType) {
	String result = null;
	String contentHeader = null;
	if (contentType == null) return null;
	contentHeader = (String)headers.get("Content-Type");
	if (contentHeader != null) {
		trace("Content header = "+contentHeader);
		int charsetLoc = -1;
		if ((charsetLoc = contentHeader.indexOf("charset=")) > 0) {
			trace("charset offset = "+charsetLoc);
			result = contentHeader.substring(charsetLoc+("charset=".length()));
		}
	}
	return result;
}

/**
 * Returns "unknown" until run has opened a connection.
 */
public String getContentType() {
    if( connection != null ) return connection.getContentType();
    else return "unknown";
}

protected boolean realmProtected( URLConnection uc ) {
    String authRequest;

    if( (authRequest = uc.getHeaderField( "WWW-Authenticate" )) != null ) {
		trace( "Realm Protected URL: "+authRequest );
		return true;
    }
    else {
		return false;
    }
}

protected void setRealmInfo( URLConnection uc ) {
    String scheme;

    if( (scheme = uc.getHeaderField( "WWW-Authenticate" )) != null ) {
        // 401 is set here even if the server's actual status differed.
        responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        StringTokenizer tok = new StringTokenizer( scheme );
        if( tok.hasMoreTokens() ) authenticationScheme = tok.nextToken();
        if( tok.hasMoreTokens() ) realmName = tok.nextToken();
    }
}

/**
 * Attaching a form also switches the method to POST, so a later setMethod call is needed to change
 * it back.
 */
public void setFormData( WebForm form ) {
	trace( "Adding form to request" );
	fForm = form;
	setMethod( METHOD_POST );
}

public void setMethod( int method ) {
	// The trace label prints GET for any value other than METHOD_POST, including METHOD_HEAD.
	trace( "setting method to " + (method == METHOD_POST ? "POST" : "GET") );
	fMethod = method;
}

public int getMethod() {
	return fMethod;
}

/**
 * Resets responseCode first so a stale status never survives, then connects and reads status and
 * message. Each catch rethrows the same exception object after refreshing its stack trace.
 */
protected void checkResponse( URLConnection urlConnection ) throws IOException {
    responseCode = 0;
    String responseDescription = "";
    try {
	    if( urlConnection instanceof HttpURLConnection ) {
	        responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
	        responseDescription = ((HttpURLConnection)urlConnection).getResponseMessage();
	        trace( "Response: " + String.valueOf( responseCode ) + " " + responseDescription );
	    }
    }
    catch( UnknownHostException e ) {
	    e.fillInStackTrace();
	    throw e;
    }
    catch( FileNotFoundException e ) {
	    e.fillInStackTrace();
	    throw e;
    }
    catch( IOException e ) {
	    e.fillInStackTrace();
		throw e;
	}
}

/**
 * Reads the body as text in the platform charset, ending each line with CRLF; the response body
 * can be read only once, so this and readContentData are alternatives.
 */
protected void readContent( URLConnection urlConnection ) throws IOException {
    String line;

    urlContent = new StringBuffer();
    if( urlConnection == null )  return;

	BufferedReader dis = new BufferedReader(
		new InputStreamReader(
			urlConnection.getInputStream()
		)
	);
	line = null;
	try {
    while ((line = dis.readLine()) != null) {
		urlContent.append( line + "\r\n" );
		trace( line );
    }
	} finally {
		dis.close();
	}
}

/**
 * Either streams the body to fDestinationFile or collects it into data. In memory the buffer
 * starts at 8192 bytes and grows by 8192 whenever it fills: after 8192 bytes, offset equals
 * pageSize, so pageSize becomes 16384 and the bytes are copied over. Each read requests only
 * pageSize-offset bytes, so it never writes past the end.
 */
protected void readContentData( URLConnection urlConnection ) throws IOException {
	int pageSize = 8192;
	int BUFF_INCR = 8192;
    int offset = 0;
	byte pagebuffer[] = new byte[ pageSize ];
	boolean writeToFile = false;
	FileOutputStream fos = null;

	if( fDestinationFile != null ) {
		writeToFile = true;
		trace( "Saving URL to file "+fDestinationFile.getCanonicalPath() );
		// An existing destination file is deleted and recreated, so each download starts from an
		// empty file.
		if( fDestinationFile.exists() ) {
			fDestinationFile.delete();
		}
		fos = new FileOutputStream( fDestinationFile );
	}


	BufferedInputStream website = null;
	try {
    website = new BufferedInputStream( urlConnection.getInputStream() );
    int bytesRead = -1;

    // In file mode offset stays 0, so each read refills the start of pagebuffer and that chunk is
    // written out at once.
    while(( bytesRead = website.read( pagebuffer, offset, (pageSize-offset) )) > 0 ) {
		trace( "\tRead "+bytesRead+" bytes..." );
		if( writeToFile ) {
			fos.write( pagebuffer, 0, bytesRead );
		}
		else {
	    	offset += bytesRead;
	    	// grow the buffer once it is full
	    	if( offset >= pageSize ) {
				trace( "\tResizing buffer..." );
				pageSize = offset + BUFF_INCR;
				byte newbuf[] = new byte[ pageSize ];
				System.arraycopy( pagebuffer, 0, newbuf, 0, offset );
				pagebuffer = newbuf;
	    	}
		}
   	}

   	// Trims the buffer to the bytes actually read, leaving a zero-length array for an empty body.
   	if( writeToFile == false ) {
		data = new byte[ offset ];
		System.arraycopy( pagebuffer, 0, data, 0, offset );
	}
	} finally {
		if( website != null ) website.close();
		if( fos != null ) fos.close();
	}
    website = null;
}

public void setDownloadFile( File fileToWriteTo ) {
	fDestinationFile = fileToWriteTo;
}

public String getLocalFileName() throws FileNotFoundException {
	if( fDestinationFile != null ) {
		return fDestinationFile.getName();
	}
	else {
		throw new FileNotFoundException("No local file set for this URL");
	}
}

public String getLocalFilePath() throws IOException, FileNotFoundException {
	String filePath = null;
	if( fDestinationFile != null ) {
		filePath = fDestinationFile.getCanonicalPath();
		filePath.replace('/', System.getProperty("file.separator").charAt(0));
	}
	else {
		throw new FileNotFoundException("No local file set for this URL");
	}
	return filePath;
}


/**
 * Sets a static default on HttpURLConnection, so it affects every HTTP connection opened
 * afterwards in the JVM, not just this client.
 */
public void setFollowRedirects(boolean follow) {
    trace( "Follow redirects set to "+follow );
    HttpURLConnection.setFollowRedirects( follow );
}

protected void setBasicAuthorizationHeader( URLConnection urlc, String username, String password ) {
    trace( "Sending Basic authorization with username: "+username );
    urlc.setRequestProperty( "Authorization", "Basic " + encodeRealmCredentials( username, password ) );
}

/**
 * Joins the credentials with a colon and Base64-encodes the platform-default bytes; "u" and "p"
 * give "u:p", which encodes to "dTpw".
 */
protected String encodeRealmCredentials( String username, String password ) {
	String auth = username + ":" + password;
	return Base64.getEncoder().encodeToString( auth.getBytes() );
}


/**
 * A later call with the same key replaces the earlier value; keys are compared case-sensitively.
 */
public void setRequestHeader( String key, String val ) {
	trace( "Adding request header: "+key+": "+val );
	if( fRequestHeaders == null ) fRequestHeaders = new Hashtable();
	fRequestHeaders.put( key, val );
}

/**
 * Index 0 is skipped because HttpURLConnection reports the status line there with a null key. The
 * loop stops at the first index with no key. Entries are added to both headers and headersA
 * without clearing them first.
 */
private void grabHeaders( URLConnection urlc ) {
    String key;
    String val;
    int i = 1;

    if( urlc == null ) return;

    fContentType = urlc.getContentType();
    trace( "Content-type header is: "+fContentType );
    while((key = urlc.getHeaderFieldKey( i )) != null ) {
		val = urlc.getHeaderField( i++ );
		trace( key+": "+val );

		headersA.addElement( new Header( key, val ) );

		headers.put( key, val );
    }
    // Built after all headers are stored, so the jar picks up Set-Cookie values through this
    // object's getHeaderFields and getURL.
    cookies = new CookieJar( this );
    return;
}

/**
 * Returns every value for the name, matched case-insensitively and in arrival order, or an empty
 * array when none match. This is the lookup the response CookieJar uses.
 */
public String[] getHeaderFields(String name) {
	Vector log = new Vector();
	Vector results = new Vector();
	String[] values = {};

	log.addElement( "Cookie Jar Requesting Headers for: "+name );

	int	numHeaders = headersA.size();
	for (int i = 0; i < numHeaders; i++) {
		Header crrHdr = (Header)headersA.elementAt(i);
		if (crrHdr.equals(name)) {
			results.addElement(crrHdr.getValue());
			log.addElement( "RETURNING "+crrHdr.getValue() );
		}
	}
	if (results.size() > 0) {
		values = new String[results.size()];
		results.copyInto(values);
	}

	CookieMonitor.trace( "HTTP:GetHeaderFields", log );
	return values;
}

/**
 * equals(String) overloads rather than overrides Object.equals and compares the name
 * case-insensitively; a null name never matches.
 */
class Header {
	String fName = null;
	String fVal = null;

	public Header (String aName, String aVal) {
		fName = aName;
		fVal = aVal;
	}
	boolean equals(String aName) {
		return (fName != null && fName.equalsIgnoreCase(aName));
	}
	String getName() {
		return fName;
	}
	String getValue() {
		return fVal;
	}
}


/**
 * Reports the download file's size when one is set, otherwise the in-memory body length, and 0
 * before any body has been read.
 */
public long getContentLength() {
	if( fDestinationFile != null ) {
		return fDestinationFile.length();
	}
	else {
		if( data == null ) return 0;
		else return data.length;
	}
}

/**
 * URL.getFile returns the path together with any query string; getPort returns -1 when the URL
 * names no port.
 */
public String getFileName() {

	return fURL.getFile();
}

public int getPort() {
	return fURL.getPort();
}

public String getHost() {
	return fURL.getHost();
}


public boolean hadExceptions() {
	return (lastException != null);
}

public Exception getLastException() {
	return lastException;
}
public void setURL( String url ) throws MalformedURLException {
    fURL = new URL( url );
}

public void setURL( URL url ) {
    fURL = url;
}

public URL getURL() {
    return fURL;
}

/**
 * Replaces fURL only when the connection ended on a different URL, then returns the current value.
 */
public URL updateURL( URLConnection urlConnection ) {
    URL newURL = urlConnection.getURL();
    if (newURL.equals(getURL()) == false)
		setURL( newURL );
    return getURL();
}

public void setRequestCompleteClient(WebRequestNotification client) {
	notifier = client;
}


public void setRealmCredentials( String userName, String password ) {
    setUsername( userName );
    setPassword( password );
}

public void setUsername( String userName ) {
    fUsername = userName;
}

public void setPassword( String password ) {
    fPassword = password;
}

/**
 * Null until a request has completed and grabHeaders has run.
 */
public CookieJar getCookieJar() {
	return cookies;
}
public void useCookieJar( CookieJar cookieJar ) {
	globalCookies = cookieJar;
}

protected void trace(String msg) {
	if (traceExecution)
		System.out.println(msg);
}
public void setTraceExecution(boolean traceIt) {
	traceExecution = traceIt;
}

/**
 * Returns the argNumber-th whitespace token, counting from 1, so getArg("t on", 2) gives "on". It
 * throws NoSuchElementException when there are fewer tokens.
 */
public static String getArg( String command, int argNumber ) {
	StringTokenizer st = new StringTokenizer( command );
	for( int i = 1; i < argNumber; i++ ) {
		st.nextToken();
	}
	return st.nextToken();
}

// accepts a wildcard certificate host ("*.domain") whose domain equals the URL host minus its first label
protected boolean verifyHostname(String urlHost, String certHost) {
	boolean same = false;
	if (certHost.startsWith("*.")) {
		String baseStr = certHost.substring(1);
		trace("Base domain: "+baseStr);
		int firstDot = urlHost.indexOf('.');
		if (firstDot > 0 && baseStr.indexOf('.', 1) > 1
				&& urlHost.substring(firstDot).equalsIgnoreCase(baseStr)) {
			same = true;
			trace("ACCEPTING WILDCARD DOMAIN: certHost begins with '*.' and covers the URL host.");
		}
	}
	else {
		same = false;
	}
	if (!same) trace("DISALLOWING mismatched host domain and cert domain!");
	return same;
}

public static void main( String[] args ) {
	mainLoop( args );
}

/**
 * Reads commands from standard input and dispatches on prefixes checked in order, so longer
 * commands must come before shorter ones that share their start. For example, sdf is tested before
 * s, cpass, cl and ct before c, dumptofile before dump, and addfile/af before add/a.
 */
public static void mainLoop( String[] args ) {
	boolean quit = false;
	String menu =
		"[q, g(et), h, c, ct, cl, s, f, t, sdf, p(ass), cpass ?]"
	  + "\n[q, new, add[file], dump, dumptofile <filename>, #clearform, ?]";

	AcmeWebClient client = null;
	String url = null;
	String user = null;
	String pass = null;
	WebForm form = new WebForm();

	// Seconds to wait for each request thread; after a timeout the result is printed even if the
	// thread is still running.
	int maxWait = 30;
	if( args.length > 0 ) {
	    url = args[0];
	    System.out.println( "Seeded with "+url );
	}
	File downloadToFile = null;
	BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );

	while( quit == false ) {
		try {
	    	System.out.println( menu );
	    	System.out.print( "==>" );
	    	String cmd = in.readLine();
	    	// A null line, meaning end of input, quits like "q".
	    	if( cmd == null || cmd.equals("q") ) { quit = true; }

		        else if( cmd.startsWith("sdf") ) {
					try {
			        	// Takes everything after "sdf "; a bare "sdf" throws and is reported by
			        	// the outer catch.
			        	String path = cmd.substring( 4 ).trim();
			        	downloadToFile = new File( path );
			        	System.out.println( "Download file set to: "+downloadToFile.getCanonicalPath() );
					} catch( IOException iox ) {
						iox.printStackTrace();
					}
		        }

		        else if( cmd.startsWith("p") ) {
					// Expects "p user pass"; missing tokens print the usage line.
					StringTokenizer st = new StringTokenizer(cmd, " \r\n");
					try {
						st.nextToken();
						user = st.nextToken();
						pass = st.nextToken();
						System.out.println( "Using: "+user+" "+pass );
					}
					catch (Exception e) {
						System.out.println("Usage: p user pass");
					}
		        }

	    	else if( cmd.startsWith("g") ) {
				if( cmd.length() > 2 ) {
					url = cmd.substring( 2 );
				}

				client = new AcmeWebClient();
				client.setURL( url );
				client.setUsername( user );
				client.setPassword( pass );
				// form is null after #clearform, so the null test comes first.
				if( form != null && form.countFields() > 0 ) client.setFormData( form );
				if( downloadToFile != null ) {
					client.setDownloadFile( downloadToFile );
					// The download file applies to this one request only.
					downloadToFile = null;
				}

				client.start();
				try { client.join(maxWait*1000); }
				catch( Exception e ) { System.out.println( "URL Thread interrupted" ); }
				Throwable t = client.getLastException();

				if( t != null ) {
					System.out.println( "Error:"+t.toString() );
					t.printStackTrace();
				}
				else System.out.println( "OK" );
			}
			else if( cmd.startsWith("h") ) {
		        // These read commands use the last client; before any "g" the resulting null error
		        // is caught by the outer handler.
		        Hashtable headers = client.getHeaders();
		        Enumeration e = headers.keys();
		        while( e.hasMoreElements() ) {
		            String key = (String)e.nextElement();
		            String val = (String)headers.get( key );
		            System.out.println( key+": "+val );
		        }
		    }

	    else if( cmd.startsWith("s") ) {
			// "s name" saves the body to the text after "s " and refuses to overwrite an existing
			// file.
			if( cmd.length() < 3 ) {
				System.out.println( "Requires a filename! nothing written." );
			}
			else {
				try {
					client.saveToFile( cmd.substring(2), false );
				}
				catch( IOException iox ) {
					System.out.println( "IOException: " );
					iox.printStackTrace();
				}
			}
		}

	    else if( cmd.startsWith("?") ) {
	    	System.out.println( "Commands..." );
	    }

	    else if( cmd.startsWith("cpass") ) {
			pass = null;
			user = null;
			System.out.println( "Username and password cleared" );
	    }
	    else if( cmd.startsWith("t") ) {
		    // Only "t on" enables tracing; any other second token disables it.
		    String toke = getArg( cmd, 2 );
		    if( toke.equals("on") ) {
			    traceExecution = true;
			    System.out.println( "Tracing turned on" );
		    }
		    else traceExecution = false;
	    }
	    else if( cmd.startsWith("f") ) {
	        String name = client.getFileName();
	        System.out.println( name );
	    }

	    else if( cmd.startsWith("cl") ) {
	        String name = client.getHeader( "Content-Length" );
	        if( name == null ) name = client.getHeader( "Content-length" );
	        System.out.println( "Content-Length: "+name );
	        System.out.println( "Actual Length: "+String.valueOf(client.getContentLength()) );
	    }

	    else if( cmd.startsWith("ct") ) {
		if( client != null ) {
		    String name = client.getContentType();
		    System.out.println( name );
		}
	    }
	    else if( cmd.startsWith("c") ) {
	        String content = client.getContent();
	        System.out.println( content );
	    }

	    else if( cmd.startsWith("new") || cmd.startsWith("n") ) {
			form = new WebForm();
	    }
	    else if( cmd.startsWith( "addfile") || cmd.startsWith("af") ) {
			WebFormField field = new WebFormField();
			// "af field path": token 2 is the field name, token 3 the file path.
			File fileParam = new File( WebForm.getArg( cmd, 3 ) );
			field.setFieldName( WebForm.getArg( cmd, 2 ) );
			field.setFieldValue( fileParam );
			form.addField( field );
			System.out.println( "Adding file to form: "+field.getFieldName()+" = "+fileParam.getName() );
	    }

		else if( cmd.startsWith( "#clearform" ) || cmd.startsWith( "#cf" ) ) {
			// Later add commands fail until "new" creates a form again.
			form = null;
			System.out.println("Form cleared");
	    }
	    else if( cmd.startsWith("add") || cmd.startsWith("a") ) {
			WebFormField field = new WebFormField();
			field.setFieldName( WebForm.getArg( cmd, 2 ) );
			// The value is the rest of the line after the field name: for "a user john smith", the
			// name found at offset 2, plus its 4 characters and 1 space, gives offset 7, which
			// yields "john smith".
			String val = cmd.substring( cmd.indexOf( field.getFieldName(), WebForm.getArg( cmd, 1 ).length() ) + field.getFieldName().length() + 1 );
			field.setFieldValue( val );
			form.addField( field );
			System.out.println( "Adding file to form: "+field.getFieldName()+" = "+field.getFieldValue() );
	    }

		else if( cmd.startsWith("dumptofile") ) {
			String fileName = WebForm.getArg( cmd, 2 );
			// Writes a Content-Length line followed by the encoded form, as run would send it.
			FileOutputStream fos = new FileOutputStream( fileName );
			try {
			    fos.write( ("Content-Length: "+form.getEncodedFormLength()+"\r\n").getBytes() );
				form.writeEncodedForm( fos );
			} finally {
				fos.close();
			}
		}
	    	else if( cmd.startsWith("dump") || cmd.startsWith("d") ) {
	    	    System.out.println( "Content-Length: "+form.getEncodedFormLength() );
			System.out.println( "Content-Type: "+form.getContentTypeHeader() );
		    form.writeEncodedForm( System.out );
	    	}

	    	else {
	    		System.out.println( "You said: "+cmd );
	    	}
			System.out.println( "" );
	    }
	    catch( Exception e ) {
	    	e.printStackTrace();
	    }
	}
	System.out.println("Bye.");
}

}
