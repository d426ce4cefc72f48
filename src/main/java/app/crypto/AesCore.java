package app.crypto;

import javax.crypto.Cipher;

/**
 * AES on single 16-byte blocks, backed by the JDK. A schedule array holds the raw key: word 0 is the
 * key length in bytes, the following words the key bytes, four to a word.
 */
public final class AesCore {
	private AesCore() {
	}

	/** Loads key[off..off+len) into both schedules and returns the round count (10, 12 or 14). */
	public static int expandKey(byte[] key, int off, int len, int[] enc, int[] dec) {
		if (len != 16 && len != 24 && len != 32) {
			throw BlockCipherBase.sneakyThrow(new CryptoException("AES key length " + len));
		}
		for (int[] schedule : new int[][] { enc, dec }) {
			java.util.Arrays.fill(schedule, 0);
			schedule[0] = len;
			for (int i = 0; i < len; i++) {
				schedule[1 + i / 4] |= (key[off + i] & 0xff) << (24 - 8 * (i % 4));
			}
		}
		return len / 4 + 6;
	}

	public static void encryptBlock(byte[] block, int[] schedule, int rounds) {
		crypt(block, schedule, Cipher.ENCRYPT_MODE);
	}

	public static void decryptBlock(byte[] block, int[] schedule, int rounds) {
		crypt(block, schedule, Cipher.DECRYPT_MODE);
	}

	/** The raw key held in a schedule. */
	public static byte[] keyOf(int[] schedule) {
		byte[] key = new byte[schedule[0]];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (schedule[1 + i / 4] >>> (24 - 8 * (i % 4)));
		}
		return key;
	}

	private static void crypt(byte[] block, int[] schedule, int opmode) {
		try {
			JdkBlockCipher.newCipher("AES", keyOf(schedule), null, opmode).doFinal(block, 0, 16, block, 0);
		} catch (Exception e) {
			throw BlockCipherBase.sneakyThrow(e);
		}
	}
}
