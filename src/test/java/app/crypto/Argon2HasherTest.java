package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Argon2HasherTest {

	/** The engine asks CryptoFactory for BLAKE2b by a hidden name; that path ends in CryptoException. */
	@Test
	public void hiddenBlake2bNameEndsInCryptoException() {
		Argon2Hasher h = new Argon2Hasher();
		h.type = 2;
		h.timeCost = 2;
		h.memoryCost = 65536;
		h.parallelism = 1;
		h.hashLength = 32;
		h.secret = "somesalt".getBytes();
		try {
			h.hash("password".getBytes(), 0, 8);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof CryptoException);
		}
	}

	/** Words are read and rotated as unsigned values (RFC 9106 little-endian words, 64-bit rotation). */
	@Test
	public void wordsAreUnsigned() {
		Argon2Hasher h = new Argon2Hasher();
		assertEquals(0x80, h.readLe32(new byte[] {(byte) 0x80, 0, 0, 0}, 0));
		assertEquals(0x80FFL, h.readLe64(new byte[] {(byte) 0xFF, (byte) 0x80, 0, 0, 0, 0, 0, 0}, 0));
		assertEquals(Long.MAX_VALUE, h.rotateRight(-2L, 1));
	}
}
