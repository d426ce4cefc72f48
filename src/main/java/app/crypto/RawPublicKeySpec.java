package app.crypto;

import java.security.spec.KeySpec;

/** A raw public key (encoded point) for a provider's KeyFactory. */
public class RawPublicKeySpec implements KeySpec {
	public byte[] keyBytes;
	public KeyParameterSpec params;

	public RawPublicKeySpec(byte[] keyBytes, KeyParameterSpec params) {
		this.keyBytes = keyBytes;
		this.params = params;
	}
}
