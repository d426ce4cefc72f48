/*
 * Checks that readRoot fails with ProtocolException code 0 when run off Windows, both for
 * 0x80000001 and for the unknown root 5, and that toCString appends a terminating zero byte.
 */
package app.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class WindowsRegistryTest {

	@Test
	public void readRootEndsInProtocolExceptionOffWindows() {
		try {
			WindowsRegistry.readRoot(0x80000001, "Software", "x");
			fail();
		} catch (ProtocolException e) {
			assertEquals(0, e.code);
			assertTrue(e.getMessage().startsWith(RegistryStrings.get(986, 23, 33)));
		}
		try {
			WindowsRegistry.readRoot(5, "Software", "x");
			fail();
		} catch (ProtocolException e) {
			assertEquals(0, e.code);
			// For an unknown root the message ends with the root value and a closing parenthesis.
			assertEquals(RegistryStrings.get(398, 33, 96) + "5)", e.getMessage());
		}
		assertArrayEquals(new byte[] {0x61, 0x62, 0}, WindowsRegistry.toCString("ab"));
	}
}
