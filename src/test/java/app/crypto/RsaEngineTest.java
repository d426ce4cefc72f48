package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.junit.Test;

/** RSA interoperates with the JDK's RSA, for a 2048-bit and a 1025-bit modulus. */
public class RsaEngineTest {

	static final byte[] MSG = "hello".getBytes();

	static KeyPair pair(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign"); // a provider that keeps 1025 bits
		g.initialize(bits);
		return g.generateKeyPair();
	}

	/** RsaEngine reads publicExponent as the private exponent d and privateExponent as e. */
	static RsaEngine engine(KeyPair kp) {
		RsaEngine rsa = new RsaEngine();
		rsa.initKey(binding(kp));
		return rsa;
	}

	static Binding binding(KeyPair kp) {
		Binding b = new Binding();
		b.modulus = ((RSAPublicKey) kp.getPublic()).getModulus().toByteArray();
		b.publicExponent = ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent().toByteArray();
		b.privateExponent = ((RSAPublicKey) kp.getPublic()).getPublicExponent().toByteArray();
		return b;
	}

	static byte[] jca(String alg, int mode, java.security.Key key, OAEPParameterSpec spec, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(alg);
		if (spec == null) {
			c.init(mode, key);
		} else {
			c.init(mode, key, spec);
		}
		return c.doFinal(in);
	}

	@Test
	public void interoperatesWithJca() throws Exception {
		for (int bits : new int[] {2048, 1025}) {
			KeyPair kp = pair(bits);
			RsaEngine rsa = engine(kp);

			// PKCS #1 v1.5 signature, SHA-1 DigestInfo (the only one reachable: the others are named by hidden strings)
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(MSG);
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(kp.getPrivate());
			s.update(MSG);
			byte[] jcaSig = s.sign();
			assertArrayEquals(jcaSig, rsa.signPkcs1(sha1, RsaEngine.digestInfoSha1));
			assertTrue(rsa.verifyPkcs1(sha1, null, jcaSig, false, null, 0, false));
			jcaSig[5] ^= 1;
			assertFalse(rsa.verifyPkcs1(sha1, null, jcaSig, false, null, 0, false));

			// pad returns privateTransform's result: k = ceil(bits / 8) bytes, also for a short value
			assertEquals((bits + 7) / 8, rsa.privateTransform(new byte[] {1}).length);

			// PKCS #1 v1.5 encryption, both directions
			assertArrayEquals(MSG, jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, kp.getPrivate(), null,
					rsa.pad(MSG, false, null, null, null)));
			assertArrayEquals(MSG, rsa.unpad(jca("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, kp.getPublic(), null, MSG),
					false, null, null, null));

			// OAEP with SHA-256, and OAEP with a label and the default SHA-1
			OAEPParameterSpec sha256 = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
					PSource.PSpecified.DEFAULT);
			byte[] label = "label".getBytes();
			OAEPParameterSpec labelled = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
					new PSource.PSpecified(label));
			assertArrayEquals(MSG, jca("RSA/ECB/OAEPPadding", Cipher.DECRYPT_MODE, kp.getPrivate(), sha256,
					rsa.pad(MSG, true, null, "SHA-256", "SHA-256")));
			assertArrayEquals(MSG, rsa.unpad(jca("RSA/ECB/OAEPPadding", Cipher.ENCRYPT_MODE, kp.getPublic(), sha256, MSG),
					true, null, "SHA-256", "SHA-256"));
			assertArrayEquals(MSG, jca("RSA/ECB/OAEPPadding", Cipher.DECRYPT_MODE, kp.getPrivate(), labelled,
					rsa.pad(MSG, true, label, null, "SHA-1")));
			assertArrayEquals(MSG, rsa.unpad(jca("RSA/ECB/OAEPPadding", Cipher.ENCRYPT_MODE, kp.getPublic(), labelled, MSG),
					true, label, null, "SHA-1"));

			// PSS, SHA-256 with MGF1-SHA-256 and a 32-byte salt
			byte[] sha256Hash = MessageDigest.getInstance("SHA-256").digest(MSG);
			PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
			Signature v = Signature.getInstance("RSASSA-PSS");
			v.setParameter(pss);
			v.initVerify(kp.getPublic());
			v.update(MSG);
			assertTrue(bits + " PSS", v.verify(rsa.encodePss(sha256Hash, "SHA-256", "SHA-256", 32, null)));
			v.initSign(kp.getPrivate());
			v.update(MSG);
			byte[] pssSig = v.sign();
			assertTrue(bits + " PSS verify", rsa.verifyPkcs1(sha256Hash, "SHA-256", pssSig, true, "SHA-256", 32, false));
			pssSig[pssSig.length - 2] ^= 1;
			assertFalse(rsa.verifyPkcs1(sha256Hash, "SHA-256", pssSig, true, "SHA-256", 32, false));
		}
	}

	/** A key without CRT values, given after one with them, signs with its own exponent alone. */
	@Test
	public void keyWithoutCrtAfterKeyWithCrt() throws Exception {
		KeyPair first = pair(1024);
		KeyPair second = pair(1024);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) first.getPrivate();
		Binding b = binding(first);
		b.p = crt.getPrimeP().toByteArray();
		b.q = crt.getPrimeQ().toByteArray();
		b.dP = crt.getPrimeExponentP().toByteArray();
		b.dQ = crt.getPrimeExponentQ().toByteArray();
		b.qInv = crt.getCrtCoefficient().toByteArray();
		RsaEngine rsa = new RsaEngine();
		rsa.initKey(b);
		rsa.initKey(binding(second));

		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(second.getPrivate());
		s.update(MSG);
		assertArrayEquals(s.sign(), rsa.signPkcs1(MessageDigest.getInstance("SHA-1").digest(MSG), RsaEngine.digestInfoSha1));
	}

	/** A real digest name for the DigestInfo is compared against hidden names, so that path ends here. */
	@Test
	public void namedDigestInfoEndsInCryptoException() throws Exception {
		try {
			RsaEngine.getDigestInfo("SHA-256");
			fail();
		} catch (CryptoException expected) {
		}
	}
}
