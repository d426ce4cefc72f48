package app.crypto;

import java.math.BigInteger;

/**
 * Edwards (Ed25519, Ed448) and Montgomery (X25519, X448) curve operations of RFC 8032 and RFC 7748,
 * computed with java.math.BigInteger on affine points. Scalars are little-endian: byte arrays for
 * Ed25519, int[14] words for Ed448.
 */
public class CurveOps {

	static final BigInteger TWO = BigInteger.valueOf(2);

	// Ed25519: -x^2 + y^2 = 1 + d x^2 y^2 over 2^255 - 19
	static final BigInteger P25 = TWO.pow(255).subtract(BigInteger.valueOf(19));
	static final BigInteger D25 = BigInteger.valueOf(-121665)
			.multiply(BigInteger.valueOf(121666).modInverse(P25)).mod(P25);
	static final BigInteger L25 = TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
	static final BigInteger SQRT_M1 = TWO.modPow(P25.subtract(BigInteger.ONE).shiftRight(2), P25);
	static final BigInteger[] B25 = {recoverX(BigInteger.valueOf(4)
			.multiply(BigInteger.valueOf(5).modInverse(P25)).mod(P25), 0, false),
			BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25)).mod(P25)};

	// Ed448: x^2 + y^2 = 1 + d x^2 y^2 over 2^448 - 2^224 - 1
	static final BigInteger P448 = TWO.pow(448).subtract(TWO.pow(224)).subtract(BigInteger.ONE);
	static final BigInteger D448 = BigInteger.valueOf(-39081).mod(P448);
	static final BigInteger L448 = TWO.pow(446).subtract(new BigInteger(
			"13818066809895115352007386748515426880336692474882178609894547503885"));
	static final BigInteger B448Y = new BigInteger("29881921007848149267601793044393067343754404015408024209592824137"
			+ "2331506189835876003536878655418784733982303233503462500531545062832660");
	static final BigInteger[] B448 = {recoverX(B448Y, 0, true), B448Y};

	//----- shared helpers -----//

	static BigInteger le(byte[] b, int off, int len) {
		byte[] be = new byte[len + 1];
		for (int i = 0; i < len; i++) {
			be[len - i] = b[off + i];
		}
		return new BigInteger(be);
	}

	static void toLe(BigInteger v, byte[] out, int off, int len) {
		for (int i = 0; i < len; i++) {
			out[off + i] = (byte) v.shiftRight(8 * i).intValue();
		}
	}

	static BigInteger fromWords(int[] w) {
		BigInteger v = BigInteger.ZERO;
		for (int i = w.length - 1; i >= 0; i--) {
			v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xFFFFFFFFL));
		}
		return v;
	}

	static void toWords(BigInteger v, int[] w) {
		for (int i = 0; i < w.length; i++) {
			w[i] = v.shiftRight(32 * i).intValue();
		}
	}

	/** x for y with the given parity, or null; ed448 selects the curve. */
	static BigInteger recoverX(BigInteger y, int sign, boolean ed448) {
		BigInteger p = ed448 ? P448 : P25;
		if (y.compareTo(p) >= 0) {
			return null;
		}
		BigInteger y2 = y.multiply(y).mod(p);
		BigInteger u = y2.subtract(BigInteger.ONE).mod(p);
		BigInteger v = ed448 ? D448.multiply(y2).subtract(BigInteger.ONE).mod(p)
				: D25.multiply(y2).add(BigInteger.ONE).mod(p);
		if (v.signum() == 0) {
			return null;
		}
		BigInteger x2 = u.multiply(v.modInverse(p)).mod(p);
		BigInteger x = ed448 ? x2.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
				: x2.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
		if (!x.multiply(x).mod(p).equals(x2)) {
			x = x.multiply(SQRT_M1).mod(p);
			if (ed448 || !x.multiply(x).mod(p).equals(x2)) {
				return null;
			}
		}
		if (x.signum() == 0 && sign == 1) {
			return null;
		}
		if (x.testBit(0) != (sign == 1)) {
			x = p.subtract(x);
		}
		return x;
	}

	/** Sum of two affine points; a is -1 for Ed25519 and 1 for Ed448. */
	static BigInteger[] add(BigInteger[] q, BigInteger[] r, boolean ed448) {
		BigInteger p = ed448 ? P448 : P25;
		BigInteger d = ed448 ? D448 : D25;
		BigInteger xx = q[0].multiply(r[0]).mod(p);
		BigInteger yy = q[1].multiply(r[1]).mod(p);
		BigInteger t = d.multiply(xx).multiply(yy).mod(p);
		BigInteger x = q[0].multiply(r[1]).add(q[1].multiply(r[0]))
				.multiply(BigInteger.ONE.add(t).modInverse(p)).mod(p);
		BigInteger y = (ed448 ? yy.subtract(xx) : yy.add(xx))
				.multiply(BigInteger.ONE.subtract(t).mod(p).modInverse(p)).mod(p);
		return new BigInteger[] {x, y};
	}

	static BigInteger[] mul(BigInteger k, BigInteger[] q, boolean ed448) {
		BigInteger[] acc = {BigInteger.ZERO, BigInteger.ONE};
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			acc = add(acc, acc, ed448);
			if (k.testBit(i)) {
				acc = add(acc, q, ed448);
			}
		}
		return acc;
	}

	static BigInteger[] neg(BigInteger[] q, boolean ed448) {
		return new BigInteger[] {q[0].negate().mod(ed448 ? P448 : P25), q[1]};
	}

	static BigInteger[] get(Quad q) {
		return new BigInteger[] {q.first.value, q.second.value};
	}

	static void set(Quad q, BigInteger[] pt) {
		q.first.value = pt[0];
		q.second.value = pt[1];
		q.third.value = BigInteger.ONE;
		q.fourth.value = pt[0].multiply(pt[1]).mod(P25);
	}

	static void set(FieldElement e, BigInteger[] pt) {
		e.x = pt[0];
		e.y = pt[1];
	}

	static BigInteger[] get(FieldElement e) {
		return new BigInteger[] {e.x, e.y};
	}

	//----- Ed25519 -----//

	/** Decodes a 32-byte point into A; false when it is not on the curve. */
	public static boolean decodePoint(Quad A, byte[] pk) {
		int sign = (pk[31] >> 7) & 1;
		byte[] y = pk.clone();
		y[31] &= 0x7F;
		BigInteger yv = le(y, 0, 32);
		BigInteger x = recoverX(yv, sign, false);
		if (x == null) {
			return false;
		}
		set(A, new BigInteger[] {x, yv});
		return true;
	}

	/** out = [S]B - [h]A, h being the first 32 bytes of h. */
	public static void baseMinusScaledPoint(Quad out, byte[] h, Quad A, byte[] S) {
		BigInteger[] sb = mul(le(S, 0, 32), B25, false);
		BigInteger[] ha = mul(le(h, 0, 32), get(A), false);
		set(out, add(sb, neg(ha, false), false));
	}

	/** Writes the 32-byte encoding of P into out[0..32). */
	public static void encodeScalar(byte[] out, Quad P) {
		toLe(P.second.value, out, 0, 32);
		if (P.first.value.testBit(0)) {
			out[31] |= (byte) 0x80;
		}
	}

	public static void encodeNonce(byte[] sig, Quad P) {
		encodeScalar(sig, P);
	}

	/** h mod L in place: the result fills bytes 0..31 and the rest is zeroed. */
	public static void pruneScalar(byte[] h) {
		BigInteger v = le(h, 0, h.length).mod(L25);
		java.util.Arrays.fill(h, (byte) 0);
		toLe(v, h, 0, 32);
	}

	/** R = [first 32 bytes of r]B. */
	public static void scalarFromHash(Quad R, byte[] r) {
		set(R, mul(le(r, 0, 32), B25, false));
	}

	/** sig[off..off+32) = (r + k * a) mod L. */
	public static void assembleSignature(byte[] sig, int off, byte[] k, byte[] a, byte[] r) {
		BigInteger s = le(r, 0, 32).add(le(k, 0, 32).multiply(le(a, 0, 32))).mod(L25);
		toLe(s, sig, off, 32);
	}

	//----- X25519 / X448 (RFC 7748) -----//

	static void ladder(BigInteger k, BigInteger u, BigInteger p, long a24, int bits, byte[] out, int len) {
		BigInteger x1 = u, x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = u, z3 = BigInteger.ONE;
		BigInteger A24 = BigInteger.valueOf(a24);
		int swap = 0;
		for (int t = bits - 1; t >= 0; t--) {
			int kt = k.testBit(t) ? 1 : 0;
			swap ^= kt;
			if (swap == 1) {
				BigInteger tmp = x2; x2 = x3; x3 = tmp;
				tmp = z2; z2 = z3; z3 = tmp;
			}
			swap = kt;
			BigInteger a = x2.add(z2), aa = a.multiply(a).mod(p);
			BigInteger b = x2.subtract(z2), bb = b.multiply(b).mod(p);
			BigInteger e = aa.subtract(bb);
			BigInteger c = x3.add(z3), d = x3.subtract(z3);
			BigInteger da = d.multiply(a).mod(p), cb = c.multiply(b).mod(p);
			x3 = da.add(cb).pow(2).mod(p);
			z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
			x2 = aa.multiply(bb).mod(p);
			z2 = e.multiply(aa.add(A24.multiply(e))).mod(p);
		}
		if (swap == 1) {
			x2 = x3;
			z2 = z3;
		}
		BigInteger r = x2.multiply(z2.modPow(p.subtract(TWO), p)).mod(p);
		toLe(r, out, 0, len);
	}

	public static void x25519(byte[] k, byte[] u, byte[] out) {
		byte[] s = k.clone();
		s[0] &= (byte) 0xF8;
		s[31] &= 0x7F;
		s[31] |= 0x40;
		byte[] uc = u.clone();
		uc[31] &= 0x7F;
		ladder(le(s, 0, 32), le(uc, 0, 32).mod(P25), P25, 121665, 255, out, 32);
	}

	public static void x448(byte[] k, byte[] u, byte[] out) {
		byte[] s = k.clone();
		s[0] &= (byte) 0xFC;
		s[55] |= (byte) 0x80;
		ladder(le(s, 0, 56), le(u, 0, 56).mod(P448), P448, 39081, 448, out, 56);
	}

	//----- Ed448 -----//

	/** Decodes the 57-byte point in enc[0..57); false when it is not on the curve. */
	public static boolean decodeCompressed(CompressedPoint out, byte[] enc) {
		if ((enc[56] & 0x7F) != 0) {
			return false;
		}
		BigInteger y = le(enc, 0, 56);
		BigInteger x = recoverX(y, (enc[56] >> 7) & 1, true);
		if (x == null) {
			return false;
		}
		set(out, new BigInteger[] {x, y});
		return true;
	}

	/** Loads 56 bytes little-endian; returns 0 when the value is not below L (it is stored anyway). */
	public static int decodeField(int[] out, byte[] src) {
		BigInteger v = le(src, 0, 56);
		toWords(v, out);
		return v.compareTo(L448) < 0 ? 1 : 0;
	}

	/** out = src[0..len) mod L. */
	public static void decodeLong(int[] out, byte[] src, int len) {
		toWords(le(src, 0, len).mod(L448), out);
	}

	/** P = [k]B. */
	public static void multiplyBase(CompressedPoint P, int[] k) {
		set(P, mul(fromWords(k), B448, true));
	}

	public static void encodeCompressed(byte[] out, CompressedPoint P) {
		toLe(P.y, out, 0, 57);
		if (P.x.testBit(0)) {
			out[56] |= (byte) 0x80;
		}
	}

	/** r = (r + h * a) mod L. */
	public static void scalarMultiplyAdd(int[] r, int rLen, int[] h, int hLen, int[] a, int aLen, int mode) {
		toWords(fromWords(r).add(fromWords(h).multiply(fromWords(a))).mod(L448), r);
	}

	public static void encodeField(byte[] out, int[] v, int len) {
		toLe(fromWords(v), out, 0, len);
	}

	/** Z = [s]B. */
	public static void multiplyBase(FieldElement Z, int[] s, int bits) {
		set(Z, mul(fromWords(s), B448, true));
	}

	public static void toField(FieldElement X, CompressedPoint P) {
		set(X, get(P));
	}

	/** X = [h]X. */
	public static void mulField(FieldElement X, int[] h) {
		set(X, mul(fromWords(h), get(X), true));
	}

	public static void toProjective(ProjectiveElement P, FieldElement X) {
		set(P, get(X));
	}

	/** X = X + P. */
	public static void fromProjective(FieldElement X, ProjectiveElement P) {
		set(X, add(get(X), get(P), true));
	}

	/** Points are kept affine and reduced, so there is nothing left to normalise. */
	public static void clearField(FieldElement X) {
		set(X, new BigInteger[] {X.x.mod(P448), X.y.mod(P448)});
	}

	public static boolean pointsEqual(FieldElement a, FieldElement b) {
		return a.x.equals(b.x) && a.y.equals(b.y);
	}
}
