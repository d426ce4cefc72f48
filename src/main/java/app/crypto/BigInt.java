/*
 * Fixed-capacity, sign-magnitude integer arithmetic: each value keeps little-endian 32-bit words
 * in a 768-word array, with size counting the words in use and positive holding the sign. All
 * operations are static and write into a result object the caller passes in, rather than
 * allocating one. Values enter through fromBytes or fillRandom. add and subtract route by sign
 * into addMagnitude and subtractMagnitude, and montgomeryMultiply and modInverse are built on
 * these, multiply, and the shift and bit helpers. Words are compared through isSignedGreater, so
 * they compare as unsigned.
 */
package app.crypto;

public class BigInt {

	/*
	 * class for long integer arithmetics
	 */

	public static final int CAPACITY = 512 * 3 / 2;

	/**
	 * Both messages come from Labels lookups and become the CryptoException text for the overflow
	 * checks and the zero-divisor checks.
	 */
	public static final String overflowMessage = Labels.get(0, 16, 97);
	public static final String divByZeroMessage = Labels.get(16, 16, 4);

	/**
	 * Its words array is all zeros, and it is the copy source that setZero and fillRandom use to
	 * clear words.
	 */
	public static final BigInt v0 = new BigInt(0);
	public static final BigInt ONE = new BigInt(1);

	/**
	 * words[0] is the least significant word and only words[0..size-1] count; positive carries the
	 * sign separately from the magnitude.
	 */
	public int[] words;
	public int size;
	public boolean positive;

	/**
	 * The default value is one, not zero; modInverse relies on this for its A coefficient starting
	 * at 1.
	 */
	public BigInt() {
		this(1);
	}

	public BigInt(int i) {
		words = new int[CAPACITY];
		words[0] = i;
		size = 1;
		positive = true;
	}

	/**
	 * Fills the n low words from a session's random bytes, one 4-byte read per word, then clears
	 * words n..CAPACITY-1 by copying from v0 so no stale high words remain. size is set to n
	 * without trimming, even if the top random word is zero.
	 */
	public static void fillRandom(BigInt v, int n) throws CryptoException {

		if (n >= CAPACITY)
			throw new CryptoException(overflowMessage);

		Session session = CryptoFactory.createSession(Labels.get(32, 3, 67));
		byte[] buf = new byte[4];
		for (int i = 0; i < n; i++) {
			CryptoFactory.nextBytes(session, buf, 0, 4);
			v.words[i] = (int)CodecUtil.readBigEndianBounded(buf, 0, 4);
		}
		v.size = n;
		v.positive = true;
		System.arraycopy(v0.words, 0, v.words, n, CAPACITY - n);
	}

	/**
	 * Reads len big-endian bytes starting at start into little-endian words. Whole 4-byte groups
	 * are taken from the end of the range backward, then any 1 to 3 leading bytes form the top
	 * word. Example: bytes 01 02 03 04 05 06 give words[0]=0x03040506 and words[1]=0x0102, size 2.
	 * The sign field is not touched.
	 */
	public static void fromBytesRange(byte[] src, int start, int len, BigInt v) throws CryptoException {

		if ((len >>> 2) > CAPACITY)
			throw new CryptoException(overflowMessage);

		v.size = len >> 2;
		int i;
		int k;
		for (i = 0; i < v.size; i++) {
			// the end of the remaining range moves down by one word each step
			k = start + len;
			v.words[i] =
					(src[k - 4] & 0xFF) << 24 |
					(src[k - 3] & 0xFF) << 16 |
					(src[k - 2] & 0xFF) << 8 |
					(src[k - 1] & 0xFF);
			len -= 4;
		}
		// i now counts the bit shift for the leftover leading bytes, which are read from the last
		// one backward so the first byte lands highest.
		i = 0;
		if (len > 0) {
			v.size++;
			v.words[v.size - 1] = 0;

			while (len > 0) {
				int a = src[start + len - 1] & 0xFF;
				v.words[v.size - 1] |= a << i;
				len--;
				i += 8;
			}
		}
		// Leading zero bytes would leave zero top words, and isGreater needs size to be minimal.
		while ((v.words[v.size - 1] == 0) && (v.size > 1))
			v.size--;
	}

