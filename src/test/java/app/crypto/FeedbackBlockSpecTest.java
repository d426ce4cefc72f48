/*
 * Round-trips a 19-byte message through the encryptor and decryptor of a FeedbackBlockSpec with a
 * generated key and IV. It checks the key size, the padded ciphertext length and that the first 8
 * bytes no longer match the plaintext.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class FeedbackBlockSpecTest {
	@Test
	public void roundTripsThroughItsOwnEncryptorAndDecryptor() throws Exception {
		FeedbackBlockSpec spec = new FeedbackBlockSpec();
		spec.generateKey();
		spec.generateIv();
		assertEquals(16, spec.key.length);
		CryptoFactory.setHashMode(spec, 2);
		byte[] plain = "nineteen bytes long".getBytes();
		byte[] c = spec.newEncryptor().doFinal(plain, 0, plain.length);
		// 19 bytes pad up to three 8-byte blocks, which gives 24.
		assertEquals(24, c.length);
		assertFalse(Arrays.equals(Arrays.copyOf(plain, 8), Arrays.copyOf(c, 8)));
		assertArrayEquals(plain, spec.newDecryptor().doFinal(c, 0, c.length));
	}
}
