/*
 * Computes a BLAKE2b digest in steps. update fills a 128-byte block and compresses a full block
 * only once more input arrives. digest pads and compresses the final block, then reads outLength
 * bytes out of the chain state h. counterLow and counterHigh hold the 128-bit byte count mixed
 * into each compression. digest leaves h finalised, so reset, which finish calls, must run before
 * the next message, and outLength enters h only through reset.
 */
package app.crypto;

/**
 * BLAKE2b (RFC 7693), unkeyed. outLength is the digest size in bytes (1 to 64); reset() starts over with it.
 * absorb feeds the last chunk and leaves the digest in a new buffer array, so a reference kept to the previous
 * digest stays valid.
 */
public class HashState extends DigestEngine {
	private static final long[] IV = {
		0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL, 0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L,
		0x510e527fade682d1L, 0x9b05688c2b3e6c1fL, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L};
	private static final byte[][] SIGMA = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
		{14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3},
		{11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4},
		{7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8},
		{9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13},
		{2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9},
		{12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11},
		{13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10},
		{6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5},
		{10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0}};

	public int outLength = 64;
	/** The digest of the last absorb (outLength bytes). */
	public byte[] buffer = new byte[0];
	/** Input not yet compressed. */
	public byte[] block = new byte[128];
	public int blockLength;
	public long[] h = new long[8];
	public long counterLow;
	public long counterHigh;

	public HashState() {
		reset();
	}

	@Override
	public void reset() {
		for (int i = 0; i < 8; i++) {
			h[i] = IV[i];
		}
		// The unkeyed RFC 7693 parameter word with outLength as digest length: 64 gives h[0] =
		// IV[0] ^ 0x01010040.
		h[0] ^= 0x01010000L ^ outLength;
		counterLow = 0;
		counterHigh = 0;
		blockLength = 0;
		outputBits = outLength * 8;
		blockBits = 1024;
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		while (length > 0) {
			// The block is compressed only when more input follows, which keeps the last block for
			// digest and its final flag; exactly 128 bytes leave blockLength 128 uncompressed.
			if (blockLength == 128) {
				addCounter(128);
				compress(block, false);
				blockLength = 0;
			}
			int n = Math.min(length, 128 - blockLength);
			System.arraycopy(data, offset, block, blockLength, n);
			blockLength += n;
			offset += n;
			length -= n;
		}
	}

	/** Feeds data[offset..offset+length) like update. */
	public void process(byte[] data, int offset, int length, byte[] unused, int unusedOffset) {
		update(data, offset, length);
	}

	/** Feeds the last chunk and finalises: the digest is left in buffer. */
	public void absorb(byte[] data, int offset, int length) {
		update(data, offset, length);
		buffer = digest();
	}

	@Override
	public byte[] digest() {
		// Only real bytes are counted, not the zero padding: a 5-byte message compresses with
		// counter 5.
		addCounter(blockLength);
		java.util.Arrays.fill(block, blockLength, 128, (byte) 0);
		compress(block, true);
		byte[] out = new byte[outLength];
		for (int i = 0; i < outLength; i++) {
			// Little-endian read-out: byte i is byte i & 7 of word i >> 3, so i = 9 is bits 8 to
			// 15 of h[1]; outLength 32 uses h[0] to h[3].
			out[i] = (byte) (h[i >> 3] >>> (8 * (i & 7)));
		}
		blockLength = 0;
		return out;
	}

	private void addCounter(int n) {
		counterLow += n;
		// Unsigned wrap test: a sum below n after adding means the low word overflowed, so one is
		// carried into counterHigh.
		if (Long.compareUnsigned(counterLow, n) < 0) {
			counterHigh++;
		}
	}

	private void compress(byte[] block, boolean last) {
		long[] m = new long[16];
		for (int i = 0; i < 16; i++) {
			long w = 0;
			// Each message word is read little-endian, with byte 8i as its lowest byte.
			for (int k = 7; k >= 0; k--) {
				w = (w << 8) | (block[i * 8 + k] & 0xFFL);
			}
			m[i] = w;
		}
		long[] v = new long[16];
		System.arraycopy(h, 0, v, 0, 8);
		System.arraycopy(IV, 0, v, 8, 8);
		// The 128-bit byte count goes into v[12] and v[13], low word first.
		v[12] ^= counterLow;
		v[13] ^= counterHigh;
		if (last) {
			// Inverting v[14] marks the final block.
			v[14] = ~v[14];
		}
		for (int r = 0; r < 12; r++) {
			// Twelve rounds over ten permutations, so rounds 10 and 11 reuse rows 0 and 1.
			byte[] s = SIGMA[r % 10];
			// Four column mixes, then four diagonal mixes.
			g(v, 0, 4, 8, 12, m[s[0]], m[s[1]]);
			g(v, 1, 5, 9, 13, m[s[2]], m[s[3]]);
			g(v, 2, 6, 10, 14, m[s[4]], m[s[5]]);
			g(v, 3, 7, 11, 15, m[s[6]], m[s[7]]);
			g(v, 0, 5, 10, 15, m[s[8]], m[s[9]]);
			g(v, 1, 6, 11, 12, m[s[10]], m[s[11]]);
			g(v, 2, 7, 8, 13, m[s[12]], m[s[13]]);
			g(v, 3, 4, 9, 14, m[s[14]], m[s[15]]);
		}
		for (int i = 0; i < 8; i++) {
			h[i] ^= v[i] ^ v[i + 8];
		}
	}

	private static void g(long[] v, int a, int b, int c, int d, long x, long y) {
		// Mixing with rotations of 32, 24, 16 and 63 bits.
		v[a] = v[a] + v[b] + x;
		v[d] = Long.rotateRight(v[d] ^ v[a], 32);
		v[c] = v[c] + v[d];
		v[b] = Long.rotateRight(v[b] ^ v[c], 24);
		v[a] = v[a] + v[b] + y;
		v[d] = Long.rotateRight(v[d] ^ v[a], 16);
		v[c] = v[c] + v[d];
		v[b] = Long.rotateRight(v[b] ^ v[c], 63);
	}

	@Override
	public Object clone() {
		// block and h are copied so that a clone and its source can go on hashing apart.
		HashState c = (HashState) super.clone();
		c.block = block.clone();
		c.h = h.clone();
		return c;
	}
}
