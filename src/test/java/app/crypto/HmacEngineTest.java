package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HmacEngineTest {
	@Test
	public void constructionFailsOnHiddenProviderName() {
		// Mac.getInstance(alg, provider) gets the provider name's token, so no provider is found
		assertThrows(CryptoException.class, () -> new HmacEngine("HmacSHA256"));
	}

	/** The engine with the JDK's Mac, as the class names its provider by a hidden string. */
	static HmacEngine jdkBacked(String algorithm) {
		return new HmacEngine(algorithm) {
			@Override
			public void createMac() {
				try {
					cs_mac = Mac.getInstance(this.algorithm);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/** HMAC of an empty message: doFinal with no update. */
	@Test
	public void emptyMessage() throws Exception {
		HmacEngine h = jdkBacked("HmacSHA256");
		h.setPayload("key".getBytes());
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(new SecretKeySpec("key".getBytes(), "HmacSHA256"));
		assertArrayEquals(jdk.doFinal(), h.doFinal());
	}
}
