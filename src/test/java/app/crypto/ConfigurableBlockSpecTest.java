/*
 * Checks ConfigurableBlockSpec and PaddedBlockSpec against all-zero single-block vectors. It also
 * checks that PaddedBlockSpec refuses a 12-byte key.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

public class ConfigurableBlockSpecTest {
	private static final HexFormat HEX = HexFormat.of();

	/**
	 * Sets cipher mode 2 and the key through CryptoFactory and encrypts one block. It asserts that
	 * the decryptor restores the plaintext and returns the ciphertext as lower-case hex.
	 */
	private static String ecb(BlockCipher spec, byte[] key, byte[] plain) throws Exception {
		CryptoFactory.setCipherMode(spec, 2);
		CryptoFactory.setKey(spec, key);
		byte[] c = spec.newEncryptor().doFinal(plain, 0, plain.length);
		assertArrayEquals(plain, spec.newDecryptor().doFinal(c, 0, c.length));
		return HEX.formatHex(c);
	}

	@Test
	public void blowfishAndTwofishVectors() throws Exception {
		// This is the Blowfish result for an all-zero 8-byte key and block.
		assertEquals("4ef997456198dd78", ecb(new ConfigurableBlockSpec(), new byte[8], new byte[8]));
		// These are the Twofish results for an all-zero block under all-zero 128-bit and 256-bit
		// keys.
		assertEquals("9f589f5cf6122c32b6bfec2f2ae8c35a", ecb(new PaddedBlockSpec(), new byte[16], new byte[16]));
		assertEquals("57ff739d4dc92c1bd7fc01700cc8216f", ecb(new PaddedBlockSpec(), new byte[32], new byte[16]));
	}

	@Test(expected = CryptoException.class)
	public void twofishRefusesAKeyOutsideItsSizes() throws Exception {
		// 12 bytes (96 bits) is none of Twofish's key sizes of 128, 192 or 256 bits.
		CryptoFactory.setKey(new PaddedBlockSpec(), new byte[12]);
	}
}
