/*
 * Checks the BLAKE2b in HashState against the known digest of "abc" fed in two pieces. It shows
 * that the next digest lands in a new array, so a reference held from an earlier one keeps its
 * bytes after reset. It also shows that input of exactly one 128-byte block gives the same digest
 * whether absorbed at once or split across update, process and an empty absorb.
 */
package app.crypto;

import static app.crypto.Sha1DigestTest.hex;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HashStateTest {
	static final String BLAKE2B_ABC = "ba80a53f981c4d0d6a2797b69f12f6e94c212f14685ac4b74b12bb6fdbffa2d17d87c5392aab792d"
			+ "c252d5de4533cc9518d38aa8dbf1925ab92386edd4009923";

	@Test
	public void blake2bDigestStaysInBufferAcrossReset() {
		// RFC 7693 appendix A: BLAKE2b-512("abc")
		HashState h = new HashState();
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		h.update(abc, 0, 1);
		// absorb adds the remaining two bytes and finishes, placing the digest in buffer.
		h.absorb(abc, 1, 2);
		byte[] first = h.buffer; // Argon2Hasher keeps this reference as its initial hash
		// a shorter output length takes effect at reset and changes the parameter block
		h.outLength = 32;
		h.reset();
		// An empty absorb after reset finishes the empty message at the new 32-byte length, which
		// is 64 hex digits.
		h.absorb(new byte[0], 0, 0);
		assertEquals(BLAKE2B_ABC, hex(first));
		assertEquals("0e5751c026e543b2e8ab2eb06099daa1d1e5df47778f7787faab45cdf12fe3a8", hex(h.buffer));
	}

	@Test
	public void inputOfExactlyOneBlockIsCompressedAsLast() {
		HashState h = new HashState();
		byte[] m = new byte[128];
		h.absorb(m, 0, 128);
		byte[] once = h.buffer;
		h.reset();
		h.update(m, 0, 100);
		// 100 bytes buffered plus 28 make exactly one block; the empty absorb that follows must
		// still compress it as the last block, or the digest would differ from the one-shot
		// result.
		h.process(m, 100, 28, null, 0);
		h.absorb(m, 0, 0);
		assertEquals(hex(once), hex(h.buffer));
		assertEquals("865939e120e6805438478841afb739ae4250cf372653078a065cdcfffca4caf798e6d462b65d658fc165782640eded70"
				+ "963449ae1500fb0f24981d7727e22c41", hex(once));
	}
}
