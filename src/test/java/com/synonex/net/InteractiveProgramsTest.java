/*
 * Runs the command-line programs WebForm and AcmeWebClient as a user would, swapping System.in and
 * System.out for in-memory streams, then searches what they printed. One test starts a JDK
 * HttpServer on a free loopback port for the client to fetch, and another checks AcmeWebClient's
 * wildcard host-name rule directly.
 */
package com.synonex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

/** AcmeWebClient and WebForm, typed on standard input as a user does; and AcmeWebClient's host-name rule for HTTPS. */
public class InteractiveProgramsTest {

	/**
	 * Runs a program with the typed text as its input and returns what it printed.
	 */
	static String run(Runnable program, String typed) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally restores the real streams even if the program throws, so later tests and
		// JUnit still print to the console; autoflush makes sure every printed line reaches the
		// buffer.
		try {
			System.setIn(new ByteArrayInputStream(typed.getBytes()));
			System.setOut(new PrintStream(printed, true));
			program.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void webFormBuildsAndDumpsAForm() throws Exception {
		String printed = run(() -> WebForm.main(new String[0]), "add name John Doe\nadd city Paris\nadd a 1\ndump\nq\n");
		// 28 is the length of "name=John+Doe&city=Paris&a=1": 13 + 1 + 10 + 1 + 3, with the space
		// written as "+".
		assertTrue(printed, printed.contains("Content-Length: 28\nContent-Type: application/x-www-form-urlencoded\nname=John+Doe&city=Paris&a=1\n"));
		assertTrue(printed.endsWith("Bye.\n"));

		// the length given is that of the bytes written, here with a file and a two-byte letter
		File upload = File.createTempFile("upload", ".txt");
		File dumped = File.createTempFile("form", ".txt");
		try {
			Files.write(upload.toPath(), "file bytes".getBytes());
			// "ü" is one char but more than one byte in a multi-byte encoding, so a length counted
			// in chars would come out smaller than the bytes written.
			run(() -> WebForm.main(new String[0]), "addfile doc " + upload + "\nadd city Z\u00fcrich\ndumptofile " + dumped + "\nq\n");
			// ISO-8859-1 maps each byte to one char, so the body's String length equals its byte
			// count.
			String dump = new String(Files.readAllBytes(dumped.toPath()), "ISO-8859-1");
			int headerEnd = dump.indexOf("\r\n");
			assertEquals(dump.substring(headerEnd + 2).length(), Integer.parseInt(dump.substring("Content-Length: ".length(), headerEnd)));
		} finally {
			upload.delete();
			dumped.delete();
		}
	}

	@Test
	public void acmeWebClientFetchesAndPrintsAPage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = "<html>Acme page</html>".getBytes();
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html";
			String printed = run(() -> AcmeWebClient.main(new String[0]), "g " + url + "\nc\nct\nf\nadd a 1\ndump\nq\n");
			// The five checks look for the status text, the page body, its content type, its path
			// and the added form field.
			assertTrue(printed, printed.contains("OK\n"));
			assertTrue(printed, printed.contains("<html>Acme page</html>\n"));
			assertTrue(printed, printed.contains("text/html\n"));
			assertTrue(printed, printed.contains("/index.html\n"));
			assertTrue(printed, printed.contains("\na=1\n"));
			assertTrue(printed.endsWith("Bye.\n"));

			// run is expected to finish the fetch before returning, since responseCode is read
			// right after.
			AcmeWebClient client = new AcmeWebClient(url, null, null);
			client.run();
			assertEquals(200, client.responseCode);
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void wildcardCertificatesCoverOnlyTheirDomain() {
		AcmeWebClient client = new AcmeWebClient();
		assertTrue(client.verifyHostname("www.example.com", "*.example.com"));
		assertFalse(client.verifyHostname("www.example.org", "*.example.com"));
		// A wildcard stands for exactly one label, so "a.b" does not match "*".
		assertFalse(client.verifyHostname("a.b.example.com", "*.example.com"));
		assertFalse(client.verifyHostname("www.example.com", "*.com"));
		assertFalse(client.verifyHostname("www.example.com", "other.example.com"));
	}
}
