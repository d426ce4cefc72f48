package app.crypto;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a key and an IV from a key text. password names the JCA key-derivation algorithm (StreamCipher
 * passes it without '-' and '_', upper-cased; JCA names ignore case), secret is the key text.
 */
public class KeyDerivation {
	public byte[] salt;
	public String password;
	public String secret;

	/** Fills key, then iv, from one derived output of both lengths. */
	public void derive(int iterations, byte[] key, byte[] iv, boolean unused) throws CryptoException {
		try {
			PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, iterations, (key.length + iv.length) * 8);
			byte[] out = SecretKeyFactory.getInstance(password).generateSecret(spec).getEncoded();
			System.arraycopy(out, 0, key, 0, key.length);
			System.arraycopy(out, key.length, iv, 0, iv.length);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
