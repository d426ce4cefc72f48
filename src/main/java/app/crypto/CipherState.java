package app.crypto;

/** Key schedule and block buffer of CipherStream (AES schedule as AesCore keeps it). */
public class CipherState {
	public int[] schedule = new int[64];
	public byte[] key;
	public byte[] block;

	/** A state for blocks of bits; strict is not used by it. */
	public static CipherState create(int bits, boolean strict) {
		CipherState state = new CipherState();
		state.block = new byte[bits / 8];
		return state;
	}
}
