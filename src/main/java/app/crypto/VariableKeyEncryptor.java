package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Blowfish (JDK) in the base modes, encrypting. */
public class VariableKeyEncryptor extends BlockCipherBase {
	public Cipher forward;
	public Cipher inverse;

	public VariableKeyEncryptor(byte[] key, byte[] iv, int mode, int padding, int segmentBits) {
		super(iv, 8, 8, mode, padding, segmentBits);
		forEncryption = true;
		forward = newCipher(key, Cipher.ENCRYPT_MODE);
		inverse = newCipher(key, Cipher.DECRYPT_MODE);
		ready = true;
	}

	public static Cipher newCipher(byte[] key, int opmode) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(opmode, new SecretKeySpec(key, "Blowfish"));
			return cipher;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void processBlock() {
		try {
			(forEncryption || mode == 3 || mode == 4 || mode == 6 ? forward : inverse).doFinal(block, 0, 8, block, 0);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
}
