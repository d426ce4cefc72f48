package app.crypto;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JDK block cipher (ECB, no padding) in the base modes; CFB, OFB and CTR run the forward cipher
 * in both directions. params may be null.
 */
public class JdkBlockCipher extends BlockCipherBase {
	public Cipher forward;
	public Cipher inverse;

	public JdkBlockCipher(String algorithm, byte[] key, AlgorithmParameterSpec params, byte[] iv, int blockBytes, int mode, int padding, int segmentBits, boolean forEncryption) {
		super(iv, blockBytes, blockBytes, mode, padding, segmentBits);
		this.forEncryption = forEncryption;
		forward = newCipher(algorithm, key, params, Cipher.ENCRYPT_MODE);
		inverse = newCipher(algorithm, key, params, Cipher.DECRYPT_MODE);
		ready = true;
	}

	/** A JDK algorithm/ECB/NoPadding cipher set up with key in the given direction. */
	public static Cipher newCipher(String algorithm, byte[] key, AlgorithmParameterSpec params, int opmode) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(opmode, new SecretKeySpec(key, algorithm), params);
			return cipher;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void processBlock() {
		try {
			(forEncryption || mode == 3 || mode == 4 || mode == 6 ? forward : inverse).doFinal(block, 0, blockBytes, block, 0);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
}
