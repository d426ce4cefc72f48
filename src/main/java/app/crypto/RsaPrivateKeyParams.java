/*
 * Plain holder for the eight RSA private key values as unsigned big-endian byte arrays, in PKCS#1
 * order.
 */
package app.crypto;

/** RSA private key parameters (unsigned big-endian). */
public class RsaPrivateKeyParams {
	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] privateExponent;
	public byte[] primeP;
	public byte[] primeQ;
	public byte[] primeExponentP;
	public byte[] primeExponentQ;
	public byte[] crtCoefficient;
}
