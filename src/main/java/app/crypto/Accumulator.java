package app.crypto;

import java.math.BigInteger;

/**
 * One coordinate of an Ed25519 point, an element of GF(2^255 - 19). Quad holds four of them.
 */
public class Accumulator {
	public BigInteger value = BigInteger.ZERO;
}
