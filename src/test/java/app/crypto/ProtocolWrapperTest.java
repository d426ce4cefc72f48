/*
 * Recomputes the ECDH shared secret and its hash expansion with JDK classes from the same key
 * material, and compares both with ProtocolWrapper's results.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import javax.crypto.KeyAgreement;
import org.junit.Test;

public class ProtocolWrapperTest {

	/**
	 * processMac with "SHA-256" over an ECDH secret Z (P-256 profile placed by the test) gives
	 * SHA256(00000001 || Z || M) || SHA256(00000002 || Z || M); processCipher with flag 99 gives Z.
	 */
	@Test
	public void processMacIsCounterModeHashOfSharedSecret() throws Exception {
		CardProfileTest.p256();
		SignatureEngine own = new SignatureEngine();
		own.generateKeyPair(true);
		CurveKey peer = new SignatureEngine().generateKeyPair(false);
		ProtocolWrapper wrapper = new ProtocolWrapper(own);

		// The curve parameters come from a throwaway JDK EC key, so the reference secret matches
		// only when that key uses the same curve as the P-256 profile.
		ECParameterSpec spec = ((ECPublicKey) KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic()).getParams();
		KeyFactory kf = KeyFactory.getInstance("EC");
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		// The own private scalar is read from own.keys.inputBytes, and the peer point from
		// firstPart and secondPart, all as unsigned big-endian numbers.
		ka.init(kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, own.keys.inputBytes), spec)));
		ka.doPhase(kf.generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, peer.firstPart),
				new BigInteger(1, peer.secondPart)), spec)), true);
		byte[] z = ka.generateSecret();
		assertArrayEquals(z, wrapper.processCipher(peer, 99, new byte[1], new byte[1], null));

		byte[] info = {1, 2}, payload = {3}, err = {4, 5, 6};
		// M is info, payload and err joined in that order.
		byte[] m = {1, 2, 3, 4, 5, 6};
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] expected = new byte[64];
		// Each round hashes a 4-byte big-endian counter, then Z, then M; the two 32-byte digests
		// fill the 64 expected bytes.
		for (int i = 1; i <= 2; i++) {
			sha.update(new byte[] {0, 0, 0, (byte) i});
			sha.update(z);
			System.arraycopy(sha.digest(m), 0, expected, 32 * (i - 1), 32);
		}
		assertArrayEquals(expected, wrapper.processMac(peer, "SHA-256", info, payload, err, null, null));
	}
}
