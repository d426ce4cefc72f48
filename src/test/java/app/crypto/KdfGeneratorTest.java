/*
 * Checks KdfGenerator as an MGF1 mask generator over SHA-1 for output lengths of 3 and 50 bytes.
 * It also checks that derive throws CryptoException when the algorithm is left at its default.
 */
package app.crypto;

import static app.crypto.Sha1DigestTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KdfGeneratorTest {
	@Test
	public void mgf1Sha1() {
		KdfGenerator mgf = new KdfGenerator();
		mgf.setAlgorithm("SHA-1");
		assertEquals("1ac907", hex(mgf.derive("foo".getBytes(StandardCharsets.US_ASCII), 3)));
		// 50 bytes take three 20-byte SHA-1 outputs with counters 0, 1 and 2, and the last output
		// is cut to 10 bytes.
		assertEquals("bc0c655e016bc2931d85a2e675181adcef7f581f76df2739da74faac41627be2f7f415c89e983fd0ce80ced9878641cb4876",
				hex(mgf.derive("bar".getBytes(StandardCharsets.US_ASCII), 50)));
	}

	@Test
	public void hiddenDefaultAlgorithmFails() {
		// the default digest name is a hidden string: CryptoFactory cannot resolve its token
		assertThrows(CryptoException.class, () -> new KdfGenerator().derive(new byte[1], 1));
	}
}
