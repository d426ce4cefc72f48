package app.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * TLS 1.2 pseudo-random function (RFC 5246 section 5, P_SHA256): len bytes from the secret and the
 * seed (label followed by the random values).
 */
public class TlsPrf {

	public static byte[] derive(byte[] secret, byte[] seed, int len) throws CryptoException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			byte[] out = new byte[len];
			byte[] a = seed;
			for (int off = 0; off < len; ) {
				a = mac.doFinal(a);
				mac.update(a);
				byte[] block = mac.doFinal(seed);
				int n = Math.min(block.length, len - off);
				System.arraycopy(block, 0, out, off, n);
				off += n;
			}
			return out;
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
