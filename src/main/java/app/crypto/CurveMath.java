package app.crypto;

import java.math.BigInteger;

/**
 * Curve arithmetic on BigInt values, computed with java.math.BigInteger. Prime-field curves are
 * y^2 = x^3 + ax + b mod p; binary-field curves are y^2 + xy = x^3 + ax^2 + b over GF(2^m) with the
 * reduction polynomial poly. The point at infinity comes back as outX.size == 0. The mode argument
 * names the field (24832 generic, 24833 to 24842 named ones); the arithmetic is the same for all.
 */
public class CurveMath {

	static BigInteger big(BigInt v) {
		BigInteger r = BigInteger.ZERO;
		for (int i = v.size - 1; i >= 0; i--) {
			r = r.shiftLeft(32).or(BigInteger.valueOf(v.words[i] & 0xFFFFFFFFL));
		}
		return v.positive ? r : r.negate();
	}

	static void put(BigInteger r, BigInt out) throws CryptoException {
		byte[] b = r.abs().toByteArray();
		BigInt.fromBytes(b, out);
		out.positive = r.signum() >= 0;
	}

	static void putPoint(BigInteger[] pt, BigInt outX, BigInt outY) throws CryptoException {
		if (pt == null) {
			BigInt.setZero(outX);
			BigInt.setZero(outY);
			outX.size = 0;
			outY.size = 0;
			return;
		}
		put(pt[0], outX);
		put(pt[1], outY);
	}

	//----- prime field -----//

	static BigInteger[] primeAdd(BigInteger[] q, BigInteger[] r, BigInteger a, BigInteger p) {
		if (q == null) {
			return r;
		}
		if (r == null) {
			return q;
		}
		BigInteger l;
		if (q[0].equals(r[0])) {
			if (!q[1].equals(r[1]) || q[1].signum() == 0) {
				return null;
			}
			l = q[0].pow(2).multiply(BigInteger.valueOf(3)).add(a)
					.multiply(q[1].shiftLeft(1).modInverse(p)).mod(p);
		} else {
			l = r[1].subtract(q[1]).multiply(r[0].subtract(q[0]).modInverse(p)).mod(p);
		}
		BigInteger x = l.multiply(l).subtract(q[0]).subtract(r[0]).mod(p);
		BigInteger y = l.multiply(q[0].subtract(x)).subtract(q[1]).mod(p);
		return new BigInteger[] {x, y};
	}

	/** (outX, outY) = [k](x, y) on y^2 = x^3 + ax + b mod p. */
	public static void ladderStepA(BigInt x, BigInt y, BigInt p, BigInt a, BigInt k, int mode, BigInt outX, BigInt outY)
			throws CryptoException {
		BigInteger pp = big(p);
		BigInteger aa = big(a).mod(pp);
		BigInteger[] base = {big(x).mod(pp), big(y).mod(pp)};
		BigInteger kk = big(k);
		BigInteger[] acc = null;
		for (int i = kk.bitLength() - 1; i >= 0; i--) {
			acc = primeAdd(acc, acc, aa, pp);
			if (kk.testBit(i)) {
				acc = primeAdd(acc, base, aa, pp);
			}
		}
		putPoint(acc, outX, outY);
	}

	/** out = a * b mod p; t1 and t2 are scratch values. */
	public static void mulMont(BigInt a, BigInt b, BigInt p, BigInt t1, BigInt t2, int mode, BigInt out)
			throws CryptoException {
		put(big(a).multiply(big(b)).mod(big(p)), out);
	}

	public static void addMod(BigInt a, BigInt b, BigInt p, BigInt out) throws CryptoException {
		put(big(a).add(big(b)).mod(big(p)), out);
	}

	public static void subMod(BigInt a, BigInt b, BigInt p, BigInt out) throws CryptoException {
		put(big(a).subtract(big(b)).mod(big(p)), out);
	}

	/** out = a / b mod p. */
	public static void divideMod(BigInt a, BigInt b, BigInt p, BigInt out) throws CryptoException {
		BigInteger pp = big(p);
		put(big(a).multiply(big(b).modInverse(pp)).mod(pp), out);
	}

	/** True when v is 0 mod p. */
	public static boolean isReduced(BigInt v, BigInt p) {
		return big(v).mod(big(p)).signum() == 0;
	}

	public static int compareField(BigInt a, BigInt b, BigInt p) {
		return big(a).compareTo(big(b));
	}

