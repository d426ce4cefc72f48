/*
 * Checks DigestState, used as a DigestEngine, against fixed SHA3-224 digests of empty input and
 * "abc". It also checks that a clone taken partway through a multi-block update finishes to the
 * same digest as the original and as a one-shot hash.
 */
package app.crypto;

import static app.crypto.Sha1DigestTest.hex;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DigestStateTest {
	@Test
	public void sha3_224Vectors() {
		DigestEngine sha3 = new DigestState();
		assertEquals("6b4e03423667dbb73b6e15454f0eb1abd4597f9a1b078e3f5b5a6bc7", hex(sha3.hash(new byte[0])));
		assertEquals("e642824c3f8cf24ad09234ee7d3c766fc9a3a5168d0c94ad73b46fdf",
				hex(sha3.hash("abc".getBytes(StandardCharsets.US_ASCII))));
	}

	@Test
	public void cloneCarriesPartialStateAndMultiBlockInput() {
		DigestState d = new DigestState();
		byte[] a = new byte[200]; // longer than the 144-byte rate
		// 150 bytes cross the 144-byte rate, so the clone must carry both the absorbed state and
		// the partly filled block.
		d.update(a, 0, 150);
		DigestState c = (DigestState) d.clone();
		d.finish(a, 150, 50);
		c.finish(a, 150, 50);
		// The two finishes cover bytes 0..150 and 150..200, which is the whole array, so both must
		// equal the one-shot hash of a.
		assertEquals(hex(new DigestState().hash(a)), hex(d.output));
		assertEquals(hex(d.output), hex(c.output));
	}
}