	public static void fromBytes(byte[] src, BigInt v) throws CryptoException {
		fromBytesRange(src, 0, src.length, v);
	}

	/**
	 * Compares magnitudes only and ignores the sign field. A larger size wins outright, which is
	 * right only when both values have no zero top words. Equal sizes are compared word by word
	 * from the top as unsigned values.
	 */
	public static boolean isGreater(BigInt v1, BigInt v2) {

		if (v1.size == v2.size) {
			int i;
			for (i = v1.size - 1; i > 0; i--) {
				if (v1.words[i] != v2.words[i])
					return (isSignedGreater(v1.words[i], v2.words[i]));
			}
			return (isSignedGreater(v1.words[i], v2.words[i]));
		} else {
			return (v1.size > v2.size);
		}
	}

	/**
	 * Scans only the first size words, so an unnormalized all-zero value or size 0 also counts as
	 * zero.
	 */
	public static boolean isZero(BigInt v) {
		if (v.size < 1)
			return true;

		if (v.size == 1)
			if (v.words[0] == 0)
				return true;

		for (int i = 0; i < v.size; i++) {
			if (v.words[i] != 0)
				return false;
		}
		return true;
	}

	/**
	 * Reads the low bit of the magnitude, which also works for negative values because storage is
	 * sign-magnitude.
	 */
	public static boolean isEven(BigInt v1) {
		return (v1.words[0] & 1) == 0;
	}

	/**
	 * +0 and -0 compare equal, because differing signs are accepted when both values are zero;
	 * otherwise size and every word must match.
	 */
	public static boolean isEqual(BigInt v1, BigInt v2) {

		if (v1.size != v2.size)
			return false;

		if (v1.positive ^ v2.positive)
			if (!isZero(v1) || !isZero(v2))
				return false;

		for (int i = 0; i < v1.size; i++) {
			if (v1.words[i] != v2.words[i])
				return false;
		}
		return true;
	}

	/**
	 * Clears the whole array, not only the used words, so routines that read above size see zeros.
	 */
	public static void setZero(BigInt v) {
		System.arraycopy(v0.words, 0, v.words, 0, CAPACITY);
		v.size = 1;
		v.positive = true;
	}

