/*
 * Runs one whois query on its own thread: run calls whois, which opens a TCP connection to the
 * server on port 43, sends the query and collects every reply line. The result is stored in a
 * volatile field that getWhoisResults polls from another thread until it is set or the timeout
 * passes. If a WhoisNotification is set and ReturnResults is true, the result is also pushed to it
 * with the thread id. whois reads the query and server when it starts, so set them before start.
 */
package com.synonex.fmplugin.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * Whois Client Library
 * 
 */


public class WhoIS extends Thread {    
    
    protected String Query = ""; 
    protected String WhoisServer = "rs.internic.net"; 
    protected WhoisNotification Notifier = null;
    protected String ThreadID = null;
    protected boolean ReturnResults=true;
    
    /**
     * Start of the timeout window; set at construction and reset by setWhoisTimeout.
     */
    private long StartMilliseconds = System.currentTimeMillis();
    private long WhoisTimeout = 10000;
    
    /**
     * volatile so a thread polling getWhoisResults sees the value that run writes; null means no
     * result yet.
     */
    private volatile String WhoisResults = null;
     
	public WhoIS() {
        
        super();
	}
	
    public WhoIS(String xquery, String server, String threadID) {
        
        super();
        
    	setQuery(xquery);
    	setWhoisServer(server);
    	setThreadId(threadID);
    }

    public void run() {
        
		String results = null;
		
	    try {
	        
		    results = whois();
		    WhoisResults = results;
		    
		    if (Notifier != null 
	            && ReturnResults) {
	            
		        Notifier.whoisNotify(results, getThreadId());
		    }
	    } catch (Exception e) {
	        
	        System.out.println("Whois Exception: " + e.getMessage());
	    }
	}
	
	public void setReturnResults(boolean value) {
	    
		ReturnResults = value;
	}
	
	public String getWhoisResults() {
	    
	    // Polls every 200 ms until a result arrives or the timeout passes; an interrupt only logs
	    // and keeps waiting, and a timeout returns an empty string.
	    while (WhoisResults == null && !timeoutPassed()) {
	        try {
        	    Thread.sleep(200);
        	} catch (InterruptedException ie) {
        	    System.out.println("WhoisResults wait interrupted");
        	}
	    }
	    if (WhoisResults == null) {
	        
	        return "";
	    }
		return WhoisResults;
	}
	
	public void setWhoisNotification(WhoisNotification whoisNotifier) {
	    
		Notifier = whoisNotifier;
	}
	
	public String whois() {
	    
		final int WHOIS_PORT = 43;		               
		Socket Server=null;
		PrintWriter out=null;
		BufferedReader in=null;
		String sargs=Query;
		// The query is sent ending in CR LF, and reply lines are joined with a carriage return.
		String crlf="\r";
		String host=WhoisServer;
	    StringBuffer response = new StringBuffer();
	    
	    // Use the default server if none was set
	    if (host == null || host.length()==0) {
			host = "rs.internic.net"; 
	    }
	    
	    // open socket, send the params, and get the result.
		try {
		
			Server = new Socket(host, WHOIS_PORT);
			out = new PrintWriter(new OutputStreamWriter(Server.getOutputStream()));
			in = new BufferedReader (new InputStreamReader(Server.getInputStream()));
			
			out.print(sargs + crlf + "\n");
			out.flush();
			
			String line = null;
		    // Reads until the server closes the connection.
		    while ((line = in.readLine()) != null) {
	            
		        response.append(line + crlf);
		    }
            
		} catch (SocketException se) {
	        // Errors come back as the exception text, so callers receive it in place of a reply.
	        return se.toString();
		} catch (IOException ioe) {
	        return ioe.toString();
		} finally {
            
            try {
                
                if (Server != null) Server.close();
            } catch (Exception ex) {
                /* IGNORE */
            }
		}
	
		return response.toString();
	}
    
	public void setThreadId(String threadID) {
		ThreadID = threadID;
	}
	
	public String getThreadId() {
		return ThreadID;
	}
	
	public void setWhoisTimeout(long value) {
	    
	    // Restarts the window even when value is zero or negative, in which case the earlier
	    // timeout is kept.
	    StartMilliseconds = System.currentTimeMillis();
	    if (value > 0) {
	        
	        WhoisTimeout = value;
	    }
	}
	
	public boolean timeoutPassed() {
	    
	    // e.g. start 1000 and timeout 10000 give true only once the clock passes 11000.
	    return (System.currentTimeMillis() > WhoisTimeout+StartMilliseconds);
	}
	
    public long getRemainingTime() {
        
        // Negative once the timeout has passed.
        return WhoisTimeout + StartMilliseconds - System.currentTimeMillis();
    }
	
	public void setWhoisServer(String host) {
		// Null is ignored and the current server is kept.
		if (host != null) {
			WhoisServer = host;
		}
	}
	
	public String getWhoisServer() {
		return WhoisServer;
	}

	public void setQuery(String xquery) {
		
	    if (xquery != null) {
			Query = xquery;
	    }
	}
	
	public String getQuery() {
		return Query;
	}
}
