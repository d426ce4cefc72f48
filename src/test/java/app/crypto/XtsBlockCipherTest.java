/*
 * Checks XtsBlockCipher against fixed expected outputs: a 32-byte all-zero input, and a 17-byte
 * input that leaves one byte past the last full 16-byte block and must still come out 17 bytes
 * long. The decryptor, given the same key and counter, must restore the plaintext.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

public class XtsBlockCipherTest {
	private static final HexFormat HEX = HexFormat.of();

	@Test
	public void xtsAesIeee1619Vector1AndStolenTail() throws Exception {
		byte[] zero = new byte[32];
		assertEquals("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e",
				HEX.formatHex(new XtsBlockCipher(new byte[32], true).doFinal(zero, 0, 32)));

		byte[] key = HEX.parseHex("fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0");
		byte[] plain = HEX.parseHex("000102030405060708090a0b0c0d0e0f10");
		XtsBlockCipher enc = new XtsBlockCipher(key, true);
		// Both sides set the same counter before doFinal, so encryption and decryption start from
		// the same value.
		enc.counter = 0x9a78563412L;
		byte[] c = enc.doFinal(plain, 0, plain.length);
		assertEquals("641610679dcbf92e505c41333fb06c2a95", HEX.formatHex(c));
		XtsBlockCipher dec = new XtsBlockCipher(key, false);
		dec.counter = 0x9a78563412L;
		assertArrayEquals(plain, dec.doFinal(c, 0, c.length));
	}
}