	/**
	 * Drops zero top words but keeps at least one, so zero ends with size 1.
	 */
	public static void normalize(BigInt v) throws CryptoException {

		if (v.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		int i;
		for (i = v.size - 1; i > 0; i--)
			if (v.words[i] != 0)
				break;
		v.size = i + 1;
	}

	/**
	 * Compares a and b as unsigned 32-bit words: XOR with both sign bits flips the signed result
	 * when exactly one operand has its top bit set. Example: a=-1 (0xFFFFFFFF), b=1 gives true ^
	 * false ^ false = true.
	 */
	public static boolean isSignedGreater(int a, int b) {
		return ((a < 0) ^ (a > b) ^ (b < 0));
	}

	/**
	 * Unsigned less-than, built the same way as isSignedGreater.
	 */
	public static boolean isSignedLess(int a, int b) {
		return ((a < 0) ^ (a < b) ^ (b < 0));
	}

	/**
	 * Counts the bits up to and including the highest set bit: 32 for each word below the top
	 * non-zero word, plus the shifts needed to empty that word. Example: words {5, 1} give 32 + 1
	 * = 33; zero gives 0.
	 */
	public static int bitLength(BigInt v) {

		int i;
		for (i = v.size - 1; i > 0; i--) {
			if (v.words[i] != 0)
				break;
		}

		int w = v.words[i];
		int m = i << 5;

		while (isSignedGreater(w, 0)) {
			w = w >>> 1;
			m++;
		}

		return m;
	}

	/**
	 * n is zero-based; an index past the array throws instead of returning false.
	 */
	public static boolean testBit(BigInt v, int n) {

		if (n < 0)
			return false;

		return ((v.words[n >>> 5] & (1 << (n & 0x001F))) != 0);
	}

	/**
	 * Grows size to cover the touched word but never shrinks it when a top bit is cleared, so the
	 * value can be left unnormalized.
	 */
	public static void setBit(BigInt v, int n, boolean state) throws CryptoException {

		if (v.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		int i = n >>> 5;
		if (i >= CAPACITY)
			throw new CryptoException(overflowMessage);

		if (state) {
			v.words[i] = v.words[i] | (1 << (n & 0x001F));
		} else {
			v.words[i] = v.words[i] & (~(1 << (n & 0x001F)));
		}

		if (i >= v.size)
			v.size = i + 1;
	}

	/**
	 * Doubles the magnitude in place. words[size] is cleared to receive the carried top bit, then
	 * from the top down each word takes the high bit of the word below it, and size grows only if
	 * that bit was set. size must stay below CAPACITY.
	 */
	public static void shiftLeftOne(BigInt v) throws CryptoException {

		int i = v.size;
		if (i >= CAPACITY)
			throw new CryptoException(overflowMessage);

		v.words[i] = 0;

		for (; i >= 1; i--) {
			v.words[i] = (v.words[i] << 1) | (v.words[i - 1] >>> 31);
		}
		v.words[i] = (v.words[i] << 1);

		if (v.words[v.size] != 0)
			v.size++;
	}

	/**
	 * Halves the magnitude. words[size] is zeroed so the top word receives a zero bit, and size
	 * shrinks by one if the top word empties.
	 */
	public static void shiftRightOne(BigInt v) throws CryptoException {

		if (v.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		v.words[v.size] = 0;
		for (int i = 0; i < v.size; i++) {
			v.words[i] = (v.words[i] >>> 1);
			v.words[i] |= v.words[i + 1] << 31;
		}

		if ((v.words[v.size - 1] == 0) && (v.size > 1))
			v.size--;
	}

	/**
	 * Drops k whole words and shifts by i bits within words. Example: n=40 gives k=1 and i=8, so
	 * each new word is (old[j+1]>>>8)|(old[j+2]<<24). Shifting by size words or more yields zero.
	 */
	public static void shiftRight(BigInt v, int n) throws CryptoException {

		if (n == 0)
			return;

		if (v.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		int k = n >>> 5;
		int i = n & (32 - 1);

		if (k >= v.size) {
			v.size = 1;
			v.words[0] = 0;
			return;
		}

		// For a word-aligned shift the words only move down, with no bit mixing.
		if (i == 0) {
			for (int j = 0; j < v.size - k; j++)
				v.words[j] = v.words[j + k];
			v.size -= k;
			return;
		} else {
			for (int j = 0; j < v.size - k - 1; j++) {
				v.words[j] = (v.words[j + k] >>> i) | (v.words[j + k + 1] << (32 - i));
			}
			v.words[v.size - k - 1] = (v.words[v.size - 1] >>> i);

			// Only the top word can become zero after a bit shift, so at most one extra word is
			// trimmed.
			if ((v.words[v.size - k - 1] == 0) && (v.size - k > 1))
				v.size -= k + 1;
			else
				v.size -= k;
		}
	}

	/**
	 * The destination comes first: v1 becomes a full copy of v2, including the words above size.
	 */
	public static void copyFrom(BigInt v1, BigInt v2) {
		System.arraycopy(v2.words, 0, v1.words, 0, CAPACITY);
		v1.size = v2.size;
		v1.positive = v2.positive;
	}

	/**
	 * Reduces signed subtraction to magnitude work: -a-b becomes -(a+b), a-(-b) becomes a+b, and
	 * -a-(-b) becomes b-a. Input signs are flipped for the inner call and restored afterward,
	 * except when that input is also r, whose sign the inner call set.
	 */
	public static void subtract(BigInt v1, BigInt v2, BigInt r) throws CryptoException {

		if (!v1.positive && v2.positive) {
			v1.positive = true;
			add(v1, v2, r);
			v1.positive = false;
			r.positive = false;
			return;
		}

		if (v1.positive && !v2.positive) {
			v2.positive = true;
			add(v1, v2, r);
			v2.positive = false;
			r.positive = true;
			return;
		}

		if (!v1.positive && !v2.positive) {
			v1.positive = true;
			v2.positive = true;
			subtract(v2, v1, r);

			if (v2 != r)
				v2.positive = false;
			if (v1 != r)
				v1.positive = false;
			return;
		}

		// Both inputs are positive here, so the smaller magnitude is subtracted from the larger
		// and the result is negative when v2 exceeds v1. Example: 3 - 5 computes 5 - 3 = 2 and
		// marks it negative.
		if (isGreater(v2, v1)) {
			subtractMagnitude(v2, v1, r);
			r.positive = false;
		} else {
			subtractMagnitude(v1, v2, r);
		}

		if (!v1.positive && !v2.positive) {
			r.positive = r.positive ^ (true);
		}
	}

	/**
	 * Mixed signs go to subtract, with the negative input made positive for the call. Matching
	 * signs go to addMagnitude with the operand that has more words first, as that method
	 * requires.
	 */
	public static void add(BigInt v1, BigInt v2, BigInt r)
	throws CryptoException {

		if (v1.size > CAPACITY)
			throw new CryptoException(overflowMessage);
		if (v2.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		if (v1.positive && !v2.positive) {
			v2.positive = true;
			subtract(v1, v2, r);
			if (v2 != r)
				v2.positive = false;
			return;
		} else if (!v1.positive && v2.positive) {
			v1.positive = true;
			subtract(v2, v1, r);
			if (v1 != r)
				v1.positive = false;
			return;
		}

		if (v1.size < v2.size) {
			addMagnitude(v2, v1, r);
		} else {
			addMagnitude(v1, v2, r);
		}
	}

	/**
	 * Expects v1 to have at least as many words as v2; minSize holds v1's size and maxSize holds
	 * v2's. The low v2.size words are added with a 64-bit carry, the carry then ripples through
	 * v1's higher words, and a last carry adds a new top word. Example: {0xFFFFFFFF, 1} + {1}
	 * gives word 0 = 0 with a carry, word 1 = 2, size 2.
	 */
	public static void addMagnitude(BigInt v1, BigInt v2, BigInt r) {

		int[] val1 = v1.words;
		int[] val2 = v2.words;
		int[] sum = r.words;

		int minSize = v1.size;
		int maxSize = (v2.size);

		long c = 0;
		int f;
		int i;

		for (i = 0; i < maxSize; i++) {
			c = (c >>> 32) +
				((val1[i]) & 0xFFFFFFFFL) +
				((val2[i]) & 0xFFFFFFFFL);
			sum[i] = (int)c;
		}
		f = (int)(c >>> 32);

		// A word that wraps to 0 after adding the carry passes the carry on; any other value
		// absorbs it.
		while ((i < minSize) && (f != 0)) {
			sum[i] = val1[i] + 1;
			if (sum[i] != 0) {
				f = 0;
			} else {
				f = 1;
			}
			i++;
		}
		while (i < minSize) {
			sum[i] = val1[i];
			i++;
		}

		if (f != 0) {
			r.words[minSize] = 1;
			r.size = minSize + 1;
		} else {
			r.size = minSize;
		}

		// add only calls this with matching signs, so the result is negative exactly when both
		// inputs are.
		if ((v1.positive == false) && (v2.positive == false))
			r.positive = false;
		else
			r.positive = true;
	}

	/**
	 * Requires |v1| >= |v2|, with v1 having at least as many words; the caller chooses the order.
	 * The low words are subtracted with a signed 64-bit accumulator, whose arithmetic shift by 32
	 * gives -1 after a borrow and 0 otherwise. The borrow then runs through v1's higher words, and
	 * the result is trimmed and marked positive.
	 */
	public static void subtractMagnitude(BigInt v1, BigInt v2, BigInt r) {

		if (isEqual(v1, v2)) {
			setZero(r);
			return;
		}

		int i;
		int l1, l2;

		long d;

		int[] num1 = v1.words;
		int[] num2 = v2.words;
		int[] sum = r.words;

		l1 = v1.size;
		l2 = v2.size;

		boolean borrow = false;
		for (i = 0, d = 0; i < l2; i++) {
			d = (num1[i] & 0xFFFFFFFFL) - (num2[i] & 0xFFFFFFFFL) + (d >> 32);
			sum[i] = (int)d;
		}

		if (d >> 32 != 0)
			borrow = true;

		while (i < l1 && borrow) {
			sum[i] = num1[i] - 1;
			// num1[i] - 1 equals -1 (all ones) exactly when num1[i] was 0, and only then does the
			// borrow continue.
			if (sum[i] == -1) {
				borrow = true;
			} else {
				borrow = false;
			}
			i++;
		}

		for (; i < l1; i++)
			sum[i] = num1[i];

		r.size = l1;

		while ((sum[r.size - 1] == 0) && (r.size > 1)) {
			r.size--;
		}
		r.positive = true;
	}

	/**
	 * Schoolbook product: the first row stores v2 times v1's lowest word, and each later row adds
	 * v2 times v1's word i into the product shifted by i words. Each step fits in a long, since
	 * (2^32-1)^2 plus two 32-bit terms is at most 2^64-1, and >>> reads it back as unsigned. The
	 * sign is negative when the input signs differ, and the n1+n2-word result is normalized.
	 */
	public static void multiply(BigInt v1, BigInt v2, BigInt r) throws CryptoException {

		if (v1.size > CAPACITY || v2.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		if (isZero(v1) || isZero(v2)) {
			setZero(r);
			return;
		}

		long c;
		int i, j, k;
		int n1, n2;

		int[] m = v1.words;
		int[] n = v2.words;
		int[] product = r.words;

		n1 = v1.size;
		n2 = v2.size;

		for (j = 0, i = 0, c = 0; i < n2; i++, j++) {
			c = (n[i] & 0xFFFFFFFFL) * (m[0] & 0xFFFFFFFFL) + c;
			product[j] = (int)c;
			c = c >>> 32;
		}
		product[j] = (int)c;

		for (i = 1; i < n1; i++) {
			for (j = i, k = 0, c = 0; k < n2; k++, j++) {
				c = ((n[k] & 0xFFFFFFFFL) * (m[i] & 0xFFFFFFFFL)) +
					((product[j] & 0xFFFFFFFFL)) + c;
				product[j] = (int)c;
				c = c >>> 32;
			}
			product[n2 + i] = (int)c;
		}
		r.size = n1 + n2;
		r.positive = (v1.positive ^ v2.positive) ? false : true;

		normalize(r);
	}

	/**
	 * Shifts v1's bits into q from the top, one per step, and subtracts v2 whenever q exceeds it,
	 * or clears q when it equals v2. For non-negative inputs q therefore ends as the remainder of
	 * v1 by v2. q stays below v2 throughout, because 2q+1 minus v2 is still under v2.
	 */
	public static void divide(BigInt v1, BigInt v2, BigInt q) throws CryptoException {

		if (v1.size > CAPACITY || v2.size > CAPACITY)
			throw new CryptoException(overflowMessage);
		if (v2.size > CAPACITY)
			throw new CryptoException(overflowMessage);

		if (isZero(v2)) {
			throw new CryptoException(divByZeroMessage);
		}

		BigInt u = new BigInt();
		setZero(q);

		// getBit is one-based, so i runs from the top bit down to bit 1, the lowest bit of
		// words[0].
		for (int i = bitLength(v1); i >= 1; i--) {
			shiftLeftOne(q);
			q.words[0] |= getBit(v1, i);
			if (isGreater(q, v2)) {
				subtract(q, v2, u);
				copyFrom(q, u);
			} else {
				if (isEqual(q, v2))
					setZero(q);
			}
		}
	}

	/**
	 * n=1 names the lowest bit of words[0].
	 */
	public static int getBit(BigInt v, int n) {
		return (v.words[(n - 1) >> 5] >>> ((n - 1) & 0x1F)) & 1;
	}

	/**
	 * Word-by-word Montgomery product. For each word a_i of v1 it adds a_i*v2 + m_i*v3 into r,
	 * with m_i chosen so the low word becomes zero, then shifts r down one word. The low word
	 * cancels only when n0i is the negated inverse of v3.words[0] modulo 2^32. r ends congruent to
	 * v1*v2*2^(-32*length) modulo v3. All three inputs are read up to length words, whatever their
	 * size.
	 */
	public static void montgomeryMultiply(BigInt v1,
			BigInt v2,
			BigInt v3,
			int n0i,
			int length,
			BigInt r)
	throws CryptoException {

		if ((v1.size > CAPACITY)
				|| (v2.size > CAPACITY)
				|| (v3.size > CAPACITY))
			throw new CryptoException(overflowMessage);

		if (length >= CAPACITY)
			throw new CryptoException(overflowMessage);

		if (isZero(v3)) {
			throw new CryptoException(divByZeroMessage);
		}

		// Clears length+1 words, because r accumulates across rounds and keeps the top carry in
		// words[length].
		for (int i = 0; i <= length; ++i) {
			r.words[i] = 0;
		}

		int j;
		int m_i;
		int b0 = v2.words[0];
		int ref_r;

		for (int i = 0; i < length; ++i) {

			int a0 = v1.words[i];
			ref_r = r.words[0];
			// int multiplication wraps modulo 2^32, and the low-word cancellation needs nothing
			// more.
			m_i = (a0 * b0 + ref_r) * n0i;

			/* First round (j=0) is reformulated.  Note (m[0] * m_i) over
                 64-bits.  The lower 32-bits get ignored, so they pass unmodified
                 so there is no need to assign. */
			long v1l = (long)(a0) &0xFFFFFFFFL;
			long x1 = (long)(b0) &0xFFFFFFFFL;
			long mult1 = x1 * v1l;

			long x2 = (long)(m_i) &0xFFFFFFFFL;
			long y1 = (long)(v3.words[0]) &0xFFFFFFFFL;
			long mult2 = x2 * y1;

			long product1 = (mult1 & 0xFFFFFFFFL) +
							(mult2 & 0xFFFFFFFFL) +
							(ref_r & 0xFFFFFFFFL);
			product1 = product1 + ((long)(0) &0xFFFFFFFFL);

			// newCarry can reach about 2^33, since each product's high half can be up to 2^32-2,
			// so it is split across two ints.
			long newCarry = (product1 >>> 32) +
						   (mult1 >>> 32) +
						   (mult2 >>> 32) +
						   ((long)(0) &0xFFFFFFFFL);
			int carry = (int)(newCarry);

			// upper part of the carry, added into the next column
			int carryOver = (int)(newCarry >>> 32);

			for (j = 1; j < length; ++j) {

				x1 = (long)(v2.words[j]) &0xFFFFFFFFL;
				mult1 = x1 * v1l;

				y1 = (long)(v3.words[j]) &0xFFFFFFFFL;
				mult2 = y1 * x2;

				product1 = (mult1 & 0xFFFFFFFFL) +
						   (mult2 & 0xFFFFFFFFL) +
						   ((long)(r.words[j]) &0xFFFFFFFFL) +
						   ((long)(carry) &0xFFFFFFFFL);
				// Storing column j into j-1 is the one-word right shift that divides by 2^32 each
				// round; the zeroed low word from j=0 is what falls off.
				r.words[j - 1] = (int)product1;

				newCarry = (product1 >>> 32) +
						   (mult1 >>> 32) +
						   (mult2 >>> 32) +
						   ((long)(carryOver) &0xFFFFFFFFL);
				carry = (int)(newCarry);
				carryOver = (int)(newCarry >>> 32);
			}

			// Handle the last iteration of the loop separately.

			long plus = (long)(r.words[length]) &0xFFFFFFFFL;

			// The top column holds only the carries and the previous top word; its overflow plus
			// carryOver becomes the new words[length].
			product1 = (long)(carry) &0xFFFFFFFFL;
			product1 = product1 + plus;

			r.words[length - 1] = (int)product1;
			carry = (int)(product1 >>> 32);

			r.words[length] = (int)((long)(carry) +carryOver);
		}
		r.size = (int)(length + 1); // this +1 is for finding overflow
		normalize(r);

		// Passing r as both input and result works because subtractMagnitude reads each word
		// before writing it.
		if (isGreater(r, v3))
			subtract(r, v3, r);

		// size is forced back to length even if the top words are zero, so r can be unnormalized
		// afterward.
		r.size = length; // reinit its size!!

	}

	/**
	 * Binary extended GCD for non-negative inputs. g copies v2 and x copies v1, common factors of
	 * 2 move into X[0], then u and a are halved and subtracted while A, B, C, D keep u = A*g + B*x
	 * and a = C*g + D*x. r receives the gcd and s receives D, so D*v1 is congruent to the gcd
	 * modulo v2, and for coprime inputs s is v1's inverse.
	 */
	public static void modInverse(BigInt v1, BigInt v2, BigInt r, BigInt s) throws CryptoException {

		if ((v2.size > CAPACITY) || (v1.size > CAPACITY))
			throw new CryptoException(overflowMessage);

		if (isZero(v2) || isZero(v1))
			throw new CryptoException(divByZeroMessage);

		BigInt g = new BigInt();
		BigInt x = new BigInt();

		BigInt u = new BigInt();
		BigInt a = new BigInt();
		BigInt gcd = new BigInt();
		BigInt d = new BigInt();

		// One-element holders let swap trade the object behind A, B, C, D or X with the scratch T,
		// so each update writes into T and swaps instead of copying.
		BigInt[] A = new BigInt[1];
		BigInt[] B = new BigInt[1];
		BigInt[] C = new BigInt[1];
		BigInt[] D = new BigInt[1];
		BigInt[] T = new BigInt[1];
		BigInt[] X = new BigInt[1];

		// A starts at 1 from the default constructor and D is set to 1 below; B and C start at 0.
		A[0] = new BigInt();
		B[0] = new BigInt();
		C[0] = new BigInt();
		D[0] = d;
		T[0] = new BigInt();
		X[0] = gcd;

		copyFrom(g, v2);
		copyFrom(x, v1);

		X[0].size = 1;
		X[0].words[0] = 1;

		// When both are even, 2 divides the gcd; each shared factor doubles X[0], which starts at
		// 1.
		while (isEven(g) && isEven(x)) {
			shiftRightOne(g);
			shiftRightOne(x);
			shiftLeftOne(X[0]);
		}

		copyFrom(u, g);
		copyFrom(a, x);

		setZero(C[0]);
		setZero(B[0]);

		D[0].size = 1;
		D[0].words[0] = 1;

		do {
			while (isEven(u)) {
				shiftRightOne(u);

				if (isEven(A[0]) && isEven(B[0])) {
					shiftRightOne(A[0]);
					shiftRightOne(B[0]);
				} else {
					// Adding x to A and subtracting g from B keeps u = A*g + B*x and makes both
					// coefficients even before they are halved.
					add(A[0], x, T[0]);
					swap(A, T);
					shiftRightOne(A[0]);
					subtract(B[0], g, T[0]);
					swap(B, T);
					shiftRightOne(B[0]);
				}
			}
			while (isEven(a)) {
				shiftRightOne(a);

				if (isEven(C[0]) && isEven(D[0])) {
					shiftRightOne(C[0]);
					shiftRightOne(D[0]);
				} else {
					add(C[0], x, T[0]);
					swap(C, T);
					shiftRightOne(C[0]);
					subtract(D[0], g, T[0]);
					swap(D, T);
					shiftRightOne(D[0]);
				}
			}
			// The larger of u and a drops by the smaller, and the matching coefficient rows are
			// subtracted so both invariants hold. The loop ends with u at zero and the odd part of
			// the gcd in a.
			if (isGreater(u, a) || isEqual(u, a)) {
				subtract(u, a, u);
				subtract(A[0], C[0], T[0]);
				swap(A, T);
				subtract(B[0], D[0], T[0]);
				swap(B, T);
			} else {
				subtract(a, u, a);
				subtract(C[0], A[0], T[0]);
				swap(C, T);
				subtract(D[0], B[0], T[0]);
				swap(D, T);
			}
		} while (!isZero(u));

		// Puts the shared factors of 2 back: gcd = X[0] * a.
		multiply(X[0], a, T[0]);
		swap(X, T);
		// After the swaps the holders can point at objects other than the ones gcd and d started
		// with, so the locals are re-pointed before copying out.
		if (X[0] != gcd)
			gcd = X[0];

		// D can be negative; adding v2 until it is not keeps its value modulo v2.
		while (!D[0].positive) {
			add(D[0], v2, T[0]);
			swap(T, D);
		}

		if (d != D[0])
			d = D[0];

		copyFrom(r, gcd);
		copyFrom(s, d);
	}

	/**
	 * Trades the objects held in the two holders; no words are copied.
	 */
	public static void swap(BigInt[] v1, BigInt[] v2) {
		BigInt t = v1[0];
		v1[0] = v2[0];
		v2[0] = t;
	}
}
