package app.crypto;

import java.math.BigInteger;

/**
 * An Ed448 point in affine coordinates; a new one is the neutral point (0, 1).
 */
public class FieldElement {
	public BigInteger x = BigInteger.ZERO;
	public BigInteger y = BigInteger.ONE;
}