	/** Big-endian bytes of v, left-padded to len; a longer value keeps its low len bytes. */
	public static byte[] toBytesFixed(BigInt v, int len) {
		byte[] b = big(v).abs().toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(len, b.length);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

	/** True when (x, y) is on y^2 = x^3 + ax + b mod p. */
	public static boolean isOnPrimeCurve(BigInt x, BigInt y, BigInt a, BigInt b, BigInt p, int mode) {
		BigInteger pp = big(p), xx = big(x);
		BigInteger rhs = xx.pow(3).add(big(a).multiply(xx)).add(big(b)).mod(pp);
		return big(y).pow(2).mod(pp).equals(rhs);
	}

	/** outY = the square root of x^3 + ax + b whose lowest bit is bit; false when there is none. */
	public static boolean decompressPrimeY(int bit, BigInt x, BigInt a, BigInt b, BigInt p, int mode, BigInt outY)
			throws CryptoException {
		BigInteger pp = big(p), xx = big(x);
		BigInteger n = xx.pow(3).add(big(a).multiply(xx)).add(big(b)).mod(pp);
		BigInteger r = sqrt(n, pp);
		if (r == null) {
			return false;
		}
		if (r.testBit(0) != (bit == 1)) {
			r = pp.subtract(r).mod(pp);
		}
		put(r, outY);
		return true;
	}

	/** Tonelli-Shanks square root mod an odd prime, or null. */
	static BigInteger sqrt(BigInteger n, BigInteger p) {
		if (n.signum() == 0) {
			return n;
		}
		BigInteger pm1 = p.subtract(BigInteger.ONE);
		if (!n.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
			return null;
		}
		int s = pm1.getLowestSetBit();
		BigInteger q = pm1.shiftRight(s);
		BigInteger z = BigInteger.valueOf(2);
		while (z.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
			z = z.add(BigInteger.ONE);
		}
		BigInteger c = z.modPow(q, p), t = n.modPow(q, p), r = n.modPow(q.add(BigInteger.ONE).shiftRight(1), p);
		int m = s;
		while (!t.equals(BigInteger.ONE)) {
			int i = 0;
			BigInteger t2 = t;
			while (!t2.equals(BigInteger.ONE)) {
				t2 = t2.multiply(t2).mod(p);
				i++;
			}
			BigInteger bb = c.modPow(BigInteger.ONE.shiftLeft(m - i - 1), p);
			r = r.multiply(bb).mod(p);
			c = bb.multiply(bb).mod(p);
			t = t.multiply(c).mod(p);
			m = i;
		}
		return r;
	}

	//----- binary field GF(2^m) -----//

	static BigInteger gfMul(BigInteger a, BigInteger b, BigInteger poly) {
		BigInteger r = BigInteger.ZERO;
		for (int i = b.bitLength() - 1; i >= 0; i--) {
			r = r.shiftLeft(1);
			if (b.testBit(i)) {
				r = r.xor(a);
			}
		}
		return gfMod(r, poly);
	}

	static BigInteger gfMod(BigInteger a, BigInteger poly) {
		int m = poly.bitLength() - 1;
		while (a.bitLength() - 1 >= m) {
			a = a.xor(poly.shiftLeft(a.bitLength() - 1 - m));
		}
		return a;
	}

	static BigInteger gfInv(BigInteger a, BigInteger poly) {
		// a^(2^m - 2)
		int m = poly.bitLength() - 1;
		BigInteger r = BigInteger.ONE, s = gfMod(a, poly);
		for (int i = 1; i < m; i++) {
			s = gfMul(s, s, poly);
			r = gfMul(r, s, poly);
		}
		return r;
	}

	static BigInteger[] binaryAdd(BigInteger[] q, BigInteger[] r, BigInteger a, BigInteger poly) {
		if (q == null) {
			return r;
		}
		if (r == null) {
			return q;
		}
		BigInteger l, x;
		if (q[0].equals(r[0])) {
			if (!q[1].equals(r[1]) || q[0].signum() == 0) {
				return null;
			}
			l = q[0].xor(gfMul(q[1], gfInv(q[0], poly), poly));
			x = gfMul(l, l, poly).xor(l).xor(a);
		} else {
			l = gfMul(q[1].xor(r[1]), gfInv(q[0].xor(r[0]), poly), poly);
			x = gfMul(l, l, poly).xor(l).xor(q[0]).xor(r[0]).xor(a);
		}
		BigInteger y = gfMul(l, q[0].xor(x), poly).xor(x).xor(q[1]);
		return new BigInteger[] {x, y};
	}

	/** (outX, outY) = [k](x, y) on y^2 + xy = x^3 + ax^2 + b over GF(2)[z]/poly. */
	public static void ladderStepB(BigInt x, BigInt y, BigInt a, BigInt b, BigInt poly, BigInt k, int mode, BigInt outX,
			BigInt outY) throws CryptoException {
		BigInteger f = big(poly);
		BigInteger aa = gfMod(big(a), f);
		BigInteger[] base = {gfMod(big(x), f), gfMod(big(y), f)};
		BigInteger kk = big(k);
		BigInteger[] acc = null;
		for (int i = kk.bitLength() - 1; i >= 0; i--) {
			acc = binaryAdd(acc, acc, aa, f);
			if (kk.testBit(i)) {
				acc = binaryAdd(acc, base, aa, f);
			}
		}
		putPoint(acc, outX, outY);
	}

	/** True when (x, y) is on y^2 + xy = x^3 + ax^2 + b. */
	public static boolean isOnBinaryCurve(BigInt x, BigInt y, BigInt a, BigInt b, BigInt poly, int mode) {
		BigInteger f = big(poly), xx = big(x), yy = big(y);
		BigInteger x2 = gfMul(xx, xx, f);
		BigInteger lhs = gfMul(yy, yy, f).xor(gfMul(xx, yy, f));
		BigInteger rhs = gfMul(x2, xx, f).xor(gfMul(big(a), x2, f)).xor(gfMod(big(b), f));
		return lhs.equals(rhs);
	}

	/** outY for x with the given compression bit (lowest bit of y/x); false when x is not on the curve. */
	public static boolean decompressBinaryY(int bit, BigInt x, BigInt a, BigInt b, BigInt poly, int mode, BigInt outY)
			throws CryptoException {
		BigInteger f = big(poly), xx = gfMod(big(x), f);
		int m = f.bitLength() - 1;
		if (xx.signum() == 0) {
			BigInteger r = gfMod(big(b), f);
			for (int i = 0; i < m - 1; i++) {
				r = gfMul(r, r, f);
			}
			put(r, outY);
			return true;
		}
		BigInteger xi = gfInv(xx, f);
		BigInteger beta = xx.xor(big(a)).xor(gfMul(big(b), gfMul(xi, xi, f), f));
		beta = gfMod(beta, f);
		// half-trace solves z^2 + z = beta for odd m
		BigInteger z = beta, t = beta;
		for (int i = 1; i <= (m - 1) / 2; i++) {
			t = gfMul(gfMul(t, t, f), gfMul(t, t, f), f);
			z = z.xor(t);
		}
		if (!gfMul(z, z, f).xor(z).equals(beta)) {
			return false;
		}
		if (z.testBit(0) != (bit == 1)) {
			z = z.xor(BigInteger.ONE);
		}
		put(gfMul(xx, z, f), outY);
		return true;
	}

	/** The lowest bit of y/x, 0 for x = 0. */
	public static int compressionBit(BigInt x, BigInt y, BigInt poly, int mode) {
		BigInteger f = big(poly), xx = gfMod(big(x), f);
		if (xx.signum() == 0) {
			return 0;
		}
		return gfMul(big(y), gfInv(xx, f), f).testBit(0) ? 1 : 0;
	}

	/** out = z^m + z^k1 (+ z^k2 + z^k3) + 1; k2 and k3 count only when non-zero. */
	public static void buildReductionPoly(BigInt out, int m, int k1, int k2, int k3) throws CryptoException {
		BigInteger r = BigInteger.ONE.setBit(m).setBit(k1);
		if (k2 > 0) {
			r = r.setBit(k2);
		}
		if (k3 > 0) {
			r = r.setBit(k3);
		}
		put(r, out);
	}

	/** Inverse of buildReductionPoly: m is the degree, k1 to k3 the middle terms from the lowest up. */
	public static void splitReductionPoly(BigInt poly, int[] m, int[] k1, int[] k2, int[] k3) {
		BigInteger f = big(poly);
		m[0] = f.bitLength() - 1;
		int[][] ks = {k1, k2, k3};
		int n = 0;
		for (int i = 1; i < m[0] && n < 3; i++) {
			if (f.testBit(i)) {
				ks[n++][0] = i;
			}
		}
		for (; n < 3; n++) {
			ks[n][0] = 0;
		}
	}

	public static void mulModFast(BigInt a, BigInt b, BigInt poly, BigInt out) throws CryptoException {
		put(gfMul(big(a), big(b), big(poly)), out);
	}

	/** Subtraction in GF(2^m) is XOR. */
	public static void subtractMod(BigInt a, BigInt b, BigInt poly, BigInt out) throws CryptoException {
		put(big(a).xor(big(b)), out);
	}

	public static void inverseMod(BigInt a, BigInt poly, int mode, BigInt out) throws CryptoException {
		put(gfInv(big(a), big(poly)), out);
	}

	public static int compareMod(BigInt a, BigInt b, BigInt poly) {
		BigInteger f = big(poly);
		return Integer.signum(gfMod(big(a), f).compareTo(gfMod(big(b), f)));
	}

	/** o1 = 1/a and o2 = b/a in GF(2^m). */
	public static void ladderRecover(BigInt a, BigInt b, BigInt poly, int mode, BigInt o1, BigInt o2)
			throws CryptoException {
		BigInteger f = big(poly);
		BigInteger inv = gfInv(big(a), f);
		put(inv, o1);
		put(gfMul(big(b), inv, f), o2);
	}
}
