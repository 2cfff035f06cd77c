/*
 * Exposes a single telnet connection to the plugin host through string-in, string-out jc
 * functions. jcConnect opens the connection, jcLogin walks through a login prompt and a password
 * prompt, jcSend and jcReceive exchange text, and jcDisconnect closes it. Each public function
 * splits its pipe-delimited parameter string with getArgs, checks the argument count, and hands
 * off to an underscore helper that works on the one session held in _sessions. Results are plain
 * strings: success starts with OK and failure with ERR: , and sendAndReceive tells the two apart
 * by that prefix. Reads poll the input stream instead of blocking, so a reply that arrives late is
 * picked up by the next receive.
 */
package com.synonex.fmplugin.net;

import com.synonex.fm.FMPluginBroker;
import com.synonex.fm.FileMakerPlugin;
import com.synonex.fmplugin.InvalidParamsException;
import com.synonex.fmplugin.net.telnet.TelnetSession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

/**
 * Also implements the Commons Net notification callback, so this object can log option
 * negotiations through receivedNegotiation.
 */
public class AcmeTelnetClient extends
		FileMakerPlugin implements
		TelnetNotificationHandler {

	// New Command Prefix table

    // JC_PRODID - product code
	
	public final String JC_PRODID = "T";
	
	public final String JC_KF = "TelnetClient.key";
	public final int JC_TEMP = 20;
	public final String JCPREFIX = "TELN-";
		
	// End prefix table
	
    public static final int API_VERSION = 17;

    /**
     * Separator that getArgs uses to split the incoming parameter string; it is a public,
     * non-final instance field.
     */
    public String LOCAL_DELIMITER = "|";
	
    public static final String SETTINGS_FILE_NAME = "TelnetClient.properties";
    
    public static final int JarInternalVersion=5;
    public static final String pluginTitle     = "TelnetClient";
    public static final String pluginVersion   = "0.1a";
    public static final String pluginURL       = "http://www.samplevendor.example/";
    public static final String pluginDesc      = "Telnet Client Plugin for FileMaker Pro.";
    public static final String pluginAuthor    = "Copyright 2000-2001 Sample Vendor. All rights reserved.";
    public static final String pluginName      = "TelnetClient";

    public static final int WELL_KNOWN_TELNET_PORT = 23;
    /**
     * Non-final, so the port jcConnect falls back to can be changed at run time; it starts at 23.
     */
    public static int DEFAULT_TELNET_PORT = WELL_KNOWN_TELNET_PORT;
    
    /**
     * Platform line separator, not a fixed CR LF pair; _send writes it after every command, so a
     * command ends in \r\n on Windows and \n on most other systems.
     */
    public static final String CRLF = System.getProperty("line.separator");

    protected static final String ERR_PREFIX = "ERR: ";
    protected static final String OK_PREFIX = "OK";
    protected static final String WARN_PREFIX = "WARN: ";
    /**
     * Each jc function appends its own usage SIGNATURE, e.g. ERR: Invalid or missing parameters;
     * TELN-Send | text-to-send-to-server.
     */
    protected static final String INVALID_ARGS_PREFIX = ERR_PREFIX + "Invalid or missing parameters; ";
    
    /**
     * The only session slot: at most one telnet session exists at a time, and registerSession and
     * removeSession replace or clear it.
     */
    protected TelnetSession _sessions = null;
    /**
     * Name given to the session _connect creates and passed to every getSession lookup.
     */
    protected static final String DEFAULT_TELNET_CLIENT = "_MAIN_TELNET_SESS_";
    
    /**
     * Timeout that jcConnect passes to _connect; jcConnect takes no timeout argument, so this
     * value is used on every connect.
     */
    protected int DEFAULT_CONNECT_TIMEOUT = 15;

    // CONTAINERS:
    
    protected TelnetSession getSession(String name) {
    	
    	// Returns whatever the single slot holds, or null; the name argument does not change the
    	// result.
    	TelnetSession td = null;

        td = _sessions;
    	
    	return td;
    }
	
    protected void registerSession(TelnetSession ts) {
    	
        // Overwrites any earlier session without closing it; _connect calls _disconnect first, so
        // the earlier one is already closed.
        _sessions = ts;
    }
	
    protected void removeSession(TelnetSession ts) {

        // Clears the slot whichever session is passed.
        _sessions = null;
    }
	
	/* ************************************************************************ */
    /* CONNECTION */
    /* ************************************************************************ */
        
    public String jcConnect(String inparams) {
        
    	String SIGNATURE = "Hostname[:port] [port]";
        String hostname = null, port = null;
        int timeout = DEFAULT_CONNECT_TIMEOUT, portInt = -1;
        
    	try {
    	    
            String[] args = getArgs(inparams);
	        // The host is required; if parsing yields no argument, this throws and the usage
	        // message is returned.
	        checkMinimumInputParams(args, 1);
	        
	        // Default port, replaced by a second argument or by a :port suffix.
	        port = String.valueOf(DEFAULT_TELNET_PORT);
	        // A separate port argument wins, and args[0] is then taken whole as the host, so
	        // 'h:1|2' connects to host 'h:1' on port 2.
	        if (args.length >= 2) {
	            
	            port = args[1];
	        }
	        else {
	            
	            // Single argument: split at the first colon, e.g. 'myhost:2323' gives host
	            // 'myhost' and port '2323'.
	            int iof = args[0].indexOf(':');
	            if (iof != -1) {
	                
	                hostname = args[0].substring(0, iof);
	                port = args[0].substring(iof+1);
	            }
	        }
	        
	        // No colon, or the port was given separately: the first argument is the host as typed.
	        if (hostname == null) {
	            
	            hostname = args[0];
	        }

	        // Validate port
	        try {
	        	// Rejects text that does not parse and negative numbers; 'myhost:' leaves an empty
	        	// port string, which fails parsing and returns ERR: Invalid port number [].
	        	portInt = Integer.parseInt(port);
	        	if (portInt < 0) {
	        	    
	        	    return "ERR: Invalid port number [" + port + "]";
	        	}
	        } catch (NumberFormatException nfe) {
    	        
        	    return "ERR: Invalid port number [" + port + "]";
	        }
	        
	        // The OK or ERR: string from _connect is returned unchanged.
	        return _connect(hostname, portInt, timeout);
	    } catch (InvalidParamsException ipe) {
	        
	        return INVALID_ARGS_PREFIX + SIGNATURE;
	    }
    }

    /**
     * Sends the first argument followed by the line separator over the open session, returning OK
     * or an ERR: message from _send.
     */
    public String jcSend(String inparams) {
        
    	String SIGNATURE = "TELN-Send | text-to-send-to-server";
        String[] args=null;
      	
    	try {
    	    
            args = getArgs(inparams);
	        checkMinimumInputParams(args, 1);
	        return _send(args);
	    } catch (InvalidParamsException ipe) {
	        
	        return INVALID_ARGS_PREFIX + SIGNATURE;
	    }
	}

    /**
     * Needs the login name and password as the first two arguments; _login runs the whole prompt
     * dialogue and returns the server output it collected, or an ERR: string.
     */
    public String jcLogin(String inparams) {
        
    	String SIGNATURE = "TELN-Login | login name | password";
    	String[] args=null;
      	
    	try {
    	    
            args = getArgs(inparams);
	        checkMinimumInputParams(args, 2);
	        return _login(args);
	    } catch (InvalidParamsException ipe) {
	        
            return INVALID_ARGS_PREFIX + SIGNATURE;
	    }
	}

    /**
     * The minimum is zero, so any non-null argument array passes; _receive ignores the arguments
     * and reads the single session.
     */
    public String jcReceive(String inparams) {
        
    	String SIGNATURE = "TELN-Receive | [connection]";
    	String[] args=null;
      	
    	try {
    	    
            args = getArgs(inparams);
            checkMinimumInputParams(args, 0);
            return _receive(args);
	    } catch (InvalidParamsException ipe) {
	        
	        return INVALID_ARGS_PREFIX + SIGNATURE;
	    }
	}

    /**
     * Any arguments are accepted and passed on, but _disconnect always acts on the single session.
     */
    public String jcDisconnect(String inparams) {
        
    	String SIGNATURE = "TELN-Disconnect [| session_name or host ]";
        String[] args=null;
      	
    	try {
    	    
            args = getArgs(inparams);
	        checkMinimumInputParams(args, 0);
	        return _disconnect(args);
	    } catch (InvalidParamsException ipe) {
	        
	        return INVALID_ARGS_PREFIX + SIGNATURE;
	    }
	}

    /* ************************************************************************ */
	/* TEMPLATE FUNCTIONS */
	/* ************************************************************************ */
    
    public String _jcTEMPLATE(String inparams) {
        
    	// Skeleton for a new jc function: it requires three arguments and returns the fixed text
    	// OKRESPONSE.
    	String SIGNATURE = "";
    	
    	try {
    	    
	        String[] args = getArgs(inparams);
	        
	        checkMinimumInputParams(args, 3);
	        
    	    return "OK" + "RESPONSE";
	    } catch (InvalidParamsException ipe) {
	        
	        return INVALID_ARGS_PREFIX + SIGNATURE;
	    }
        
    }

    /* ************************************************************************ */
    /* CONNECTION HELPER FUNCS */
    /* ************************************************************************ */

    protected String _connect(String hostname, int port, int timeout) {
        
        TelnetClient client=null;
        TelnetSession session=null;
        String result = null;
        String serverReturned = null;

        
        try {

	        // Closes and clears any existing session first, because only one slot exists; its
	        // result string is discarded.
	        _disconnect(null);
	        // session is still null at this point, so this block runs on every call.
	        if (session == null) {
	
	            client = new TelnetClient();
	            
				session = new TelnetSession(client, hostname, null, null, DEFAULT_TELNET_CLIENT);
	
	            try {
	                
	                // The handlers are added before connect is called: VT100 terminal type, echo
	                // and suppress go-ahead, with the flags as passed to the Commons Net
	                // constructors.
	                TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100", false, false, true, false);
	                EchoOptionHandler echoopt = new EchoOptionHandler(true, true, false, false);
	                SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
	                
	                client.addOptionHandler(ttopt);
	                client.addOptionHandler(echoopt);
	                client.addOptionHandler(gaopt);
					
	            } catch (InvalidTelnetOptionException e) {
	                
	                // If a handler is rejected, the session is never registered and no connection
	                // is attempted.
	                result = "Error registering option handlers: " + e.getMessage();
	                debug(this, result);
	                return "ERR: " + result;
	            }
	
	            // Registered before connecting, so a failed connect leaves an unconnected session
	            // in the slot until the next connect or disconnect.
	            registerSession(session);
	
	            debug(this, "New session [" + session.getName() + "] created");
	        }

	        serverReturned = null;

            try {
    	        
	            client.connect(hostname, port);
	            client.setDefaultTimeout(timeout);
		
		        debug(this, "Connecting to " + hostname 
				             + ":" + port 
				             + " with timeout of " + timeout
				             );
				
				session.getOutputStream();
				session.getInputStream();
		
		        serverReturned = "Connected to " + hostname + ":" + port;
		        debug(this, serverReturned);
		        // Success text such as OK Connected to myhost:23.
		        result = "OK " + serverReturned;
	        }  catch (MissingConnectionException mce) {

		        // These rethrows fall to the outer catch, which turns every exception into ERR:
		        // followed by the exception's toString.
		        throw mce;
	        }  catch (UnknownHostException uhe) {
	            
	            throw uhe;
	        } catch (IOException ioe) {
	            
	            throw ioe;
	        }
	    } catch (Exception e) {
	        
	        result = ERR_PREFIX + e.toString();
	    }
        
        return result;
    }

    // isErrorResponse
    
    protected boolean isErrorResponseOrNull(String xResponse) {
        
        // Null counts as an error, so callers need no separate null check; an empty string counts
        // as success.
        if (xResponse == null) {
            
            return true;
        }
        try {
            
	        // Only the ERR: prefix marks an error; text starting with OK or WARN: counts as
	        // success.
	        if (xResponse.startsWith(ERR_PREFIX)) {

	            return true;
	        }
        }  catch (Exception e) {
            
            return true;
        }
            
        return false;
    }

    protected boolean responseContains(String xResponse, String expect) {
        
        boolean result = false;
	    // Lowercases only the response, so expect must be lowercase to match without regard to
	    // case, e.g. 'Login:' matches 'login'; returns false when either string is null.
	    if (expect != null
	    	&& xResponse != null) {
			                debug(this, "comparing: " + expect + " to: " + xResponse);
	        result = (xResponse.toLowerCase().indexOf(expect) == -1)?false:true;

        }

        return result;
    }
    
    /**
     * Sends one line and then reads whatever arrives; an ERR: or null result from either step is
     * thrown as TelnetDialogueException carrying that text. An empty read, where no data came
     * within the wait, is returned as an empty string.
     */
    protected String sendAndReceive(String str) throws TelnetDialogueException {        
    	
    	String response=null;
	    String mySendResponse = null;
	    String[] myargs = new String[1];
	    myargs[0] = str;
	    mySendResponse = _send(myargs);
        
	    if (!isErrorResponseOrNull(mySendResponse)) {
            
	        // myargs is passed only because _receive takes an array; its contents are not used
	        // there.
	        response = _receive(myargs); 
	        if (isErrorResponseOrNull(response)) {
	            
	            throw new TelnetDialogueException(response);
	        }
	    }
        else {
            
            throw new TelnetDialogueException(mySendResponse);
        }
        
        return response;
    }
    
    // login
    
    protected String _login(String[] args) {
        
        /* CONSTANTS */

        // response string indicators
        final String LOGIN_STR = "login";
        final String PASSWORD_STR = "password";
        
        String receiveCmd = null;
        String[] sendArgs = new String[1];
        // Empty text: _send still appends the line separator, so sending it puts a bare newline on
        // the wire to prompt the server.
        String crlf = "";
        StringBuffer response = new StringBuffer();
        
        // When you connect, nothing is spat out. So do a read.
        sendArgs[0] = crlf;

        try {
            
            // read response and attempt to find response string indicator.
            // if not found, send an empty line to get back another prompt
            
            receiveCmd = _receive(sendArgs); 
            // A read error or a missing session ends the login at once, returning the ERR: text
            // from _receive in the else branch.
            if (!isErrorResponseOrNull(receiveCmd)) {
                    
                // All received text is accumulated, so the result shows the whole dialogue,
                // prompts included.
                response.append(receiveCmd);
                
                // LOGIN PROMPT:
                if (!responseContains(receiveCmd, LOGIN_STR)) {
                    debug(this, LOGIN_STR + " prompt not found, sending CRLF");
                    debug(this, "LAST RESPONSE: " + receiveCmd);
                    
                    // send <CRLF> and see if we get a login prompt
                    receiveCmd = sendAndReceive(sendArgs[0]);

	                response.append(receiveCmd);
	                
	                // Second and last try: if the reply to the blank line still has no login
	                // prompt, that reply is returned as an error.
	                if (!responseContains(receiveCmd, LOGIN_STR)) {
                        debug(this, LOGIN_STR + " prompt not found after sending CRLF");
            	        debug(this, "LAST RESPONSE: " + receiveCmd);
                        return ERR_PREFIX + receiveCmd;
            	    }
                }
                
                // SEND LOGIN NAME
                
                receiveCmd = sendAndReceive(args[0]);
                // After the name is sent, the reply must mention password; if it does not, the
                // password is never sent.
                response.append(receiveCmd);
                if (!responseContains(receiveCmd, PASSWORD_STR)) {
                    debug(this, "Failed to find password prompt");
                    return ERR_PREFIX + receiveCmd;
                }
                debug(this, "LAST RESPONSE: " + receiveCmd);
                debug(this, "sending password");
                
                // SEND PASSWORD
                response.append(sendAndReceive(args[1]));
	        } else {
	            
	            return receiveCmd;
	        }
            
            // Returns every chunk received, ending with the server's reply to the password, for
            // the caller to inspect.
            return response.toString();
        } catch (TelnetDialogueException tde) {
            
            // Uses the exception's toString, so the text is ERR: followed by the exception class
            // name and the failing step's ERR: message.
            return ERR_PREFIX + tde;
        }
    }
    
    /**
     * Returns OK: no session found, OK: Disconnected, or ERR: with the message from a failed
     * disconnect.
     */
    protected String _disconnect(String[] args) {
	
	    TelnetSession session=getSession(DEFAULT_TELNET_CLIENT);
	    String result="OK: Disconnected";

        if (session == null) {
            
            debug(this, "No session found to disconnect from");
            return "OK: no session found";
        }
        
        try {
            
	        // Returns early, but the finally block still runs and clears the slot.
	        if (!session.isConnected()) {

	            debug(this, "Already disconnected from " + session.getHost() + ".");
	            return "OK: Disconnected";
	        }          
	        
	        if (session.getClient() != null) {

	            try {

	                // Closes the Commons Net client; an IOException is reported in the result, and
	                // the session is still removed.
	                session.getClient().disconnect();
	            }  catch (IOException ioe) {
	                
	                debug(this, "Exception while disconnecting from " + session.getHost() + "; " + ioe.getMessage());
	                result = ERR_PREFIX + ioe.getMessage(); 
	            } 
	        }
	    } finally {
            
	        // Runs on every path past the null check, so the slot is empty after any call that
	        // found a session.
	        removeSession(session);
	    }
    
	    return result;
	}

	/* ************************************************************************ */
	/* SEND/RECEIVE FUNCTIONS */
	/* ************************************************************************ */

    protected String _send(String[] args) {
        
	    TelnetSession td = getSession(DEFAULT_TELNET_CLIENT);
        String result = "OK";
        String commandString = "";
        
        OutputStream out = null;
        try {

            // check for session
            if (td == null) {
                
                debug(this, "No session found!");
                result = ERR_PREFIX + "No session found";
            } else {
                
        	    if (td.isConnected()) {
        
					// An empty argument list or an empty first argument sends only the line
					// separator, which _login relies on.
					if (args.length > 0
							&& args[0].length() > 0) {
                    
                        commandString = args[0];
                    }
                    
                    debug(this, td.getHost() + "-SEND: " + commandString);
        
                    // Submit the command
                    try {
                        
                        out = td.getOutputStream();
                        // Bytes use the platform default charset; e.g. 'ls' on Windows goes out as
                        // l, s, CR, LF.
                        out.write(commandString.getBytes());
                        out.write(CRLF.getBytes());
                        // Flushing pushes the command to the server before the caller reads the
                        // reply.
                        out.flush();
                        
                        result = OK_PREFIX;
	                    
		            } catch (IOException ioe) {
		                
		                debug(this, "IOException during send; " + ioe.getMessage());
		                result =  ERR_PREFIX + ioe.getMessage();
		            }
        	    } else {
        	        
        	        result = ERR_PREFIX + "Connection dropped or not opened. (last command not sent to server)";
        	    }
            
            }
	    } catch (MissingConnectionException mce) {
	        
	        // The checked MissingConnectionException can only come from one of the session calls
	        // in the try block above.
	        result = ERR_PREFIX + mce.getMessage();
	    }
        
	    return result;
	}

	protected String _receive(String[] args) {
        
	    // args is ignored; this always reads from the single session.
	    TelnetSession td = getSession(DEFAULT_TELNET_CLIENT);
        String result = null;
        
	    try {

            if (td == null) {
                
                debug(this, "No session found!");
                result = ERR_PREFIX + "No session found";
            } else {
                
	            if (td.isConnected()) {
        
					// Line feeds become carriage returns, e.g. 'login:\r\n' becomes 'login:\r\r'.
					result = debugRead(td.getInputStream()).replace('\n', '\r');
        	    } else {
        	        
        	        result = ERR_PREFIX + "Connection dropped or not opened. (last command not sent to server)";
        	    }
            
            }
	    } catch (IOException ioe) {
	        
	        result = ERR_PREFIX + "Error reading connection; " + ioe.getMessage();
	    } catch (MissingConnectionException mce) {
	        
	        result = ERR_PREFIX + mce.getMessage();
	    }
        
	    return result;
	}
	/**
	 * Polls available() instead of blocking. It waits up to 5000 ms in 100 ms steps for the first
	 * byte, then reads chunks of at most 256 bytes until available() reports zero, so bytes that
	 * arrive later are left for the next call.
	 */
	protected String debugRead(BufferedInputStream is) throws IOException {
	    
	    final int bufLength = 256;
	    final byte[] buffer = new byte[bufLength];
	    final int waitMillis = 5000;
	    
        String result = null;
	    StringBuffer serverReturned = null;
        
        int rc = -1;
        String currentRead = null;
        int available = 0;
        
        serverReturned = new StringBuffer();
        
        available = is.available();
        // wait a while for the reply to start arriving
        for (int waited = 0; available == 0 && waited < waitMillis; waited += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // An interrupt stops the wait early; available keeps its last value, and that
                // value decides the no-data check below.
                break;
            }
            available = is.available();
        }
        if (available == 0) {
            
            debug(this, "No data on wire.");
            // Returns an empty string, not an ERR: string, so callers treat a silent server as
            // success.
            return "";
        }
		
        // read until none left
        while (available > 0) {
		        
		    // Never asks for more than is available, e.g. 300 bytes available gives a 256-byte
		    // read, then a 44-byte read if nothing new arrives.
		    rc = is.read(buffer, 0, ((bufLength <= available) ? bufLength : available));
		    
		    if (rc == -1) {
  
		        break;
		    }
		    else {
		        
		        // Decoded with the platform default charset.
		        currentRead = new String(buffer, 0, rc);
		    }
		                
		    serverReturned.append(currentRead);
            
            // adjust available
            available = is.available();
        }
        
        // Builds the log text only when debugging is on.
        if (debugEnabled()) {
            
		    debug(this, "RECEIVED [" + serverReturned.length() + " bytes]: " + serverReturned.toString());
        }
        
        result = serverReturned.toString();
				
        return result;
	}

	/**
	 * Callback from the Commons Net notification interface that only logs. Codes other than the
	 * four checked leave command null, and the log then reads Received null.
	 */
	public void receivedNegotiation(int negotiation_code, int option_code) {
	    
	    String command = null;
	  	if (negotiation_code == TelnetNotificationHandler.RECEIVED_DO) {
			command = "DO";
	  	} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_DONT) {
	  		command = "DONT";
	  	} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WILL) {
	  		command = "WILL";
	  	} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WONT) {
	  		command = "WONT";
	  	}

	    debug(this, "Received " + command + " for option code " + option_code);
	}

    /* ************************************************************************ */
	/* HELPER FUNCTIONS */
	/* ************************************************************************ */

    protected String[] getArgs(String inparams) {
        
	    // Splits with the inherited parseParameters on LOCAL_DELIMITER and copies the Vector into
	    // an array of the same size.
	    Vector paramvec = this.parseParameters(inparams, LOCAL_DELIMITER, true);
	    String[] args = new String[paramvec.size()];
	    paramvec.copyInto(args);
	    
	    return args;
	}
	
    protected void checkMinimumInputParams(String[] p, int min)
			throws InvalidParamsException {
        
		// The then-branch is empty, so this throws when the array is null or shorter than min; a
		// min of 0 rejects only null.
		if (p != null && p.length >= min) {
		} else {
		    
			throw new InvalidParamsException("Invalid input params");
		}
	}

	/* ************************************************************************ */
    /* INFO */
    /* ************************************************************************ */
    
    public static final boolean debugEnabled() {
        
        // Reads the broker's static debug flag.
        return FMPluginBroker._debug;
    }

    public void doShutdown() {
        
        // Disconnects and clears the session if one is held; otherwise nothing happens.
        TelnetSession ts = getSession(DEFAULT_TELNET_CLIENT);
        
        if (ts != null) {

            debug(this, "Cleaning up telnet session(s)");
            _disconnect(null);
        }
    }
    
    /**
     * Returns text such as TelnetClient v0.1a; the parameter is not used.
     */
    public String jcLongVersion(String inparams) {
        
	    return pluginName + " v" + pluginVersion;
	}

    public String jcShortVersion(String inparams) {
        
	    return pluginVersion;    
	}
	
    public String toString() {
        
    	return pluginName + " v"+pluginVersion;
	}

}
