/*
 * Checks that HandshakeState fills in the missing RSA CRT values from small primes, and computes
 * the DH public value from the private value. It also checks that asking for RSA parameters while
 * in the DH phase fails with code 288.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HandshakeStateTest {

	/** RSA CRT completion, DH public value, wrong phase. */
	@Test
	public void completesRsaAndDh() {
		HandshakeState state = new HandshakeState();
		state.phase = 1;
		state.rsaParams.modulus = new byte[] { 55 };
		state.rsaParams.publicExponent = new byte[] { 3 };
		state.rsaParams.privateExponent = new byte[] { 7 };
		state.rsaParams.primeP = new byte[] { 5 };
		state.rsaParams.primeQ = new byte[] { 11 };
		RsaPrivateKeyParams rsa = state.getRsaParams();
		// With d=7, p=5 and q=11: d mod (p-1) = 7 mod 4 = 3, d mod (q-1) = 7 mod 10 = 7, and q^-1
		// mod p = 1 because 11 mod 5 = 1.
		assertArrayEquals(new byte[] { 3 }, rsa.primeExponentP);
		assertArrayEquals(new byte[] { 7 }, rsa.primeExponentQ);
		assertArrayEquals(new byte[] { 1 }, rsa.crtCoefficient);

		state.reset();
		state.phase = 2;
		state.dhParams.prime = new byte[] { 23 };
		state.dhParams.subprime = new byte[] { 11 };
		state.dhParams.generator = new byte[] { 2 };
		state.dhParams.privateValue = new byte[] { 5 };
		// g^x mod p = 2^5 mod 23 = 32 mod 23 = 9.
		assertArrayEquals(new byte[] { 9 }, state.getDhParams().publicValue);
		try {
			state.getRsaParams();
			fail();
		} catch (ProtocolException e) {
			assertEquals(288, e.code);
		}
	}

}
