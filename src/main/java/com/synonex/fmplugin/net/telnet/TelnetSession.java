/*
 * Wraps an Apache Commons Net TelnetClient together with a host, login credentials and a session
 * name, and hands out streams for that client. Both stream getters first check that a client
 * exists and is connected, and throw MissingConnectionException otherwise, so the client must be
 * connected before streams are requested. Session names are compared without regard to case
 * through the equals(String) overload.
 */
package com.synonex.fmplugin.net.telnet;

import com.synonex.fmplugin.net.AcmeTelnetClient;
import com.synonex.fmplugin.net.MissingConnectionException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.ToNetASCIIOutputStream;
import org.apache.commons.net.telnet.TelnetClient;

public class TelnetSession {
	
	/* The actual telnet client object */
	private TelnetClient Client = null;
	
	/* A name is associated with the session */
	private String SessionName = null;
	
	/* Other NC / login credentials  */
	private int Port = AcmeTelnetClient.DEFAULT_TELNET_PORT;
	/**
	 * Port defaults to AcmeTelnetClient.DEFAULT_TELNET_PORT and no constructor here changes it.
	 */
	private String Host = null;
	private String Username = null;
	private String Password = null;
	private boolean Keepalive = false;
	
	private Object History = null;

	public TelnetSession(TelnetClient client, String host, String username, String password) {
		this(client, host, username, password, host);
	}
	
	public TelnetSession(TelnetClient client, String host, String username, String password, String sessionName) {
		Client = client;
		Host = host;
		Password = password;
		Username = username;
		SessionName = sessionName;	
	}

	public TelnetClient getClient() {
		return Client;
	}
	public void setName(String SessionName) {
		this.SessionName = SessionName;
	}

	public String getName() {
		return SessionName;
	}

	/**
	 * This overloads rather than overrides Object.equals, so equals(Object) calls and hash-based
	 * collections still compare by identity; a null name on either side gives false.
	 */
	public boolean equals(String SessionName) {
		if (this.SessionName == null || SessionName == null)
			return false;

		return this.SessionName.equalsIgnoreCase(SessionName);
	}

	
	public void setUsername(String Username) {
		this.Username = Username;
	}

	public void setPassword(String Password) {
		this.Password = Password;
	}

	public void setCredentials(String Username, String Password) {
		setPassword(Password);
		setUsername(Username);
	}

	public String getHost() {
		return Host;
	}

	/**
	 * Returns a buffered stream for reading from this session.
	 */
	public BufferedInputStream getInputStream() throws MissingConnectionException {
		if (Client == null) {
			throw new MissingConnectionException("No client session established.");
		} else if (!Client.isConnected()) {
			throw new MissingConnectionException("Not connected to server.");
		} 
		
		// Reuses the client's stream when it is already buffered; otherwise each call wraps it in
		// a new BufferedInputStream with its own separate buffer.
		InputStream CurrentInStream = Client.getInputStream();
		if (CurrentInStream instanceof BufferedInputStream) {
			return (BufferedInputStream)CurrentInStream;
		} else {
			return new BufferedInputStream(CurrentInStream);
		}
	}
	
	/**
	 * Returns an output stream for writing to this session.
	 */
	public OutputStream getOutputStream() throws MissingConnectionException {
		if (Client == null) {
			throw new MissingConnectionException("No client session established.");
		} else if (!Client.isConnected()) {
			throw new MissingConnectionException("Not connected to server.");
		} 
		// A new NETASCII wrapper is made on each call, turning newlines written by callers into
		// the CR LF pairs Telnet expects.
		return new ToNetASCIIOutputStream(Client.getOutputStream());
	}
	
	/**
	 * Unlike the stream getters, this check reports a missing client as false instead of throwing.
	 */
	public boolean isConnected() {
		if (Client == null) {
			return false;
		} else {
			return Client.isConnected();
		}
	}
}
