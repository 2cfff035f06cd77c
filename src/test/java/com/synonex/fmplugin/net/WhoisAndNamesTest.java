package com.synonex.fmplugin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Whois against a server on port 43 of this machine, and name look-ups. */
public class WhoisAndNamesTest {

	static ServerSocket whoisServer;
	static NetTools netTools;

	/** Answers each query with two lines; the query "slow" is answered after two seconds. */
	static void answer(Socket s) throws Exception {
		// Whois sends the query as one line, so only the first line is read; echoing it in the
		// reply lets each test tell its own answer apart.
		String query = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		// Two seconds is longer than the 500 ms timeout set in whoisMistakesAndTimeouts but is
		// still waited out by the default timeout in whoisAnswersNowOrByThreadID.
		if (query.equals("slow"))
			Thread.sleep(2000);
		s.getOutputStream().write(("Domain: " + query + "\r\nStatus: active\r\n").getBytes());
		s.close();
	}

	@BeforeClass
	public static void start() throws Exception {
		netTools = (NetTools) FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.NetTools");
		// Port 43 is the standard whois port, so lookups need no port in their parameters; the
		// backlog is 5, and the socket listens on loopback only.
		whoisServer = new ServerSocket(43, 5, InetAddress.getByName("127.0.0.1"));
		SocketServer.serve(whoisServer, WhoisAndNamesTest::answer);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The plug-ins are unloaded before the whois server closes.
		FMPluginBroker.shutdown();
		whoisServer.close();
	}

	static String call(String function, String parameters) {
		return FMPluginBroker.callFunction(function, parameters);
	}

	@Test
	public void whoisAnswersNowOrByThreadID() {
		// Each "\r\n" from answer arrives as a single "\r".
		assertEquals("Domain: example.com\rStatus: active\r", call("NETT-Whois", "example.com|127.0.0.1"));
		// the public method hands on the server's text with FileMaker's line ends
		String direct = netTools.Whois("example.net|127.0.0.1");
		assertTrue(direct, direct.startsWith("Domain: example.net\r") && direct.contains("Status: active\r") && direct.indexOf('\n') < 0);

		// A third parameter makes the call return "OK" at once and keep the result under that ID;
		// after the first fetch the second returns empty.
		assertEquals("OK", call("NETT-Whois", "example.org|127.0.0.1|lookup1"));
		assertEquals("Domain: example.org\rStatus: active\r", call("NETT-WhoisGetResults", "lookup1"));
		assertEquals("", call("NETT-WhoisGetResults", "lookup1"));
		assertEquals("ERR: missing whois thread ID parameter.", call("NETT-WhoisGetResults", ""));

		// with no timeout set, a lookup is waited for up to the default one
		WhoIS lookup = new WhoIS("slow", "127.0.0.1", null);
		// getWhoisResults is expected to wait through the server's two-second delay.
		lookup.start();
		assertEquals("Domain: slow\rStatus: active\r", lookup.getWhoisResults());
	}

	@Test
	public void whoisMistakesAndTimeouts() {
		assertEquals("ERR: missing whois search string", call("NETT-Whois", ""));
		assertEquals("ERR: missing whois search string", netTools.Whois(""));
		assertEquals("ERR: whois timeout must be > 0", call("NETT-SetWhoisTimeout", "0"));
		assertEquals("ERR: timeout value couldn't be parsed.", call("NETT-SetWhoisTimeout", "soon"));
		assertEquals("OK: whois timeout changed to 500", call("NETT-SetWhoisTimeout", "500"));
		try {
			// With a 500 ms timeout the message reports 0 seconds, so 500 ms shows as 0 whole
			// seconds.
			assertEquals("ERR: Whois lookup timed out after 0 seconds to 127.0.0.1", call("NETT-Whois", "slow|127.0.0.1"));
		} finally {
			// JUnit 4 runs tests in no fixed order, so the timeout is reset even if the assertion
			// fails.
			call("NETT-SetWhoisTimeout", "10000");
		}
	}

	@Test
	public void namesAndAddressesAreLookedUp() throws Exception {
		assertEquals("127.0.0.1", call("NETT-LookupAddress", "localhost"));
		// The reverse lookup of the loopback address is expected to give the name back.
		assertEquals("localhost", call("NETT-LookupAddress", "127.0.0.1"));
		assertTrue(call("NETT-LookupAddress", "").startsWith("ERR: "));
		assertEquals(InetAddress.getLocalHost().getHostAddress(), call("NETT-GetLocalHost", ""));
	}

	@Test
	public void versions() {
		assertEquals("NetTools v3.0.8", call("NETT-LongVersion", ""));
		assertEquals("3.0.8", call("NETT-ShortVersion", ""));
	}
}
