/*
 * Big-endian int helpers and an in-place 64-bit block cipher with a 128-bit key. It has two round
 * groupings.
 */
package app.crypto;

public class Xtea extends BlockBase {
	public static int readIntBE(byte[] b, int ix) {
		// The masks undo sign extension of each byte. Example: bytes FF 00 00 01 give 0xFF000001.
		return (b[ix] << 24) & 0xFF000000 | (b[ix + 1] << 16) & 0xFF0000 | (b[ix + 2] << 8) & 0xFF00 | (b[ix + 3] & 0xFF);
	}
	
	public static void writeIntBE(int a, byte[] b, int ix) {
		b[ix] = (byte) (a >>> 24);
		b[ix + 1] = (byte) (a >>> 16);
		b[ix + 2] = (byte) (a >>> 8);
		b[ix + 3] = (byte) a;
	}

	/**
	 * Reads the first 16 bytes of b into four key words, so b must have at least 16 bytes.
	 */
	public static void readKey(byte[] b, int[] k) {
		for (int i = 0; i < 4; i++)
			k[i] = readIntBE(b, i * 4);
	}

	/**
	 * Processes only the first 8 bytes of in, in place; k needs at least 4 entries.
	 */
	public static void xteaCrypt(byte[] in, int[] k, int iterations, int variant) {

		int a = readIntBE(in, 0);
		int l = readIntBE(in, 4);

		int n = iterations, sum;
		
		if (variant == 0) { // Variant 0 groups the round function differently from the other variant

			sum = 0;
			for (int i = 0; i < n; i++) {
				// This half uses the key word chosen by sum before it changes. The other half uses
				// bits 11–12 of sum after it changes.
				a += (l << 4) ^ ((l >>> 5) + l) ^ (k[sum & 3] + sum);
				sum -= 1640531527;
				l += (a << 4) ^ ((a >>> 5) + a) ^ (k[(sum >>> 11) & 3] + sum);
			}
		} else {
			sum = 0;
			for (int i = 0; i < n; i++) {
				a += ((((l << 4) ^ (l >>> 5)) + l) ^ (k[sum & 3] + sum));
				sum -= 1640531527;
				l += ((((a << 4) ^ (a >>> 5)) + a) ^ (k[(sum >>> 11) & 3] + sum));
			}
		}

		writeIntBE(a, in, 0);
		writeIntBE(l, in, 4);

	}
}
