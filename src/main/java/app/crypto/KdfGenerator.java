/*
 * Stretches a key to any requested byte length by hashing it together with a counter, using a
 * digest engine chosen by the name held in algorithm.
 */
package app.crypto;

public class KdfGenerator {
	public String algorithm = Labels.text(0, 4, 114);

	public void setAlgorithm(String s) {
		if (s == null) {
			throw new BadValueException(Labels.text(4, 5, 70));
		}
		algorithm = s;
	}

	// Counter-mode expansion: each block is digest(key || big-endian counter).
	public byte[] derive(byte[] key, int keyLen) {
		if (key == null) {
			throw new BadValueException(Labels.text(9, 7, 48));
		}
		// A length of zero skips the loop and returns an empty array.
		if (keyLen < 0) {
			throw new IndexOutOfBoundsException(Labels.text(16, 39, 76));
		}
		byte[] derived = new byte[keyLen];
		DigestEngine engine = CryptoFactory.createEngine(algorithm);
		byte[] counter = new byte[4];
		int digestLen = engine.outputBits / 8;
		int counterIndex = 0;
		for (int offset = 0; offset < keyLen; offset += digestLen) {
			counter[0] = (byte) (counterIndex >> 24);
			counter[1] = (byte) (counterIndex >> 16);
			counter[2] = (byte) (counterIndex >> 8);
			counter[3] = (byte) counterIndex;
			engine.update(key, 0, key.length);
			engine.finish(counter, 0, 4);
			byte[] digest = engine.output;
			// With a 32-byte digest and keyLen 40, block 0 fills bytes 0 to 31, and block 1
			// (counter 00 00 00 01) supplies only its first 8 bytes.
			if (digestLen <= keyLen - offset) {
				System.arraycopy(digest, 0, derived, offset, digestLen);
			} else {
				System.arraycopy(digest, 0, derived, offset, keyLen - offset);
			}
			engine.reset();
			counterIndex++;
		}
		return derived;
	}
}
