/*
 * Computes a Keccak sponge hash in three steps. reset clears the 25-lane state and sets the
 * inherited output and block sizes. update buffers bytes in queue and absorbs each full rate
 * block. digest pads the remainder, absorbs it and squeezes out the output. The default rate of
 * 168 bytes (1344 bits) leaves 1600 - 1344 = 256 bits of capacity, matching the capacity field.
 * digest leaves the state absorbed, so reset must run before new data is hashed.
 */
package app.crypto;

/**
 * Keccak-f[1600] sponge with the SHAKE padding (0x1F): an extendable-output function. capacity is in bits,
 * blockSize is the rate in bytes, lengthBits the output length (0: as many bits as the capacity).
 */
public class SpongeDigest extends DigestEngine {
	/**
	 * One value is XORed into lane 0 at the end of each of the 24 rounds, indexed by round number.
	 */
	private static final long[] RC = {
		0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L,
		0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
		0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
		0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L,
		0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL,
		0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L};
	/**
	 * Left-rotation amount for each lane index x + 5y, used in the rho step.
	 */
	private static final int[] ROT = {0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21, 8, 18, 2,
		61, 56, 14};

	public int capacity = 256;
	public int blockSize = 168;
	public long[] state = new long[25];
	public byte[] queue = new byte[200];
	/**
	 * Number of bytes in the current partial block. It is always below blockSize between calls,
	 * because a full block is absorbed as soon as it fills.
	 */
	public int queued;
	/** The padding byte's domain bits: 0x1F for SHAKE, 0x06 for SHA-3. */
	public int padding = 0x1F;

	@Override
	public void reset() {
		java.util.Arrays.fill(state, 0L);
		queued = 0;
		outputBits = lengthBits > 0 ? lengthBits : capacity;
		blockBits = blockSize * 8;
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			queue[queued++] = data[offset + i];
			if (queued == blockSize) {
				absorbBlock(state, queue, blockSize);
				queued = 0;
			}
		}
	}

	@Override
	public byte[] digest() {
		int bits = lengthBits > 0 ? lengthBits : capacity;
		java.util.Arrays.fill(queue, queued, blockSize, (byte) 0);
		// The padding byte goes right after the data and 0x80 into the last rate byte. With queued
		// = blockSize - 1 both land on one byte, giving 0x1F ^ 0x80 = 0x9F.
		queue[queued] ^= (byte) padding;
		queue[blockSize - 1] ^= (byte) 0x80;
		absorbBlock(state, queue, blockSize);
		queued = 0;
		// With lengthBits 0 and capacity 256 this is 32 bytes, read from one block with no further
		// permutation. Outputs longer than blockSize bytes run keccakF between blocks.
		byte[] out = new byte[(bits + 7) / 8];
		for (int pos = 0; ; ) {
			for (int i = 0; i < blockSize && pos < out.length; i++, pos++) {
				out[pos] = (byte) (state[i >> 3] >>> (8 * (i & 7)));
			}
			if (pos >= out.length) {
				return out;
			}
			keccakF(state);
		}
	}

	/** XORs one rate-sized block (little-endian lanes) into the state and permutes. */
	static void absorbBlock(long[] a, byte[] block, int rate) {
		for (int i = 0; i < rate; i++) {
			a[i >> 3] ^= (block[i] & 0xFFL) << (8 * (i & 7));
		}
		keccakF(a);
	}

	/** The Keccak-f[1600] permutation, state indexed x + 5y. */
	static void keccakF(long[] a) {
		long[] b = new long[25];
		long[] c = new long[5];
		for (int round = 0; round < 24; round++) {
			for (int x = 0; x < 5; x++) {
				c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
			}
			for (int x = 0; x < 5; x++) {
				long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
				for (int y = 0; y < 25; y += 5) {
					a[y + x] ^= d;
				}
			}
			for (int x = 0; x < 5; x++) {
				for (int y = 0; y < 5; y++) {
					int i = x + 5 * y;
					// After rotation, lane (x, y) moves to (y, 2x + 3y mod 5); for x = 1, y = 0 it
					// rotates by ROT[1] = 1 into b[10].
					b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[i], ROT[i]);
				}
			}
			for (int y = 0; y < 25; y += 5) {
				for (int x = 0; x < 5; x++) {
					// Chi step: each lane is combined with the next two lanes in its row.
					a[y + x] = b[y + x] ^ (~b[y + (x + 1) % 5] & b[y + (x + 2) % 5]);
				}
			}
			a[0] ^= RC[round];
		}
	}

	@Override
	public Object clone() {
		SpongeDigest c = (SpongeDigest) super.clone();
		// The state and queue arrays are copied, so absorbing into the clone leaves the original
		// untouched.
		c.state = state.clone();
		c.queue = queue.clone();
		return c;
	}
}
