package app.crypto;

import java.security.PrivateKey;

/** A private key kept as its raw bytes, with its public bytes and algorithm name. */
public class RawPrivateKey implements PrivateKey {
	public byte[] keyBytes;
	public byte[] publicBytes;
	public String algorithm;
	public KeyParameterSpec params;

	public RawPrivateKey(byte[] keyBytes, byte[] publicBytes, String algorithm, KeyParameterSpec params) {
		this.keyBytes = keyBytes;
		this.publicBytes = publicBytes;
		this.algorithm = algorithm;
		this.params = params;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return CodecUtil.copyBytes(keyBytes);
	}
}
