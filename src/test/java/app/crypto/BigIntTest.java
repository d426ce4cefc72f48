package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Random;
import org.junit.Test;

public class BigIntTest {

	static BigInt of(BigInteger v) throws CryptoException {
		BigInt r = new BigInt();
		BigInt.fromBytes(v.abs().toByteArray(), r);
		r.positive = v.signum() >= 0;
		return r;
	}

	static BigInteger big(BigInt v) {
		BigInteger r = BigInteger.ZERO;
		for (int i = v.size - 1; i >= 0; i--) {
			r = r.shiftLeft(32).or(BigInteger.valueOf(v.words[i] & 0xFFFFFFFFL));
		}
		return v.positive ? r : r.negate();
	}

	/** The arithmetic agrees with java.math.BigInteger, shifts past the value's width included. */
	@Test
	public void arithmeticMatchesBigInteger() throws Exception {
		Random rnd = new Random(7);
		for (int i = 0; i < 300; i++) {
			BigInteger a = new BigInteger(1 + rnd.nextInt(300), rnd);
			BigInteger b = new BigInteger(1 + rnd.nextInt(200), rnd).add(BigInteger.ONE);
			if (rnd.nextBoolean()) {
				a = a.negate();
			}
			BigInt r = new BigInt();
			BigInt.add(of(a), of(b), r);
			assertEquals(a.add(b), big(r));
			BigInt.subtract(of(a), of(b), r);
			assertEquals(a.subtract(b), big(r));
			BigInt.multiply(of(a), of(b), r);
			assertEquals(a.multiply(b), big(r));
			BigInt.divide(of(a.abs()), of(b), r = new BigInt());
			assertEquals(a.abs().mod(b), big(r));
			int n = rnd.nextInt(400);
			BigInt s = of(a.abs());
			BigInt.shiftRight(s, n);
			assertEquals("shift " + n, a.abs().shiftRight(n), big(s));
			assertEquals(a.abs().bitLength(), BigInt.bitLength(of(a.abs())));
		}
		BigInt g = new BigInt(), inv = new BigInt();
		BigInteger p = BigInteger.valueOf(1000003);
		BigInt.modInverse(of(BigInteger.valueOf(12345)), of(p), g, inv);
		assertEquals(BigInteger.valueOf(12345).modInverse(p), big(inv));
		assertEquals(BigInteger.ONE, big(g));
	}

	/** A shift of one whole width plus some bits used to read below the first word. */
	@Test
	public void shiftPastWidthGivesZero() throws Exception {
		BigInt v = of(new BigInteger("123456789abcdef0123", 16));
		BigInt.shiftRight(v, 3 * 32 + 5);
		assertEquals(BigInteger.ZERO, big(v));
	}

	/** A value padded with leading zero words (as CardProfile.decryptBlock leaves it) keeps its true bit length. */
	@Test
	public void bitLengthIgnoresPaddingWords() throws Exception {
		BigInt v = new BigInt(5);
		v.size = 2;
		assertEquals(3, BigInt.bitLength(v));
	}

	/** A right shift down to zero keeps one zero word, so words[size - 1] stays readable. */
	@Test
	public void shiftToZeroKeepsOneWord() throws Exception {
		BigInt v = new BigInt(1);
		BigInt.shiftRight(v, 1);
		assertEquals(1, v.size);
		assertEquals(0, BigInt.bitLength(v));
	}

	/** The sum of two negatives written into an operand stays negative. */
	@Test
	public void addIntoOperandKeepsSign() throws Exception {
		BigInt a = of(BigInteger.valueOf(-5));
		BigInt.add(a, of(BigInteger.valueOf(-7)), a);
		assertEquals(BigInteger.valueOf(-12), big(a));
	}

	/** An output that held a negative value gets a right remainder, and a zero difference is not negative. */
	@Test
	public void zeroedOutputIsPositive() throws Exception {
		BigInt q = of(BigInteger.valueOf(-5));
		BigInt.divide(of(BigInteger.valueOf(7)), of(BigInteger.valueOf(3)), q);
		assertEquals(BigInteger.ONE, big(q));
		BigInt r = of(BigInteger.valueOf(-1));
		BigInt.subtract(of(BigInteger.valueOf(4)), of(BigInteger.valueOf(4)), r);
		assertTrue(r.positive);
	}
}
