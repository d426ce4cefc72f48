/*
 * Tests CardProfile's hex and bit-length helpers, SEC1 point encoding and the parsing of a CNG key
 * blob. Curve profiles are looked up in the static CardProfile.profiles map by index. The built-in
 * constants do not parse, so p256() builds a P-256 profile from the JDK's named curve parameters
 * and registers it under key 0. Tests that need a curve must call p256() first.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import org.junit.Test;

public class CardProfileTest {

	/** A real P-256 profile, registered under key 0 as the hidden constants cannot be. */
	static CardProfile p256() throws Exception {
		// The JDK's "EC" parameters for secp256r1 supply the field prime, the coefficients, the
		// generator and the order copied below.
		AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
		ap.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
		CardProfile p = new CardProfile();
		p.fileAid = fixed(((ECFieldFp) spec.getCurve().getField()).getP());
		p.keyA = fixed(spec.getCurve().getA());
		p.keyB = fixed(spec.getCurve().getB());
		p.keyC = fixed(spec.getGenerator().getAffineX());
		p.keyD = fixed(spec.getGenerator().getAffineY());
		p.keyE = fixed(spec.getOrder());
		p.mode = 24832;
		p.cipherMode = 24577;
		p.profileIndex = 0;
		// This puts the profile into the shared static map, so every later lookup of profile 0
		// gets it, in this test and in others.
		CardProfile.profiles.put(0, p);
		return p;
	}

	static byte[] fixed(BigInteger v) {
		// BigInteger.toByteArray gives a minimal two's-complement form, which can carry an extra
		// sign byte or be shorter than 32 bytes. Resizing gives every field the fixed 32-byte
		// width of a P-256 value.
		return CurveKey.resizeKey(v.toByteArray(), 32);
	}

	/**
	 * The curve constants are hidden strings; parsing their tokens as hex fails as CryptoException,
	 * which the registry's try catches, so the class still loads (with none of them registered).
	 */
	@Test
	public void hiddenConstantsFailAsCryptoException() throws Exception {
		assertNull(CardProfile.profiles.get(1));
		try {
			CardProfile.createProfile(0);
			fail();
		} catch (CryptoException expected) {
		}
		// "ABC" has an odd number of digits, so the first byte holds the lone digit A (0x0A); a
		// length of 4 left-pads "01" to four bytes.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, CardProfile.hexToBytes("ABC", 0));
		assertArrayEquals(new byte[] {0, 0, 0, 1}, CardProfile.hexToBytes("01", 4));
		// The leading zero byte is not counted, and 0x01 0x80 has its top set bit at bit 8, so the
		// length is 9.
		assertEquals(9, CardProfile.bitLength(new byte[] {0, 1, (byte) 0x80}));
	}

	/** SEC1 point encoding (uncompressed and compressed, decoded back) and the CNG key-blob parse. */
	@Test
	public void sec1EncodingAndKeyBlob() throws Exception {
		p256();
		SignatureEngine e = new SignatureEngine();
		CurveKey key = e.generateKeyPair(true);
		byte[] plain = key.encodePoint(false);
		// Uncompressed SEC1 is the 0x04 prefix followed by the 32-byte X and the 32-byte Y: 1 + 64
		// = 65 bytes.
		assertEquals(65, plain.length);
		assertEquals(4, plain[0]);
		byte[] compressed = key.encodePoint(true);
		// Compressed form is one prefix byte plus X only (33 bytes); decode must recover Y from
		// the curve to match both parts.
		assertEquals(33, compressed.length);
		CurveKey back = new CurveKey();
		back.decode(compressed);
		assertArrayEquals(key.firstPart, back.firstPart);
		assertArrayEquals(key.secondPart, back.secondPart);

		// The blob has an 8-byte header: the magic "ECS1" and the coordinate size 32 at byte 4,
		// then X at offset 8 and Y at offset 40.
		byte[] blob = new byte[8 + 64];
		blob[0] = 'E';
		blob[1] = 'C';
		blob[2] = 'S';
		blob[3] = '1';
		blob[4] = 32;
		System.arraycopy(key.firstPart, 0, blob, 8, 32);
		System.arraycopy(key.secondPart, 0, blob, 40, 32);
		SignatureEngine parsed = new SignatureEngine();
		// typeId starts at 4 so that the check below shows parseKey sets it to 0 itself.
		parsed.keys.typeId = 4;
		parsed.parseKey(blob);
		assertEquals(0, parsed.keys.typeId);
		assertArrayEquals(key.firstPart, parsed.keys.firstPart);
		assertArrayEquals(key.secondPart, parsed.keys.secondPart);
	}
}
