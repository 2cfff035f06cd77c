/*
 * Serves one handler over plain HTTP and over HTTPS with a certificate made at start-up, both on
 * free loopback ports, and drives the NETT- web functions through the broker. The plug-in keeps
 * the last response, the open form, the cookies and its settings between calls, so each test makes
 * a request and then asks for its parts, and a test that changes a setting restores it in a
 * finally block.
 */
package com.synonex.fmplugin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Web requests, forms, cookies, downloads, HTTPS and encoding, through the broker. */
public class WebFunctionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static HttpServer http;
	static HttpsServer https;
	static String base;

	/** /page, /redirect (to /page), /cookie (sets one), /slow, and anything else echoes the request */
	static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String body;
		if (path.equals("/redirect")) {
			ex.getResponseHeaders().add("Location", "/page");
			// A length of -1 sends no body, so the client sees only the status and the Location
			// header.
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		} else if (path.equals("/slow")) {
			try { Thread.sleep(3000); } catch (InterruptedException e) { }
			body = "late";
		} else if (path.equals("/page")) {
			ex.getResponseHeaders().add("X-Test", "yes");
			body = "Hello, web!";
		} else {
			if (path.equals("/cookie"))
				ex.getResponseHeaders().add("Set-Cookie", "flavour=oatmeal; Path=/");
			// A header that was not sent is echoed as null, which the tests use to see that a
			// header went with one request only.
			body = "method=" + ex.getRequestMethod()
				+ "\nauthorization=" + ex.getRequestHeaders().getFirst("Authorization")
				+ "\ncustom=" + ex.getRequestHeaders().getFirst("X-Custom")
				+ "\ncookie=" + ex.getRequestHeaders().getFirst("Cookie")
				+ "\ntype=" + ex.getRequestHeaders().getFirst("Content-Type")
				+ "\nbody=" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		}
		ex.getResponseHeaders().add("Content-Type", "text/plain");
		// ISO-8859-1 gives one byte per character, so the declared length matches the string
		// length.
		byte[] b = body.getBytes("ISO-8859-1");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@BeforeClass
	public static void start() throws Exception {
		FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.NetTools");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", WebFunctionsTest::serve);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();

		// a self-signed certificate for 127.0.0.1, made now; its host is only in its CN
		File ks = File.createTempFile("nettools", ".jks");
		// keytool is handed a path with no file yet; it would not take the empty temporary file as
		// a keystore.
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-alias", "test",
			"-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		// keytool writes PKCS12 by default, whatever the file's extension.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", WebFunctionsTest::serve);
		https.start();
		ks.delete();
	}

	@AfterClass
	public static void stop() {
		FMPluginBroker.shutdown();
		http.stop(0);
		https.stop(0);
	}

	static String call(String function, String parameters) {
		return FMPluginBroker.callFunction(function, parameters);
	}

	@Test
	public void fetchesAPageAndItsDetails() {
		assertEquals("OK", call("NETT-HTTPGet", base + "/page|10"));
		assertEquals("Hello, web!", call("NETT-GetResponseData", ""));
		// The start counts from 1: in "Hello, web!" position 4 is the second l, and three
		// characters from there give "lo,".
		assertEquals("lo,", call("NETT-GetResponseData", "4|3"));
		assertEquals("11", call("NETT-GetResponseLength", ""));
		assertEquals("text/plain", call("NETT-GetContentType", ""));
		// The server sends header names with only the first letter capitalized, so X-Test arrives
		// as X-test; a single lookup ignores case, and a missing header answers an empty string.
		assertTrue(call("NETT-GetResponseHeaders", "").contains("X-test: yes\r"));
		assertEquals("yes", call("NETT-GetResponseHeader", "x-test"));
		assertEquals("", call("NETT-GetResponseHeader", "X-Missing"));

		assertEquals("OK", call("NETT-HTTPGet", base + "/redirect"));
		assertEquals(base + "/page", call("NETT-GetURL", ""));
		assertEquals("Hello, web!", call("NETT-GetResponseData", ""));

		assertTrue(call("NETT-SetFollowRedirects", "false").startsWith("OK"));
		try {
			assertEquals("OK", call("NETT-HTTPGet", base + "/redirect"));
			assertEquals(base + "/redirect", call("NETT-GetURL", ""));
			assertEquals("/page", call("NETT-GetResponseHeader", "Location"));
		} finally {
			// Following redirects is a plug-in setting that outlasts this test, so it is turned
			// back on even when an assertion fails.
			call("NETT-SetFollowRedirects", "true");
		}
	}

	@Test
	public void credentialsAndHeadersGoWithTheNextRequestOnly() {
		// The password holds a colon and a space; both go into the Basic header unchanged, joined
		// to the user by a colon.
		call("NETT-SetRealmCredentials", "user|pa:ss word");
		call("NETT-AddRequestHeader", "X-Custom|one");
		assertEquals("OK", call("NETT-HTTPGet", base + "/echo"));
		String echo = call("NETT-GetResponseData", "");
		assertTrue(echo, echo.contains("authorization=Basic "
			+ Base64.getEncoder().encodeToString("user:pa:ss word".getBytes()) + "\n"));
		assertTrue(echo, echo.contains("custom=one"));

		assertEquals("OK", call("NETT-HTTPGet", base + "/echo"));
		echo = call("NETT-GetResponseData", "");
		assertTrue(echo, echo.contains("authorization=null") && echo.contains("custom=null"));
		assertTrue(call("NETT-AddRequestHeader", "X-Custom").startsWith("ERR: "));

		// a request refused for its URL still takes them
		call("NETT-AddRequestHeader", "X-Custom|two");
		assertTrue(call("NETT-HTTPGet", "notaurl").startsWith("ERR: Invalid URL"));
		assertEquals("OK", call("NETT-HTTPGet", base + "/echo"));
		assertTrue(call("NETT-GetResponseData", "").contains("custom=null"));
	}

	@Test
	public void traceIsPrintedWhileTurnedOn() {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// The trace goes to standard output, so it is captured here and the original stream put
		// back in the finally block.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			assertTrue(call("NETT-SetTraceHTTPExecution", "true").startsWith("OK"));
			call("NETT-HTTPGet", base + "/page");
			assertTrue(call("NETT-SetTraceHTTPExecution", "false").startsWith("OK"));
			call("NETT-HTTPGet", base + "/page");
		} finally {
			System.setOut(out);
		}
		// one trace, of the first request only
		assertEquals(printed.toString(), 1, printed.toString().split("Response: 200 OK").length - 1);
	}

	@Test
	public void cookiesFromAResponseGoWithLaterRequests() {
		assertEquals("OK", call("NETT-HTTPGet", base + "/cookie"));
		assertEquals("OK", call("NETT-HTTPGet", base + "/echo"));
		// The cookie set by /cookie is kept by the plug-in and sent with a later request to
		// another path on the same host.
		assertTrue(call("NETT-GetResponseData", "").contains("cookie=flavour=oatmeal"));
	}

	@Test
	public void formsAreEncodedSubmittedAndCleared() throws Exception {
		call("NETT-NewForm", "");
		call("NETT-AddField", "name|John Doe");
		// Fields after the first are joined back with pipes, so the value is "a|b"; encoding turns
		// the space into + and the pipe into %7C.
		call("NETT-AddField", "pipe|a|b");
		assertEquals("name=John+Doe&pipe=a%7Cb", call("NETT-GetEncodedForm", ""));
		assertEquals("OK", call("NETT-SubmitForm", base + "/echo|10"));
		String echo = call("NETT-GetResponseData", "");
		assertTrue(echo, echo.contains("method=POST") && echo.contains("body=name=John+Doe&pipe=a%7Cb"));
		assertTrue(echo.contains("type=application/x-www-form-urlencoded"));
		assertEquals("ERR: No web form opened", call("NETT-GetEncodedForm", ""));

		File upload = tmp.newFile("upload.txt");
		// The byte 0xFF checks that the file's bytes reach the encoded form unchanged.
		Files.write(upload.toPath(), "file bytes\u00ff".getBytes("ISO-8859-1"));
		// No NewForm comes first: adding a field opens a form when none is open, as the
		// GetEncodedForm call below shows.
		call("NETT-AddField", "title|report");
		assertTrue(call("NETT-AddFileField", "doc|" + upload.getPath()).startsWith("OK"));
		String encoded = call("NETT-GetEncodedForm", "");
		assertTrue(encoded, encoded.contains("filename=\"upload.txt\"") && encoded.contains("\r\n\r\nfile bytes\u00ff\r\n--"));
		// The file is rewritten after it was added and the submitted body carries the new content,
		// so the file is read when the form is sent.
		Files.write(upload.toPath(), "file bytes".getBytes());
		assertEquals("OK", call("NETT-SubmitForm", base + "/echo"));
		echo = call("NETT-GetResponseData", "");
		assertTrue(echo, echo.contains("type=multipart/form-data; boundary="));
		assertTrue(echo, echo.contains("name=\"title\"\r\n\r\nreport") && echo.contains("\r\n\r\nfile bytes\r\n--"));
		assertTrue(call("NETT-AddFileField", "doc|" + upload.getPath() + ".missing").startsWith("ERR: File not found"));

		call("NETT-SetFormData", "<raw>data</raw>");
		assertEquals("OK", call("NETT-SubmitForm", base + "/echo"));
		assertTrue(call("NETT-GetResponseData", "").endsWith("body=<raw>data</raw>"));

		// a form sent to a bad URL is used up as well
		call("NETT-AddField", "name|x");
		assertTrue(call("NETT-SubmitForm", "notaurl").startsWith("ERR: Invalid URL"));
		assertEquals("ERR: No web form opened", call("NETT-GetEncodedForm", ""));
	}

	@Test
	public void downloadsGoToFiles() throws Exception {
		File target = tmp.newFile("page.txt");
		// The file exists and no overwrite flag is given, so it is refused, and the next request
		// leaves it empty.
		assertTrue(call("NETT-SetDownloadFile", target.getPath()).startsWith("ERR: "));
		// a refused file is not written
		assertEquals("OK", call("NETT-HTTPGet", base + "/page"));
		assertEquals(0, target.length());
		assertEquals("OK", call("NETT-SetDownloadFile", target.getPath() + "|true"));
		assertEquals("OK", call("NETT-HTTPGet", base + "/page"));
		assertEquals("Hello, web!", new String(Files.readAllBytes(target.toPath())));
		// With a download file set, the body goes there and GetResponseData answers an error
		// instead.
		assertTrue(call("NETT-GetResponseData", "").startsWith("ERR: Content saved to local file: "));

		assertEquals("OK", call("NETT-HTTPGet", base + "/page"));
		File saved = new File(tmp.getRoot(), "saved.txt");
		// Saves the last response into a new file; saving over it again needs the true flag.
		assertTrue(call("NETT-SaveDownloadToFile", saved.getPath()).startsWith("OK: 11 bytes"));
		assertEquals("Hello, web!", new String(Files.readAllBytes(saved.toPath())));
		assertTrue(call("NETT-SaveDownloadToFile", saved.getPath() + "|false").startsWith("ERR: "));
		assertTrue(call("NETT-SaveDownloadToFile", saved.getPath() + "|true").startsWith("OK"));
	}

	@Test
	public void httpsTrustsAnyCertificateButNotAnotherHost() {
		assertEquals("OK", call("NETT-HTTPGet", "https://127.0.0.1:" + https.getAddress().getPort() + "/page|10"));
		assertEquals("Hello, web!", call("NETT-GetResponseData", ""));
		// the certificate is for 127.0.0.1, not for localhost
		assertTrue(call("NETT-HTTPGet", "https://localhost:" + https.getAddress().getPort() + "/page|10").startsWith("ERR: "));
	}

	@Test
	public void encodesTextForUrls() {
		assertEquals("a+b%26c", call("NETT-EncodeURL", "a b&c"));
		assertEquals("", call("NETT-EncodeURL", ""));
	}

	@Test
	public void badRequestsAnswerErrors() {
		assertEquals("ERR: No URL specified", call("NETT-HTTPGet", ""));
		assertTrue(call("NETT-HTTPGet", "notaurl").startsWith("ERR: Invalid URL"));
		// /slow takes three seconds, so a limit of 1 ends the request first.
		assertTrue(call("NETT-HTTPGet", base + "/slow|1").startsWith("ERR: Request did not finish"));
		assertTrue(call("NETT-HTTPPost", base + "/echo").startsWith("ERR: No longer supported"));
	}
}
