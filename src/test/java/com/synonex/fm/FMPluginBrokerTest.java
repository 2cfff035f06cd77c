/*
 * Checks the broker's dispatch with two plug-ins loaded once for the whole class: calls by prefix
 * in either letter case, error answers for an unknown function, an unknown prefix or a name with
 * no dash, and the base class's splitting of parameters.
 */
package com.synonex.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FMPluginBrokerTest {

	@BeforeClass
	public static void load() throws Exception {
		// The lookup key is everything up to and including the first dash, upper-cased, so the
		// NETT- calls below resolve only if this class's JCPREFIX ends with that dash.
		FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.NetTools");
		FMPluginBroker.loadPlugin("com.synonex.fmplugin.net.AcmeTelnetClient");
	}

	@AfterClass
	public static void unload() {
		FMPluginBroker.shutdown();
	}

	@Test
	public void base64RoundTripThroughTheBroker() {
		String encoded = FMPluginBroker.callFunction("NETT-EncodeBASE64", "hello world");
		assertEquals("aGVsbG8gd29ybGQ=", encoded);
		// Lower case works on both halves: the prefix is upper-cased, and "jcdecodebase64" is
		// matched with equalsIgnoreCase.
		assertEquals("hello world", FMPluginBroker.callFunction("nett-decodebase64", encoded));

		// long text is wrapped, and the line breaks are skipped when decoding
		String text = "0123456789".repeat(10);
		String wrapped = FMPluginBroker.callFunction("NETT-EncodeBASE64", text);
		assertTrue(wrapped, wrapped.contains("\n"));
		assertEquals(text, FMPluginBroker.callFunction("NETT-DecodeBASE64", wrapped));
		assertTrue(FMPluginBroker.callFunction("NETT-DecodeBASE64", "aGVsbG8=x").startsWith("ERR: "));
	}

	@Test
	public void unknownFunctionsAndPrefixesAnswerErrors() {
		assertTrue(FMPluginBroker.callFunction("NETT-NoSuchThing", "").startsWith("ERR: "));
		assertTrue(FMPluginBroker.callFunction("ABCD-LongVersion", "").startsWith("ERR: "));
		// With no dash indexOf gives -1, so no plug-in is looked up and the answer is the
		// no-plug-in error.
		assertTrue(FMPluginBroker.callFunction("LongVersion", "").startsWith("ERR: "));
		// private methods are no functions
		assertTrue(FMPluginBroker.callFunction("NETT-FTPSetPermission", "x").startsWith("ERR: Unknown"));
		assertEquals("TelnetClient v0.1a", FMPluginBroker.callFunction("TELN-LongVersion", ""));
	}

	@Test
	public void parametersKeepEmptyFields() {
		FileMakerPlugin plugin = new FileMakerPlugin() { };
		assertEquals(3, plugin.parseParameters("a||c", "|", true).size());
		// A trailing delimiter adds an empty last field.
		assertEquals("", plugin.parseParameters("bob|", "|", true).elementAt(1));
		assertEquals(0, plugin.parseParameters("", "|", true).size());
		assertEquals(0, plugin.parseParameters(null, "|", true).size());
	}
}
