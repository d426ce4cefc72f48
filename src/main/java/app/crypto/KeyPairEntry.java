/*
 * Wraps raw public and private key bytes as Java key objects of key type 4. With a provider name,
 * the keys come from that provider's KeyFactory. Without one, they are wrapped directly in
 * RawPublicKey and RawPrivateKey, and the private key also keeps the public bytes and the
 * algorithm name.
 */
package app.crypto;

import java.security.KeyFactory;

public class KeyPairEntry extends KeyEntry {
	public byte[] privateData;
	public byte[] publicData;
	public int bits;
	public String algorithmName;

	/**
	 * Maps algorithm 3 and 4 to the two curve names in PkcsOids; any other value yields an empty
	 * string.
	 */
	public static String curveName(int algorithm) {
		String curveName = "";
		if (algorithm == 3) {
			curveName = PkcsOids.primaryCurve;
		}
		if (algorithm == 4) {
			curveName = PkcsOids.secondaryCurve;
		}
		return curveName;
	}

	@Override
	public int keyLength() {
		// Counts bytes, not bits, and prefers the public key; it returns 0 when neither key exists
		// or the chosen key has no bytes.
		int bytes = 0;
		if (publicKey != null) {
			bytes = ((RawPublicKey) publicKey).keyBytes != null ? ((RawPublicKey) publicKey).keyBytes.length : 0;
		} else if (privateKey != null) {
			bytes = ((RawPrivateKey) privateKey).keyBytes != null ? ((RawPrivateKey) privateKey).keyBytes.length : 0;
		}
		return bytes;
	}

	public KeyPairEntry(int bits, byte[] publicData, byte[] privateData, String algorithmName, String providerName) {
		this.bits = bits;
		this.publicData = publicData;
		this.privateData = privateData;
		this.algorithmName = algorithmName;
		if (privateData == null && publicData == null) {
			throw new ProtocolException(CurveNameLookup.text(19775, 53, 105));
		}
		keyType = 4;
		KeyParameterSpec parameterSpec = new KeyParameterSpec(bits);
		try {
			if (!CodecUtil.isNullOrEmpty(providerName)) {
				KeyFactory keyFactory = KeyEntry.getKeyFactory(CurveNameLookup.text(19828, 5, 112), providerName);
				if (this.publicData != null) {
					publicKey = keyFactory.generatePublic(new RawPublicKeySpec(this.publicData, parameterSpec));
				}
				if (this.privateData != null) {
					KeyMaterial privateKeySpec = new KeyMaterial(this.privateData,
							parameterSpec);
					privateKey = keyFactory.generatePrivate(privateKeySpec);
				}
			} else {
				if (this.publicData != null) {
					publicKey = new RawPublicKey(this.publicData, parameterSpec);
				}
				if (this.privateData != null) {
					privateKey = new RawPrivateKey(this.privateData, this.publicData,
							this.algorithmName, parameterSpec);
				}
			}
		} catch (Exception e) {
			// Any failure while building keys, including one from the KeyFactory, surfaces as
			// ProtocolException 280 without the original exception.
			throw new ProtocolException(280, CurveNameLookup.text(19833, 34, 97));
		}
	}

	public KeyPairEntry() {
	}
}
