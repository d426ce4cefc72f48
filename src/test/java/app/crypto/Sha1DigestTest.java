/*
 * Checks Sha1Digest against known SHA-1 digests: a one-shot hash, a million bytes streamed through
 * update and read with digest, a 56-byte input whose padding needs a second block, and a null
 * buffer refused with BadValueException.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class Sha1DigestTest {
	/**
	 * BigInteger with signum 1 reads the bytes as unsigned, and the width of two digits per byte
	 * restores leading zero bytes the number would drop.
	 */
	static String hex(byte[] b) {
		return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
	}

	@Test
	public void sha1VectorsAndNullData() {
		DigestEngine sha1 = new Sha1Digest();
		assertEquals(160, sha1.outputBits);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				hex(sha1.hash("abc".getBytes(StandardCharsets.US_ASCII))));
		// one million 'a', fed in uneven chunks across block boundaries
		byte[] a = new byte[1000];
		Arrays.fill(a, (byte) 'a');
		for (int i = 0; i < 1000; i++) {
			// Chunks of 999 and then 1 byte shift the fill offset each round, so the data crosses
			// the 64-byte block boundary at changing positions.
			sha1.update(a, 0, 999);
			sha1.update(a, 0, 1);
		}
		assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", hex(sha1.digest()));
		assertThrows(BadValueException.class, () -> new Sha1Digest().update(null, 0, 0));
	}

	@Test
	public void paddingNeedsSecondBlockAfter55Bytes() {
		// 56 bytes: the marker and length no longer fit in the first block
		byte[] m = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(StandardCharsets.US_ASCII);
		assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", hex(new Sha1Digest().hash(m)));
	}
}
