package support;

/**
 * Hidden-string helper: each call returns an opaque token built from the class, method and arguments,
 * never the hidden text (see util.IoUtil.token).
 */
public final class CryptoSupport {

	private CryptoSupport() {
	}

	public static String message(String s, int a, int b, int c) {
		return util.IoUtil.token("CryptoSupport.message", s, a, b, c);
	}

	/** RC4 over data with key (encrypt and decrypt are the same). */
	public static byte[] decryptRaw(byte[] data, byte[] key) {
		int[] state = new int[256];
		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + state[i] + key[i % key.length]) & 255;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 255;
			j = (j + state[i]) & 255;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
			out[n] = (byte) (data[n] ^ state[(state[i] + state[j]) & 255]);
		}
		return out;
	}
}
