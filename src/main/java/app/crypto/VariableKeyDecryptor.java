package app.crypto;

/** Blowfish (JDK) in the base modes, decrypting. */
public class VariableKeyDecryptor extends VariableKeyEncryptor {
	public VariableKeyDecryptor(byte[] key, byte[] iv, int mode, int padding, int segmentBits) {
		super(key, iv, mode, padding, segmentBits);
		forEncryption = false;
	}
}
