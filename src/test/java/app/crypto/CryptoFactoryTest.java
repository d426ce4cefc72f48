/*
 * Checks which names CryptoFactory turns into digest engines and which it refuses, and the sizes
 * and output of the engines it returns. It also drives a BLAKE2b HashState by absorbing input and
 * then squeezing the digest.
 */
package app.crypto;

import static app.crypto.Sha1DigestTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoFactoryTest {
	static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void realNamesGiveEnginesAndTokensFail() {
		// Name lookup ignores case: "sha-1" gives a Sha1Digest.
		assertTrue(CryptoFactory.create("sha-1") instanceof Sha1Digest);
		assertTrue(CryptoFactory.createEngine("SHA3-224") instanceof DigestState);
		assertThrows(CryptoException.class, () -> CryptoFactory.createSpecVariant("HmacSHA256"));
		DigestEngine sha256 = CryptoFactory.createSpec("SHA-256");
		sha256.finish(ABC, 0, 3);
		// SHA-256 of "abc" begins ba7816bf, and finish takes the whole input in a single call.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(CryptoFactory.digest(sha256)));
		assertEquals(256, CryptoFactory.digestBits(sha256));
		assertEquals(512, sha256.blockBits);
		// sizes are known before the first digest (KdfGenerator divides by outputBits)
		assertEquals(512, CryptoFactory.create("SHAKE256").outputBits);
		// SHAKE128 without lengthBits gives as many bits as its capacity (256)
		assertEquals("5881092dd818bf5cf8a3ddb793fbcba74097d5c526a6d35f97b83351940f2cc8",
				hex(CryptoFactory.create("SHAKE128").hash(ABC)));
		assertThrows(CryptoException.class, () -> CryptoFactory.create("NO-SUCH-DIGEST"));
		// A name produced by Labels.lookup is refused in the same way.
		assertThrows(CryptoException.class, () -> CryptoFactory.create(Labels.lookup(22, 7, 122)));
		// the way Argon2Hasher drives HashState: absorb, then squeeze the digest
		HashState h = (HashState) CryptoFactory.create("BLAKE2b-512");
		h.absorb(ABC, 0, 3);
		// The result must equal the BLAKE2b-512 digest of "abc" held in HashStateTest.
		assertEquals(HashStateTest.BLAKE2B_ABC, hex(CryptoFactory.squeeze(h)));
	}
}
