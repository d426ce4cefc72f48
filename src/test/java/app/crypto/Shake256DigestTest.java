/*
 * Asks SHAKE256 through hashKey for 912 bits, the 114-byte length Ed448 uses, of an empty input,
 * and compares the result with a fixed expected output.
 */
package app.crypto;

import static app.crypto.Sha1DigestTest.hex;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Shake256DigestTest {
	@Test
	public void shake256Gives114BytesForEd448() {
		DigestEngine shake = new Shake256Digest();
		shake.lengthBits = 912;
		assertEquals("46b9dd2b0ba88d13233b3feb743eeb243fcd52ea62b81b82b50c27646ed5762fd75dc4ddd8c0f200cb05019d67b592f6fc"
				+ "821c49479ab48640292eacb3b7c4be141e96616fb13957692cc7edd0b45ae3dc07223c8e92937bef84bc0eab862853349ec755"
				+ "46f58fb7c2775c38462c5010d846", hex(shake.hashKey(new byte[0], 0, 0)));
	}
}
