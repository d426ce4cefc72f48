package app.crypto;

/**
 * RSA key values as unsigned big-endian bytes. RsaEngine uses privateExponent for its public
 * transformation and publicExponent (or the CRT values) for its private one.
 */
public class Binding {
	public byte[] modulus = null;
	public byte[] privateExponent = null;
	public byte[] publicExponent = null;
	public byte[] p = null;
	public byte[] q = null;
	public byte[] dP = null;
	public byte[] dQ = null;
	public byte[] qInv = null;
}
