/*
 * Adapts a JCA MessageDigest to DigestEngine: reset, update and digest pass straight to md, and
 * clone also clones md so that the copies hash on their own.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A digest of the JDK (JCA MessageDigest) behind the DigestEngine type. */
public class JcaDigest extends DigestEngine {
	public MessageDigest md;

	public JcaDigest(String algorithm, int blockBits) throws NoSuchAlgorithmException {
		this.md = MessageDigest.getInstance(algorithm);
		// For example, a 32-byte digest gives 256 output bits; blockBits comes from the caller.
		this.outputBits = md.getDigestLength() * 8;
		this.blockBits = blockBits;
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	@Override
	public byte[] digest() {
		return md.digest();
	}

	@Override
	public Object clone() {
		JcaDigest c = (JcaDigest) super.clone();
		try {
			// The copy from super.clone shares md until it gets its own clone here.
			c.md = (MessageDigest) md.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		return c;
	}
}
