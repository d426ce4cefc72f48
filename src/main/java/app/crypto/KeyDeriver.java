/*
 * Derives key bytes by hashing with a counter-style state. The key and the personalization string
 * are each repeated to fill whole 64-byte blocks and joined into a state i. Each round hashes the
 * salt and then i, re-hashes the result iterations−1 more times, adds the result to every block of
 * i and appends it to the output. The output is cut to keyLen.
 */
package app.crypto;

import app.text.TextPool;

import java.io.UnsupportedEncodingException;

public class KeyDeriver {
	public String digestAlgorithm = TextPool.text("", 0, 3, 87);
	
	public String personalization = "";
	public byte[] key = new byte[0];

	public KeyDeriver() { }

	/**
	 * Uses a fixed 64-byte salt where every byte is 2.
	 */
	public byte[] deriveWithTwos(int counts, int keyLen) throws UnsupportedEncodingException {
		byte[] a = new byte[64];
		for (int i = 0; i < 64; i++)
			a[i] = (byte) 2;
		return derive(counts, a, keyLen);
	}

	public final byte[] derive(int iterations, byte[] salt, int keyLen) throws UnsupportedEncodingException {
		DigestEngine digest = CryptoFactory.create(digestAlgorithm);
		int u = digest.outputBits / 8;

		byte[] key_copy;
		if (key != null && key.length != 0) {
			// Example: a 10-byte key gives kN = 1, so key_copy is 64 bytes holding the key
			// repeated; a 65-byte key gives 128 bytes.
			int kN = (int) Math.ceil(key.length / 64.0);
			key_copy = new byte[64 * kN];
			for (int i = 0; i < key_copy.length; i++)
				key_copy[i] = key[i % key.length];
		} else {
			key_copy = ClientContext.EMPTY_BYTES;
		}

		byte[] pers_copy;
		if (personalization.length() == 0) {
			pers_copy = ClientContext.EMPTY_BYTES;
		} else {
			// The buffer has (length + 1) * 2 bytes. Bytes after the encoded text stay zero before
			// the buffer is repeated into 64-byte blocks.
			pers_copy = new byte[(personalization.length() + 1) * 2];
			byte[] stdBytes = personalization.getBytes(Messages.getCharsetName(3, 8, 74));
			System.arraycopy(stdBytes, 0, pers_copy, 0, stdBytes.length);
		}

		byte[] personal;
		if (pers_copy != null && pers_copy.length != 0) {
			int kN = (int) Math.ceil(pers_copy.length / 64.0);
			personal = new byte[64 * kN];
			for (int i = 0; i < personal.length; i++)
				personal[i] = pers_copy[i % pers_copy.length];
		} else {
			personal = ClientContext.EMPTY_BYTES;
		}

		ByteArrayBuffer sumB = new ByteArrayBuffer();
		sumB.append(key_copy);
		sumB.append(personal);
		byte[] i = sumB.toByteArray();
		// Number of digest outputs needed. Example: with 256 output bits, u = 32 and keyLen 40
		// give n = 2 rounds.
		int n = (int) Math.ceil(keyLen / (double) u);
		byte[] t_combined = ClientContext.EMPTY_BYTES;
		for (int e = 0; e < n; e++) {

			digest.reset();
			int s_len = salt.length;
			digest.update(salt, 0, s_len);
			System.arraycopy(salt, 0, salt, 0, s_len);
			// Finishing with i makes each round's hash cover salt followed by the current state,
			// which changes after every round.
			digest.finish(i, 0, i.length);
			byte[] d = digest.output;
			// When iterations is 1 or less, only the first hash is used.
			for (int j = 1; j < iterations; j++) {
				digest.reset();
				d = digest.hash(d);
			}
			
			byte[] addBuf = new byte[64];
			for (int j = 0; j < addBuf.length; j++)
				addBuf[j] = d[j % d.length];
			// Add addBuf (plus one) to every 64-byte block of i, big-endian with carry
			for (int j = 0; j < (i.length / 64); j++) {
				// The carry out of byte 0 is dropped, so each block wraps around. With no key and
				// no personalization, i is empty and this loop does nothing.
				int c = 1;
				for (int w = 63; w >= 0; w--) {
					int idx = (j * 64) + w;
					int b = (i[idx] & 0xFF) + (addBuf[w] & 0xFF) + c;
					i[idx] = (byte) b;
					c = b >> 8;
				}
			}
			
			// Appends this round's digest after the earlier outputs.
			byte[] sw = TextConversions.copyBytes(t_combined);
			t_combined = new byte[sw.length + d.length];
			System.arraycopy(sw, 0, t_combined, 0, sw.length);
			System.arraycopy(d, 0, t_combined, sw.length, d.length);
		}

		ByteArrayBuffer sw = new ByteArrayBuffer();
		sw.append(t_combined);
		// Drops the extra bytes from the last round; for example, 64 bytes become 40.
		return sw.range(0, keyLen);
	}

	/**
	 * Same as deriveWithTwos but with a salt where every byte is 1.
	 */
	public byte[] deriveWithOnes(int counts, int keyLen) throws UnsupportedEncodingException {
		byte[] a = new byte[64];
		for (int i = 0; i < 64; i++)
			a[i] = 1;
		return derive(counts, a, keyLen);
	}
}
