package app.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 of data under key, written into out (32 bytes). */
public final class HmacUtil {
	private HmacUtil() {
	}

	public static void compute(byte[] key, byte[] data, byte[] out) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(data);
			mac.doFinal(out, 0);
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}
}
