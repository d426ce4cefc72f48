/*
 * Runs SignatureEngine, CurveKey and CurveOps against RFC vectors. The cases are Ed448 and Ed448ph
 * signing, X25519 and X448 shared secrets through scalarMult, and Ed25519 assembled step by step
 * from CurveOps with a SHA-512 taken from CryptoFactory. ECDSA and ECDH on P-256 follow, checked
 * also with the JDK. Engines are configured by writing their keys fields directly. The P-256 tests
 * first install the shared profile with CardProfileTest.p256, and the cofactor test changes that
 * profile's keyVersion and restores it to 1 in finally so later tests see plain multiplication.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SignatureEngineTest {

	/**
	 * Reads two hex digits per byte, so "0aff" gives {0x0A, (byte) 0xFF}; an odd last digit is
	 * dropped by the integer division.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * The tests use type 4 for Ed448 and 3 for Ed25519; both key arrays are stored as given.
	 */
	static SignatureEngine engine(int type, byte[] priv, byte[] pub) {
		SignatureEngine e = new SignatureEngine();
		e.keys.typeId = type;
		e.keys.privateBytes = priv;
		e.keys.publicBytes = pub;
		return e;
	}

	/** Ed448 (RFC 8032 7.4 "blank") and Ed448ph (7.5 "abc") sign and verify. */
	@Test
	public void ed448AndEd448phMatchRfc8032() throws Exception {
		byte[] sk = hex("6c82a562cb808d10d632be89c8513ebf6c929f34ddfa8c9f63c9960ef6e348a3528c8a3fcc2f044e39a3fc5b9449"
				+ "2f8f032e7549a20098f95b");
		byte[] pk = new byte[57];
		// deriveEd448 writes the public key into the caller's 57-byte array.
		CurveKey.deriveEd448(sk, pk);
		assertArrayEquals(hex("5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778edf124769b46c7061bd6783df1"
				+ "e50f6cd1fa1abeafe8256180"), pk);
		SignatureEngine e = engine(4, sk, pk);
		byte[] sig = e.signInternal(new byte[0]);
		assertArrayEquals(hex("533a37f6bbe457251f023c0d88f976ae2dfb504a843e34d2074fd823d41a591f2b233f034f628281f2fd7a22dd"
				+ "d47d7828c59bd0a21bfd3980ff0d2028d4b18a9df63e006c5d1c2d345b925d8dc00b4104852db99ac5c7cdda8530a113a0f4dbb611"
				+ "49f05a7363268c71d95808ff2e652600"), sig);
		assertTrue(e.verifyRaw(new byte[0], sig));
		// The same signature over a different one-byte message must fail.
		assertFalse(e.verifyRaw(new byte[] {1}, sig));

		byte[] skPh = hex("833fe62409237b9d62ec77587520911e9a759cec1d19755b7da901b96dca3d42ef7822e0d5104127dc05d6dbef"
				+ "de69e3ab2cec7c867c6e2c49");
		byte[] pkPh = new byte[57];
		CurveKey.deriveEd448(skPh, pkPh);
		Shake256Digest shake = new Shake256Digest();
		// 512 bits gives the 64-byte SHAKE256 prehash that Ed448ph signs.
		shake.lengthBits = 512;
		byte[] ph = shake.hashKey("abc".getBytes(), 0, 3);
		SignatureEngine p = engine(4, skPh, pkPh);
		// With prehashed set, sign and verify are given that prehash of "abc", and the result must
		// equal the RFC Ed448ph signature.
		p.prehashed = true;
		byte[] sigPh = p.sign(ph);
		assertArrayEquals(hex("822f6901f7480f3d5f562c592994d9693602875614483256505600bbc281ae381f54d6bce2ea911574932f52a4"
				+ "e6cadd78769375ec3ffd1b801a0d9b3f4030cd433964b6457ea39476511214f97469b57dd32dbc560a9a94d00bff07620464a3ad20"
				+ "3df7dc7ce360c3cd3696d9d9fab90f00"), sigPh);
		assertTrue(p.verify(ph, sigPh));
		// Byte 3 lies in the first 57 bytes, the encoded R point, so a single changed bit there
		// must fail verification.
		sigPh[3] ^= 1;
		assertFalse(p.verify(ph, sigPh));
	}

	/** X25519 and X448 shared secrets (RFC 7748 6.1 and 6.2) through CurveKey and scalarMult. */
	@Test
	public void x25519AndX448MatchRfc7748() throws Exception {
		byte[] a = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
		byte[] pubA = new byte[32];
		CurveKey.deriveX25519(a, pubA);
		assertArrayEquals(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a"), pubA);
		CurveKey bob = new CurveKey();
		// Type 5 marks the peer key as X25519; type 6 below marks X448.
		bob.typeId = 5;
		bob.publicBytes = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f");
		assertArrayEquals(hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"),
				SignatureEngine.scalarMult(a, bob, false));

		byte[] a448 = hex("9a8f4925d1519f5775cf46b04b5800d4ee9ee8bae8bc5565d498c28dd9c9baf574a9419744897391006382a6f1"
				+ "27ab1d9ac2d8c0a598726b");
		byte[] pubA448 = new byte[56];
		CurveKey.deriveX448(a448, pubA448);
		assertArrayEquals(hex("9b08f7cc31b7e3e67d22d5aea121074a273bd2b83de09c63faa73d2c22c5d9bbc836647241d953d40c5b12da"
				+ "88120d53177f80e532c41fa0"), pubA448);
		CurveKey bob448 = new CurveKey();
		bob448.typeId = 6;
		bob448.publicBytes = hex("3eb7a829b0cd20f5bcfc0b599b6feccf6da4627107bdb0d4f345b43027d8b972fc3e34fb4232a13ca706d"
				+ "cb57aec3dae07bdc1c67bf33609");
		assertArrayEquals(hex("07fff4181ac6cc95ec1c16a94a0f74d12da232ce40a77552281d282bb60c0b56fd2464c335543936521c244"
				+ "03085d59a449a5037514a879d"), SignatureEngine.scalarMult(a448, bob448, false));
	}

	/**
	 * Ed25519 (RFC 8032 7.1 TEST 1) through the curve code with SHA-512 given by name. The
	 * engine names SHA-512 by a hidden string, so its own path ends in CryptoException.
	 */
	@Test
	public void ed25519ThroughCurveOps() throws Exception {
		byte[] sk = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
		byte[] msg = new byte[0];
		DigestEngine sha512 = CryptoFactory.create("SHA-512");
		byte[] h = sha512.hashKey(sk, 0, 32);
		// Ed25519 clamping of the first half: clear the low three bits of byte 0, clear the top
		// two bits of byte 31 and set its second-highest bit.
		h[0] &= (byte) 0xF8;
		h[31] = (byte) ((h[31] & 0x3F) | 0x40);
		Quad point = new Quad();
		// scalarFromHash multiplies the base point by the clamped scalar, and encodeNonce writes
		// the 32-byte encoding, which is the public key A.
		CurveOps.scalarFromHash(point, h);
		byte[] pk = new byte[32];
		CurveOps.encodeNonce(pk, point);
		assertArrayEquals(hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"), pk);

		sha512.reset();
		// The nonce r is SHA-512 over the hash's upper 32 bytes followed by the message, which
		// finish takes as its tail.
		sha512.update(h, 32, 32);
		sha512.finish(msg, 0, 0);
		byte[] r = sha512.output;
		CurveOps.pruneScalar(r);
		Quad rPoint = new Quad();
		CurveOps.scalarFromHash(rPoint, r);
		byte[] sig = new byte[64];
		CurveOps.encodeNonce(sig, rPoint);
		// k is SHA-512 over R, A and the message, the challenge scalar of the signature.
		sha512.update(sig, 0, 32);
		sha512.update(pk, 0, 32);
		sha512.finish(msg, 0, 0);
		byte[] k = sha512.output;
		CurveOps.pruneScalar(k);
		// S is written at offset 32 from k, the secret scalar in h and r, completing R followed by
		// S.
		CurveOps.assembleSignature(sig, 32, k, h, r);
		assertArrayEquals(hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e3970"
				+ "1cf9b46bd25bf5f0595bbe24655141438e7a100b"), sig);

		// verification equation: [S]B - [k]A == R
		Quad a = new Quad();
		assertTrue(CurveOps.decodePoint(a, pk));
		Quad check = new Quad();
		// baseMinusScaledPoint takes S from the second half of the signature; encoding the
		// resulting point must give back R.
		CurveOps.baseMinusScaledPoint(check, k, a, java.util.Arrays.copyOfRange(sig, 32, 64));
		byte[] rEnc = new byte[32];
		CurveOps.encodeScalar(rEnc, check);
		assertArrayEquals(java.util.Arrays.copyOf(sig, 32), rEnc);

		// Type 3 selects Ed25519 for the engine's own signing path.
		SignatureEngine e = engine(3, sk, pk);
		try {
			e.signInternal(msg);
			fail();
		} catch (CryptoException expected) {
		}
		try {
			CurveKey.deriveEd25519(sk, new byte[32]);
			fail();
		} catch (CryptoException expected) {
		}
	}

	static byte[] sha256(String m) throws Exception {
		// Uses the JDK's SHA-256 over the string's bytes in the platform default charset.
		return java.security.MessageDigest.getInstance("SHA-256").digest(m.getBytes());
	}

	/**
	 * ECDSA and ECDH on P-256 with a real profile placed by the test: RFC 6979 A.2.5 verifies,
	 * a generated key signs and verifies (also in the JDK, and on the reduce-mod-n fast path with a
	 * digest longer than the order), and RFC 5903 8.1 gives the shared secret.
	 */
	@Test
	public void ecdsaAndEcdhOnP256() throws Exception {
		// Installs the P-256 profile in shared state; the engines below read the curve from it.
		CardProfileTest.p256();
		SignatureEngine v = new SignatureEngine();
		// firstPart and secondPart are the x and y coordinates of the public point, as the ECPoint
		// built below shows.
		v.keys.firstPart = hex("60FED4BA255A9D31C961EB74C6356D68C049B8923B61FA6CE669622E60F29FB6");
		v.keys.secondPart = hex("7903FE1008B8BC99A41AE9E95628BC64F2F1B20C2D7E9F5177A3C294D4462299");
		// r followed by s, 32 bytes each; byte 40 flipped below lies in s.
		byte[] rs = hex("EFD48B2AACB6A8FD1140DD9CD45E81D69D2C877B56AAF991C34D0EA84EAF3716"
				+ "F7CB1C942D657C41D436C7A1B6E29F65F3E900DBB9AFF4064DC4AB2F843ACDA8");
		assertTrue(v.verify(sha256("sample"), rs));
		rs[40] ^= 1;
		assertFalse(v.verify(sha256("sample"), rs));

		SignatureEngine s = new SignatureEngine();
		// generateKeyPair keeps the private key in s and returns the public part, which importKeys
		// loads into a separate verifier.
		CurveKey pub = s.generateKeyPair(false);
		SignatureEngine check = new SignatureEngine();
		check.importKeys(pub);
		byte[] sig = s.sign(sha256("msg"));
		assertTrue(check.verify(sha256("msg"), sig));
		// Takes the curve parameters from a fresh JDK EC key, so the engine's public point can be
		// rebuilt as a JDK key.
		java.security.spec.ECParameterSpec spec = ((java.security.interfaces.ECPublicKey) java.security.KeyPairGenerator
				.getInstance("EC").generateKeyPair().getPublic()).getParams();
		java.security.PublicKey jcaPub = java.security.KeyFactory.getInstance("EC").generatePublic(
				new java.security.spec.ECPublicKeySpec(new java.security.spec.ECPoint(new java.math.BigInteger(1,
						pub.firstPart), new java.math.BigInteger(1, pub.secondPart)), spec));
		// P1363 format takes the bare r and s concatenation the engine emits, and NONE passes the
		// digest bytes unhashed.
		java.security.Signature jca = java.security.Signature.getInstance("NONEwithECDSAinP1363Format");
		jca.initVerify(jcaPub);
		jca.update(sha256("msg"));
		assertTrue(jca.verify(sig));

		byte[] longDigest = java.security.MessageDigest.getInstance("SHA-512").digest("msg".getBytes());
		// A 64-byte SHA-512 digest is longer than the 32-byte order, which drives the reduce-mod-n
		// fast path; three rounds repeat it with new signatures.
		s.useFastPath = check.useFastPath = true;
		s.encodingMode = 1;
		for (int i = 0; i < 3; i++) {
			assertTrue(check.verify(longDigest, s.sign(longDigest)));
		}

		CurveKey peer = new CurveKey();
		peer.firstPart = hex("D12DFB5289C8D4F81208B70270398C342296970A0BCCB74C736FC7554494BF63");
		peer.secondPart = hex("56FBF3CA366CC23E8157854C13C58D6AAC23F046ADA30F8353E74F33039872AB");
		// The RFC 5903 private scalar times the peer point must give the listed shared secret.
		assertArrayEquals(hex("D6840F6B42F6EDAFD13116E0E12565202FEF8E9ECE7DCE03812464D04B9442DE"), SignatureEngine
				.scalarMult(hex("C88F01F510D9AC3F70A292DAA2316DE544E9AAB8AFE84049C62A9C57862D1433"), peer, false));
	}

	/** Cofactor ECDH: with doubleFlag the scalar is multiplied by the profile's keyVersion, here 2. */
	@Test
	public void doubleFlagMultipliesByKeyVersion() throws Exception {
		CardProfile p = CardProfileTest.p256();
		CurveKey peer = new CurveKey();
		peer.firstPart = hex("D12DFB5289C8D4F81208B70270398C342296970A0BCCB74C736FC7554494BF63");
		peer.secondPart = hex("56FBF3CA366CC23E8157854C13C58D6AAC23F046ADA30F8353E74F33039872AB");
		byte[] k = hex("C88F01F510D9AC3F70A292DAA2316DE544E9AAB8AFE84049C62A9C57862D1433");
		// Expected result: the scalar doubled and reduced modulo p.keyE, then resized to 32 bytes,
		// since toByteArray may add a sign byte or drop leading zeros.
		java.math.BigInteger twice = new java.math.BigInteger(1, k).shiftLeft(1).mod(new java.math.BigInteger(1, p.keyE));
		byte[] expected = SignatureEngine.scalarMult(CurveKey.resizeKey(twice.toByteArray(), 32), peer, false);
		// keyVersion lives in the shared profile, so it is reset to 1 in finally.
		p.keyVersion = 2;
		try {
			assertArrayEquals(expected, SignatureEngine.scalarMult(k, peer, true));
		} finally {
			p.keyVersion = 1;
		}
	}
}
