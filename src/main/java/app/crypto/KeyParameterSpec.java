package app.crypto;

import java.security.spec.AlgorithmParameterSpec;

/** Key size in bits of a raw key. */
public class KeyParameterSpec implements AlgorithmParameterSpec {
	public int bits;

	public KeyParameterSpec(int bits) {
		this.bits = bits;
	}
}
