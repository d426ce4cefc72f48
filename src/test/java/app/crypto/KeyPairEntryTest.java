package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import org.junit.Test;

public class KeyPairEntryTest {

	/** A raw key pair's length, and the SEC 1 encoding of an EC private key. */
	@Test
	public void keyLengthAndEncoding() {
		byte[] pub = new byte[57];
		pub[0] = 4;
		KeyPairEntry pair = new KeyPairEntry(448, pub, new byte[] { 1, 2 }, "x", "");
		assertEquals(57, pair.keyLength());
		assertEquals(4, pair.keyType);
		assertArrayEquals(new byte[] { 1, 2 }, pair.privateKey.getEncoded());
		assertEquals(PkcsOids.secondaryCurve, KeyPairEntry.curveName(4));

		// the curve names are hidden strings, so the OID is not known to CurveKey: no [0] parameters,
		// and the values keep their own lengths
		ECPrivateKeyImpl key = new ECPrivateKeyImpl(new BigInteger("1234", 16), BigInteger.valueOf(5), BigInteger.valueOf(6), null, "1.2.840.10045.3.1.7");
		assertEquals("300F0201010402" + "1234" + "A10603040004" + "0506", java.util.HexFormat.of().withUpperCase().formatHex(key.getEncoded()));
		assertEquals(new BigInteger("1234", 16), key.getS());
	}
}
