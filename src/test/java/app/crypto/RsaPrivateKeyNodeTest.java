/*
 * Builds an RSA private key node with version 1, eight one-byte integers and a trailer marked
 * present. It encodes the node, decodes the bytes into a fresh node, and checks that the last
 * integer and the trailer survive.
 */
package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RsaPrivateKeyNodeTest {

	/** The optional trailer that write puts out is found again by decode. */
	@Test
	public void trailerRoundTrip() {
		RsaPrivateKeyNode key = new RsaPrivateKeyNode();
		key.version.value = 1;
		// Each integer gets its position plus one as its only byte, so crtCoefficient, the eighth,
		// must read back as 8.
		RsaKeyInteger[] integers = { key.modulus, key.publicExponent, key.privateExponent, key.primeP, key.primeQ, key.primeExponentP, key.primeExponentQ, key.crtCoefficient };
		for (int i = 0; i < integers.length; i++) {
			integers[i].data = new byte[] { (byte) (i + 1) };
		}
		key.trailer.present = true;
		key.trailer.data = hex("3003020107");
		RsaPrivateKeyNode read = new RsaPrivateKeyNode();
		read.decode(key.encode());
		assertEquals(8, read.crtCoefficient.data[0]);
		assertTrue(read.trailer.present);
		assertEquals("3003020107", hex(read.trailer.data));
	}
}
