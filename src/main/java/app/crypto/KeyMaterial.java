package app.crypto;

import java.security.spec.KeySpec;

/** A raw private key for a provider's KeyFactory. */
public class KeyMaterial implements KeySpec {
	public byte[] keyBytes;
	public KeyParameterSpec params;

	public KeyMaterial(byte[] keyBytes, KeyParameterSpec params) {
		this.keyBytes = keyBytes;
		this.params = params;
	}
}
