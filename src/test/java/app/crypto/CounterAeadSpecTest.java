/*
 * Runs the ChaCha20-Poly1305 AEAD test vector of RFC 8439 through CounterAeadSpec. It checks the
 * ciphertext head, the tag and decryption, and shows that a changed tag is refused. The key, nonce
 * and AAD must all be set before newEncryptor is called.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class CounterAeadSpecTest {
	private static final HexFormat HEX = HexFormat.of();

	@Test
	public void rfc8439AeadVectorAndWrongTagRefused() throws Exception {
		byte[] key = HEX.parseHex("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f");
		byte[] plain = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future,"
				+ " sunscreen would be it.").getBytes(StandardCharsets.US_ASCII);
		CounterAeadSpec spec = new CounterAeadSpec();
		CryptoFactory.setKey(spec, key);
		// A 16-byte IV is refused, and the false result shows that acceptIv rejects it instead of
		// throwing.
		assertFalse(spec.acceptIv(new byte[16]));
		// The 12-byte nonce is accepted, and its return value is not checked.
		spec.acceptIv(HEX.parseHex("070000004041424344454647"));
		spec.setAad(HEX.parseHex("50515253c0c1c2c3c4c5c6c7"));
		AeadTransform enc = spec.newEncryptor();
		byte[] out = new byte[64];
		// The first 64 bytes, exactly one ChaCha20 block, go through update. doFinal then encrypts
		// the other 50 of the 114 bytes.
		int n = enc.update(plain, 0, 64, out, 0);
		byte[] c = concat(Arrays.copyOf(out, n), enc.doFinal(plain, 64, plain.length - 64));
		// Only the first 16 ciphertext bytes are compared with the vector.
		assertEquals("d31a8d34648e60db7b86afbc53ef7ec2", HEX.formatHex(c, 0, 16));
		// getTag is read after doFinal, once the Poly1305 tag over the AAD and the ciphertext is
		// complete.
		assertEquals("1ae10b594f09e26a7e902ecbd0600691", HEX.formatHex(enc.getTag()));

		// The decryptor takes the ciphertext followed by the 16-byte tag in one buffer.
		byte[] sealed = concat(c, enc.getTag());
		assertArrayEquals(plain, spec.newDecryptor().doFinal(sealed, 0, sealed.length));
		// Flipping one bit of the tag makes the tag check fail, so doFinal throws CryptoException
		// instead of returning plaintext.
		sealed[sealed.length - 1] ^= 1;
		assertThrows(CryptoException.class, () -> spec.newDecryptor().doFinal(sealed, 0, sealed.length));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
