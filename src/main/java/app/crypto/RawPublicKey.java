/*
 * Holds an encoded public key with its parameter spec; getEncoded returns the bytes through
 * CodecUtil.copyBytes, and the format is reported as RAW.
 */
package app.crypto;

import java.security.PublicKey;

/** A public key kept as its raw bytes. */
public class RawPublicKey implements PublicKey {
	public byte[] keyBytes;
	public KeyParameterSpec params;

	public RawPublicKey(byte[] keyBytes, KeyParameterSpec params) {
		this.keyBytes = keyBytes;
		this.params = params;
	}

	public String getAlgorithm() {
		return "";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return CodecUtil.copyBytes(keyBytes);
	}
}
