/*
 * Tests CipherSuite as an RC4 cipher against a known key and plaintext pair, including a decryptor
 * fed in two pieces. It also checks that creating a decryptor fails while ClientContext tracking
 * is off.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

public class CipherSuiteTest {
	@Test
	public void rc4KeyKeyPlaintextAndBack() throws Exception {
		byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		CipherSuite suite = new CipherSuite();
		suite.setKey("Key".getBytes(StandardCharsets.US_ASCII));
		byte[] c = suite.newEncryptor().doFinal(plain, 0, plain.length);
		// RC4 with key "Key" on "Plaintext" gives the nine bytes bbf316e8d940af0ad3.
		assertEquals("bbf316e8d940af0ad3", HexFormat.of().formatHex(c));
		CipherTransform dec = suite.newDecryptor();
		assertEquals(Rc4Transform.class, dec.getClass());
		byte[] head = new byte[4];
		// Decrypting the first 4 bytes with update and the other 5 with doFinal gives the
		// plaintext only if the keystream carries on across calls.
		dec.update(c, 0, 4, head, 0);
		byte[] tail = dec.doFinal(c, 4, c.length - 4);
		assertArrayEquals(plain, (new String(head, StandardCharsets.US_ASCII) + new String(tail, StandardCharsets.US_ASCII))
				.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void refusesWithoutTracking() {
		// The flag is static and shared, so it is set back in finally even when the assertion
		// fails.
		ClientContext.trackingEnabled = false;
		try {
			assertThrows(CryptoException.class, () -> new CipherSuite().newDecryptor());
		} finally {
			ClientContext.trackingEnabled = true;
		}
	}
}
