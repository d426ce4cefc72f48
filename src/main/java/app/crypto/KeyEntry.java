package app.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

/** A key pair read by a store; keyType 1 RSA, 2 DSA, 3 DH, 4 EC (0 = none). */
public class KeyEntry {
	public PublicKey publicKey;
	public PrivateKey privateKey;
	public int keyType;

	/** Key length: RSA modulus bits here; subclasses count their own. */
	public int keyLength() {
		Object key = publicKey != null ? publicKey : privateKey;
		return key instanceof RSAKey ? ((RSAKey) key).getModulus().bitLength() : 0;
	}

	public void clear() {
		publicKey = null;
		privateKey = null;
		keyType = 0;
	}

	/** The KeyFactory of an algorithm, from the named provider when one is given. */
	public static KeyFactory getKeyFactory(String algorithm, String provider) throws GeneralSecurityException {
		if (provider == null || provider.length() == 0) {
			return KeyFactory.getInstance(algorithm);
		}
		return KeyFactory.getInstance(algorithm, provider);
	}
}
