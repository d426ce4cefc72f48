/*
 * Tests ConfigEntry's parsing of "name[index]=value" lines and its typed getters, including the
 * 202 errors for values that do not parse.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigEntryTest {
	@Test
	public void configLines() {
		// Surrounding spaces are trimmed, the index is taken from the brackets and the quotes
		// around the value are dropped.
		ConfigEntry e = new ConfigEntry("  Key[3] = \"abc\" ");
		assertEquals("Key", e.getName());
		assertEquals(3, e.getIndex());
		assertEquals("abc", e.getValue());
		// Names are compared without regard to case.
		assertTrue(e.matchesName("KEY"));
		// The 0x prefix is accepted in either case, and the digits may be upper or lower case:
		// 0x1F and 0X1f are both 31.
		assertEquals(31, new ConfigEntry("n=0x1F").getIntValue());
		assertEquals(31L, new ConfigEntry("n=0X1f").getLongValue());
		assertFalse(new ConfigEntry("flag=no").getBoolValue());
		assertTrue(new ConfigEntry("flag=1").getBoolValue());
		// the other flag words are hidden strings, so a word like "yes" is not known
		ProtocolException x = assertThrows(ProtocolException.class, () -> new ConfigEntry("flag=yes").getBoolValue());
		assertEquals(202, x.code);
		// "ZZ" is not hex, so getIntValue fails with the same code 202 as an unknown flag word.
		assertEquals(202, assertThrows(ProtocolException.class, () -> new ConfigEntry("n=0xZZ").getIntValue()).code);
	}

	@Test
	public void bareAndUnclosedIndex() {
		// A line without '=' is bare: its name is trimmed and its value is the empty string.
		ConfigEntry e = new ConfigEntry(" alone ");
		assertTrue(e.isBare());
		assertEquals("alone", e.getName());
		assertEquals("", e.getValue());
		// The index is still read when the closing bracket is missing.
		ConfigEntry f = new ConfigEntry("a[7=x");
		assertEquals("a", f.getName());
		assertEquals(7, f.getIndex());
	}
}
