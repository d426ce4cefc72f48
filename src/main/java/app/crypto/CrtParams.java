/*
 * Holds four BigInteger values that stay null until assigned, and declares a key size range of 512
 * to 4096 with a default of 1024.
 */
package app.crypto;

import java.math.BigInteger;

public class CrtParams extends Channel {
	public BigInteger p = null;
	public BigInteger q = null;
	public BigInteger dp = null;
	public BigInteger dq = null;

	public CrtParams() {
		keySizes = new SizeRange[1];
		keySizes[0] = new SizeRange(512, 4096, 64);
		keySize = 1024;
	}
}
