/*
 * A loopback server socket on a free port serves each connection with a scripted login: it prompts
 * "login: " and "Password: ", greets the user, then echoes each line after "you said: ". Tests
 * drive the TELN- functions through the broker. The closed latch lets a test wait until the server
 * has seen the client close, so tests that check closing set a fresh latch before connecting.
 */
package com.synonex.fmplugin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synonex.fm.FMPluginBroker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TELN- functions (and closing the session at shutdown) against a telnet server on a free port of this machine. */
public class TelnetFunctionsTest {

	static ServerSocket server;
	static CountDownLatch closed;

	/** Reads one line from the client, skipping telnet option negotiation (IAC verb option). */
	static String readLine(InputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		int c;
		// \r is dropped, so a CRLF-ended line reads like one ended by LF; end of stream gives
		// null, which ends the echo loop in session.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c == 255)
				in.skip(2);
			else if (c != '\r')
				line.append((char) c);
		}
		return (c == -1) ? null : line.toString();
	}

	/** Prompts "login: " and "Password: " as a telnet server does, then answers each line sent. */
	static void session(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		out.write("Test system\r\nlogin: ".getBytes());
		String user = readLine(in);
		out.write((user + "\r\nPassword: ").getBytes());
		String password = readLine(in);
		// A wrong password still gets a greeting, only marked; the tests check just the name.
		out.write(("\r\nWelcome " + user + ("secret".equals(password) ? "" : " (bad password)") + "\r\n$ ").getBytes());
		String line;
		while ((line = readLine(in)) != null)
			out.write(("you said: " + line + "\r\n$ ").getBytes());
		s.close();
		// Counted down only after the client has closed its end and this socket is closed too.
		closed.countDown();
	}

	@BeforeClass
	public static void start() throws Exception {
		FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.AcmeTelnetClient");
		// Port 0 picks a free port, reported by getLocalPort; the backlog is 5.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		SocketServer.serve(server, TelnetFunctionsTest::session);
	}

	@AfterClass
	public static void stop() throws Exception {
		FMPluginBroker.shutdown();
		server.close();
	}

	static String call(String function, String parameters) {
		return FMPluginBroker.callFunction(function, parameters);
	}

	@Test
	public void connectsLogsInSendsReceivesAndDisconnects() {
		closed = new CountDownLatch(1);
		String host = "127.0.0.1:" + server.getLocalPort();
		assertEquals("OK Connected to " + host, call("TELN-Connect", host));
		String login = call("TELN-Login", "tester|secret");
		// The session's CRLF line ends come back as \r, so "tester\r\nPassword: " shows as
		// "tester\rPassword: ".
		assertTrue(login, login.contains("login: ") && login.contains("tester\rPassword: ") && login.contains("Welcome tester\r"));

		assertEquals("OK", call("TELN-Send", "ls -l"));
		assertTrue(call("TELN-Receive", "").startsWith("you said: ls -l\r"));
		assertEquals("OK: Disconnected", call("TELN-Disconnect", ""));
		assertEquals("ERR: No session found", call("TELN-Send", "ls"));
		// Disconnecting with no session still answers OK, unlike sending.
		assertEquals("OK: no session found", call("TELN-Disconnect", ""));

		// the port can also be given on its own
		assertEquals("OK Connected to 127.0.0.1:" + server.getLocalPort(), call("TELN-Connect", "127.0.0.1|" + server.getLocalPort()));
		call("TELN-Disconnect", "");
	}

	@Test
	public void badConnectionsAndParametersAnswerErrors() throws Exception {
		assertEquals("ERR: Invalid port number [telnet]", call("TELN-Connect", "127.0.0.1:telnet"));
		assertEquals("ERR: Invalid port number [-1]", call("TELN-Connect", "127.0.0.1|-1"));
		// Binding and closing a socket yields a port nothing listens on, so the connect is
		// refused.
		ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		unused.close();
		assertTrue(call("TELN-Connect", "127.0.0.1:" + unused.getLocalPort()).startsWith("ERR: java.net.ConnectException"));
		assertTrue(call("TELN-Login", "tester|secret").startsWith("ERR: "));
		assertTrue(call("TELN-Connect", "").startsWith("ERR: Invalid or missing parameters"));
		assertTrue(call("TELN-Login", "tester").startsWith("ERR: Invalid or missing parameters"));
		assertTrue(call("TELN-Send", "").startsWith("ERR: Invalid or missing parameters"));
	}

	@Test
	public void unloadingThePluginsClosesTheSession() throws Exception {
		closed = new CountDownLatch(1);
		assertTrue(call("TELN-Connect", "127.0.0.1:" + server.getLocalPort()).startsWith("OK"));
		call("TELN-Login", "tester|secret");
		// Unloading is expected to close the socket, which ends the session's read loop so it
		// counts the latch down within five seconds.
		FMPluginBroker.shutdown();
		try {
			assertTrue(closed.await(5, TimeUnit.SECONDS));
		} finally {
			// Reloaded so later tests and the class's final shutdown find the plug-in again.
			FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.AcmeTelnetClient");
		}
	}
}
