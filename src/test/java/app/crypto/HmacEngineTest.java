package app.crypto;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HmacEngineTest {
	@Test
	public void constructionFailsOnHiddenProviderName() {
		// Mac.getInstance(alg, provider) gets the provider name's token, so no provider is found
		assertThrows(CryptoException.class, () -> new HmacEngine("HmacSHA256"));
	}
}
