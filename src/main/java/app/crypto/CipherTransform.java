package app.crypto;

/**
 * One running encryption or decryption. update passes the bytes it can through at once and returns how
 * many it wrote; doFinal ends the message with the rest and returns the last output.
 */
public interface CipherTransform {
	int update(byte[] in, int offset, int length, byte[] out, int outOffset) throws CryptoException;

	byte[] doFinal(byte[] in, int offset, int length) throws CryptoException;

	default boolean isFinished() {
		return false;
	}

	/** True when the last block may be shorter than a whole block. */
	default boolean isPartialBlockOk() {
		return false;
	}
}
