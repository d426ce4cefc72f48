package app.crypto;

/** Blowfish (JDK) in the base modes, encrypting. */
public class VariableKeyEncryptor extends JdkBlockCipher {
	public VariableKeyEncryptor(byte[] key, byte[] iv, int mode, int padding, int segmentBits) {
		super("Blowfish", key, null, iv, 8, mode, padding, segmentBits, true);
	}
}
