package app.crypto;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KeyDeriverTest {

	/**
	 * The PKCS#12 key derivation names its digest with a hidden string (TextPool.text), so it stops
	 * where CryptoFactory.create is asked for that name.
	 */
	@Test
	public void stopsAtTheHiddenDigestName() {
		KeyDeriver deriver = new KeyDeriver();
		deriver.key = DerNodeTest.hex("0A58CF64530D823F");
		deriver.personalization = "smeg";
		try {
			deriver.deriveWithOnes(1, 24);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof CryptoException);
			assertTrue(e.getMessage().contains(deriver.digestAlgorithm));
		}
	}
}
