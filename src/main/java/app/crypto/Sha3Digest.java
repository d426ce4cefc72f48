package app.crypto;

/** SHA-3 with a fixed output (Keccak-f[1600], padding 0x06): outputBits and blockBytes (the rate) set by subclasses. */
public class Sha3Digest extends DigestEngine {
	public int blockBytes = 136;
	public long[] state = new long[25];
	public byte[] queue = new byte[200];
	public int queued;

	@Override
	public void reset() {
		java.util.Arrays.fill(state, 0L);
		queued = 0;
		blockBits = blockBytes * 8;
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			queue[queued++] = data[offset + i];
			if (queued == blockBytes) {
				SpongeDigest.absorbBlock(state, queue, blockBytes);
				queued = 0;
			}
		}
	}

	@Override
	public byte[] digest() {
		java.util.Arrays.fill(queue, queued, blockBytes, (byte) 0);
		queue[queued] ^= 0x06;
		queue[blockBytes - 1] ^= (byte) 0x80;
		SpongeDigest.absorbBlock(state, queue, blockBytes);
		queued = 0;
		byte[] out = new byte[outputBits / 8];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (state[i >> 3] >>> (8 * (i & 7)));
		}
		return out;
	}

	/** Copies this engine's state into target. */
	public void copyTo(DigestState target) {
		target.outputBits = outputBits;
		target.blockBytes = blockBytes;
		target.blockBits = blockBits;
		target.state = state.clone();
		target.queue = queue.clone();
		target.queued = queued;
	}

	@Override
	public Object clone() {
		Sha3Digest c = (Sha3Digest) super.clone();
		c.state = state.clone();
		c.queue = queue.clone();
		return c;
	}

	/** The value CipherSession hands over for its SHA-3 modes (17 to 20); digest does not read it. */
	public int rounds;

	public void setRounds(int value) {
		rounds = value;
	}
}
