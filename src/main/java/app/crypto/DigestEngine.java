package app.crypto;

/**
 * Base of the message digests: feed data with update, then finish computes the digest into output and
 * resets the engine for the next message.
 */
public class DigestEngine implements Cloneable {
	/** Digest size in bits. */
	public int outputBits;
	/** Requested output length in bits, for engines with a variable output (SHAKE). */
	public int lengthBits;
	/** The last digest computed by finish. */
	public byte[] output;
	/** Internal block size in bits. */
	public int blockBits;

	public void reset() {
	}

	public void update(byte[] data, int offset, int length) {
	}

	/** Completes the digest of the data fed so far and returns it. */
	public byte[] digest() {
		return output;
	}

	/** Feeds the last chunk, stores the digest in output and resets the engine. */
	public void finish(byte[] data, int offset, int length) {
		update(data, offset, length);
		output = digest();
		reset();
	}

	/** The digest of data[offset..offset+length) as a message on its own. */
	public byte[] hashKey(byte[] data, int offset, int length) {
		reset();
		finish(data, offset, length);
		return output;
	}

	/** Makes the engine ready for a new message. */
	public void initialize() throws CryptoException {
		reset();
	}

	/** Feeds a chunk of the message (same as update). */
	public void process(byte[] data, int offset, int length) {
		update(data, offset, length);
	}

	/** The digest of the whole array. */
	public byte[] hash(byte[] data) {
		return hashKey(data, 0, data.length);
	}

	/** Feeds src[off..off+len); dst and dOff name where a copy could go (callers pass src). */
	public void absorb(byte[] src, int off, int len, byte[] dst, int dOff) {
		update(src, off, len);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
