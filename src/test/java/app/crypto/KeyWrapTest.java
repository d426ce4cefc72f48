/*
 * Checks KeyWrap against the RFC 3394 test vectors for a 16-byte key under a 128-bit and a 256-bit
 * key-encryption key. It then unwraps one result and expects a CryptoException for altered input
 * or a bad length.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HexFormat;

import org.junit.Test;

public class KeyWrapTest {
	private static final HexFormat HEX = HexFormat.of();
	private static final byte[] DATA = HEX.parseHex("00112233445566778899aabbccddeeff");

	@Test
	public void rfc3394VectorsUnwrapAndRefuseAFlippedByte() throws Exception {
		KeyWrap wrap = new KeyWrap();
		byte[] kek128 = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
		byte[] kek256 = HEX.parseHex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		// Output is one 8-byte block longer than the input: 16 bytes in, 24 out.
		byte[] wrapped = wrap.wrapKey(kek128, DATA, 0, 16);
		assertEquals("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5", HEX.formatHex(wrapped));
		assertEquals("64e8c3f9ce0f5ba263e9777905818a2a93c8191e7d6e8ae7", HEX.formatHex(wrap.wrapKey(kek256, DATA, 0, 16)));
		assertArrayEquals(DATA, wrap.unwrapKey(kek128, wrapped, 0, wrapped.length));
		wrapped[5] ^= 1;
		assertThrows(CryptoException.class, () -> wrap.unwrapKey(kek128, wrapped, 0, wrapped.length));
		// 12 bytes is not a whole number of 8-byte blocks.
		assertThrows(CryptoException.class, () -> wrap.wrapKey(kek128, DATA, 0, 12));
	}
}
