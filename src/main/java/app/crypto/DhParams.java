package app.crypto;

/** Diffie-Hellman (X9.42) key parameters (unsigned big-endian). */
public class DhParams {
	public byte[] prime;
	public byte[] subprime;
	public byte[] generator;
	public byte[] publicValue;
	public byte[] privateValue;
}
