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

	/** HMAC of an empty message: doFinal with no update. The Mac comes from the JDK, as the class names its provider by a hidden string. */
	@Test
	public void emptyMessage() throws Exception {
		HmacEngine h = new HmacEngine("HmacSHA256") {
			@Override
			public void createMac() {
				try {
					cs_mac = Mac.getInstance(algorithm);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		h.setPayload("key".getBytes());
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(new SecretKeySpec("key".getBytes(), "HmacSHA256"));
		assertArrayEquals(jdk.doFinal(), h.doFinal());
	}
}
