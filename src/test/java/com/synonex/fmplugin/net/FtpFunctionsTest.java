/*
 * Runs an embedded Apache FtpServer with one writable user whose home is a temporary directory,
 * loads NetTools once, and drives the NETT-FTP functions through the broker. Results are checked
 * both in the answers and in the server's files on disk. The plug-in holds one connection between
 * calls, so every test connects itself and the @After step disconnects, while @Before empties the
 * home so listings and existence checks start from nothing. The last test unloads the plug-ins and
 * loads NetTools again, so the class's final shutdown still finds it.
 */
package com.synonex.fmplugin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FTP functions (and closing the connection at shutdown) against an FTP server on port 21 of this machine. */
public class FtpFunctionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static FtpServer server;
	static File home;
	/**
	 * The exact answer of an FTP function called while no connection is open, FTPIsConnected and
	 * FTPDisconnect included.
	 */
	static final String NO_CONNECTION = "ERR: Invalid state. No connection to an FTP server. Please use FTPConnect first.";

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("ftphome").toFile();
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission is what lets the tests store, rename, delete and make directories.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// The FTPConnect parameters carry only a host, user and password, so the server listens on
		// the standard FTP port.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.NetTools");
	}

	@AfterClass
	public static void stop() {
		FMPluginBroker.shutdown();
		server.stop();
	}

	@Before
	public void emptyHome() throws Exception {
		// Files.walk yields a directory before its contents, so the reversed order deletes files
		// before the directories holding them, which could not be deleted while non-empty.
		for (File f : home.listFiles())
			Files.walk(f.toPath()).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@After
	public void disconnect() {
		// Runs after each test, failed ones too, so the next one starts unconnected; the answer is
		// ignored because it is an error when nothing was connected.
		call("NETT-FTPDisconnect", "");
	}

	static String call(String function, String parameters) {
		return FMPluginBroker.callFunction(function, parameters);
	}

	static void connect() {
		assertEquals("OK", call("NETT-FTPConnect", "127.0.0.1|tester|secret"));
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		connect();
		assertEquals("YES", call("NETT-FTPIsConnected", ""));
		assertTrue(call("NETT-FTPGetSystemName", "").startsWith("UNIX"));
		assertEquals("OK", call("NETT-FTPDisconnect", ""));
		// Once disconnected, FTPIsConnected answers the no-connection error rather than NO.
		assertEquals(NO_CONNECTION, call("NETT-FTPIsConnected", ""));

		// 530 is the FTP reply for a refused login, and the reply code leads the error text.
		assertTrue(call("NETT-FTPConnect", "127.0.0.1|tester|wrong").startsWith("ERR: 530"));
		call("NETT-FTPDisconnect", "");
		// The fourth field is the timeout; a wrong password fails as it does with FTPConnect.
		assertTrue(call("NETT-FTPConnectWithTimeout", "127.0.0.1|tester|wrong|5").startsWith("ERR: 530"));
		// a timed connect replaces the previous one
		assertEquals("OK", call("NETT-FTPConnectWithTimeout", "127.0.0.1|tester|secret|5"));
		assertEquals("/", call("NETT-FTPPrintWorkingDirectory", ""));
		call("NETT-FTPDisconnect", "");
		// nothing listens there
		assertTrue(call("NETT-FTPConnectWithTimeout", "127.0.0.2|tester|secret|5").startsWith("ERR: "));

		// one client connects again after a disconnect
		AcmeFTPClient client = new AcmeFTPClient();
		// The client used directly: connect returns true on success, and the same instance can
		// connect again after a disconnect.
		assertTrue(client.connect("127.0.0.1", "tester", "secret"));
		client.disconnect();
		assertTrue(client.connect("127.0.0.1", "tester", "secret"));
		client.disconnect();
	}

	@Test
	public void storesListsAndDescribesFiles() throws Exception {
		File local = tmp.newFile("local.txt");
		Files.write(local.toPath(), "12345".getBytes());
		connect();
		// The first field names the remote file and the rest, pipes included, is the content, so
		// "data.txt|one|two" stores "one|two".
		assertEquals("OK", call("NETT-FTPStoreData", "data.txt|one|two"));
		// ASCII, the default type, sends a line (stored with the server's line end); binary keeps the bytes
		assertEquals("one|two\n", new String(Files.readAllBytes(new File(home, "data.txt").toPath())));
		// Binary type stays set for the rest of this connection.
		assertEquals("OK", call("NETT-FTPBinary", ""));
		assertEquals("OK", call("NETT-FTPStoreData", "data.txt|one|two"));
		assertEquals("one|two", new String(Files.readAllBytes(new File(home, "data.txt").toPath())));
		assertEquals("OK", call("NETT-FTPStoreFile", local.getPath() + "|remote.txt"));
		// Given only a local path, the file is stored under its own name, local.txt, as the
		// listing below shows.
		assertEquals("OK", call("NETT-FTPStoreFile", local.getPath()));

		String names = call("NETT-FTPListFiles", "");
		// A listing answers "OK: " and the count, then one name per entry, each ended by \r; here
		// the three are data.txt, remote.txt and local.txt.
		assertTrue(names, names.startsWith("OK: 3\r") && names.contains("\rremote.txt\r") && names.contains("local.txt\r"));
		String longFormat = call("NETT-FTPListFilesLongFormat", "/");
		assertTrue(longFormat, longFormat.startsWith("OK: 3\r-") && longFormat.contains(" remote.txt\r"));
		// Entries are numbered from 1 and taken from the last long-format listing, so entry 1 is
		// the line right after the count, and 4 lies past the three entries.
		String first = call("NETT-FTPListingGetFileInfo", "1");
		assertTrue(first, longFormat.startsWith("OK: 3\r" + first + "\r"));
		assertEquals("ERR: Index out of range", call("NETT-FTPListingGetFileInfo", "4"));

		assertEquals("YES", call("NETT-FTPFileExists", "remote.txt"));
		assertEquals("NO", call("NETT-FTPFileExists", "nothere.txt"));
		// Five bytes, from the "12345" written to local.txt.
		assertEquals("5", call("NETT-FTPFileSize", "remote.txt"));
		assertEquals("NO", call("NETT-FTPIsDirectory", "remote.txt"));
		assertEquals("NO", call("NETT-FTPIsSymbolicLink", "remote.txt"));
		// Owner and group depend on the server, so only their presence is checked.
		assertTrue(call("NETT-FTPGetFileOwner", "remote.txt").length() > 0);
		assertTrue(call("NETT-FTPGetFileGroup", "remote.txt").length() > 0);
		assertTrue(call("NETT-FTPFileSize", "nothere.txt").startsWith("ERR: "));
	}

	@Test
	public void retrievesFilesAndText() throws Exception {
		Files.write(new File(home, "notes.txt").toPath(), "line one\r\nline two\r\n".getBytes());
		connect();
		File local = new File(tmp.getRoot(), "copy.txt");
		// In ASCII type the file's CRLF line ends arrive as \n.
		assertEquals("OK", call("NETT-FTPRetrieveFile", "notes.txt|" + local.getPath()));
		assertEquals("line one\nline two\n", new String(Files.readAllBytes(local.toPath())));
		// A third field of false refuses to replace the local file the previous call wrote.
		assertTrue(call("NETT-FTPRetrieveFile", "notes.txt|" + local.getPath() + "|false").startsWith("ERR: "));
		assertEquals("OK", call("NETT-FTPBinary", ""));
		assertEquals("OK", call("NETT-FTPRetrieveFile", "notes.txt|" + local.getPath() + "|true"));
		assertEquals("line one\r\nline two\r\n", new String(Files.readAllBytes(local.toPath())));
		// FTPRetrieveFileData answers with \n line ends even though binary type is now set.
		assertEquals("line one\nline two\n", call("NETT-FTPRetrieveFileData", "notes.txt"));
		assertTrue(call("NETT-FTPRetrieveFile", "missing.txt|" + local.getPath() + "|true").startsWith("ERR: "));
		// The failed retrieval with overwrite allowed leaves no local file, not even the copy
		// written earlier.
		assertTrue(!local.exists());
	}

	@Test
	public void makesChangesAndRemovesDirectories() {
		connect();
		assertEquals("OK", call("NETT-FTPMakeDirectory", "sub"));
		assertEquals("YES", call("NETT-FTPIsDirectory", "sub"));
		assertEquals("OK", call("NETT-FTPChangeDirectory", "sub"));
		assertEquals("/sub", call("NETT-FTPPrintWorkingDirectory", ""));
		assertEquals("OK", call("NETT-FTPMakeDirectory", "deeper"));
		assertEquals("OK", call("NETT-FTPStoreData", "deeper/inner.txt|x"));
		// A path relative to the working directory and one from the home root both reach the new
		// file.
		assertEquals("YES", call("NETT-FTPFileExists", "deeper/inner.txt"));
		assertEquals("YES", call("NETT-FTPFileExists", "/sub/deeper/inner.txt"));
		// a directory holding one file is still a directory
		assertEquals("YES", call("NETT-FTPIsDirectory", "deeper"));
		assertEquals("OK", call("NETT-FTPChangeToParentDirectory", ""));
		assertEquals("/", call("NETT-FTPPrintWorkingDirectory", ""));
		assertTrue(call("NETT-FTPChangeDirectory", "nosuchdir").startsWith("ERR: "));
		// Without a second field a directory that still holds content is not removed; "sub|true"
		// removes it with everything inside.
		assertTrue(call("NETT-FTPRemoveDirectory", "sub").startsWith("ERR: "));
		assertEquals("OK", call("NETT-FTPRemoveDirectory", "sub|true"));
		assertTrue(!new File(home, "sub").exists());
	}

	@Test
	public void renamesAndRemovesFiles() {
		connect();
		assertEquals("OK", call("NETT-FTPStoreData", "a.txt|text"));
		assertEquals("OK", call("NETT-FTPRenameFile", "a.txt|b.txt"));
		assertEquals("NO", call("NETT-FTPFileExists", "a.txt"));
		assertEquals("YES", call("NETT-FTPFileExists", "b.txt"));
		assertEquals("OK", call("NETT-FTPRemoveFile", "b.txt"));
		assertEquals("NO", call("NETT-FTPFileExists", "b.txt"));
		assertTrue(call("NETT-FTPRemoveFile", "b.txt").startsWith("ERR: "));
	}

	@Test
	public void transferModesAndReplies() {
		connect();
		assertEquals("OK", call("NETT-FTPBinary", ""));
		assertEquals("OK", call("NETT-FTPAscii", ""));
		assertEquals("OK", call("NETT-FTPUseActiveTransferMode", ""));
		assertEquals("ACTIVE", call("NETT-FTPGetTransferMode", ""));
		// Active mode still lists the empty home; trim drops the \r that ends the count line.
		assertEquals("OK: 0", call("NETT-FTPListFiles", "").trim());
		assertEquals("OK", call("NETT-FTPUsePassiveTransferMode", ""));
		assertEquals("PASSIVE", call("NETT-FTPGetTransferMode", ""));
		assertEquals("OK", call("NETT-FTPSendNoOp", ""));
		// 200 is the reply to NOOP; the reply functions report the latest command's reply, as the
		// failed change of directory below shows.
		assertEquals("200", call("NETT-FTPGetLastReplyCode", ""));
		assertEquals("YES", call("NETT-FTPLastReplyWasPositive", ""));
		assertTrue(call("NETT-FTPGetLastServerMessage", "").startsWith("200"));
		call("NETT-FTPChangeDirectory", "nosuchdir");
		assertEquals("NO", call("NETT-FTPLastReplyWasPositive", ""));
	}

	@Test
	public void mistakesAnswerErrors() {
		// Nothing has connected yet in this test, and the @After step left no connection from the
		// last one.
		assertEquals(NO_CONNECTION, call("NETT-FTPListFiles", ""));
		assertEquals(NO_CONNECTION, call("NETT-FTPStoreData", "a.txt|x"));
		assertEquals(NO_CONNECTION, call("NETT-FTPDisconnect", ""));
		assertTrue(call("NETT-FTPConnect", "127.0.0.1|tester").startsWith("ERR: Invalid parameters"));
		// A timeout that is not a number is named in the error.
		assertEquals("ERR: invalid timeout value specified: soon", call("NETT-FTPConnectWithTimeout", "127.0.0.1|tester|secret|soon"));
		connect();
		assertTrue(call("NETT-FTPStoreData", "a.txt").startsWith("ERR: Invalid parameters"));
		assertTrue(call("NETT-FTPRenameFile", "a.txt").startsWith("ERR: Invalid parameters"));
		assertTrue(call("NETT-FTPStoreFile", "/no/such/local/file").startsWith("ERR: "));
	}

	@Test
	public void unloadingThePluginsClosesTheConnection() throws Exception {
		connect();
		// shutdown calls unload on each plug-in; the server notices the closed connection on its
		// own threads, so its count is polled every 50 ms for up to five seconds before it must be
		// 0.
		FMPluginBroker.shutdown();
		try {
			long end = System.currentTimeMillis() + 5000;
			while (serverConnections() > 0 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals(0, serverConnections());
		} finally {
			// Restores the NetTools registration that shutdown cleared, for the @After disconnect,
			// the remaining tests and the class's final shutdown.
			FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.NetTools");
		}
	}

	static int serverConnections() {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}
}
