package app.crypto;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Password-based key derivation. */
public final class Registry {
	private Registry() {
	}

	/** PBKDF2 (RFC 8018) with the HMAC named by prfName (a JCA Mac name such as HmacSHA256). */
	public static byte[] deriveKey(int iterations, String prfName, String password, byte[] salt, int keyLen)
			throws CryptoException {
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2With" + prfName);
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLen * 8);
			return f.generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}
}
