package app.crypto;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Twofish on whole 16-byte blocks, backed by BouncyCastle's TwofishEngine. The round-key array holds
 * the raw key (word 0 the length, then the bytes four to a word); the table array is not needed by it.
 */
public final class TableCipherCore {
	private TableCipherCore() {
	}

	public static void expandKey(byte[] key, int[] roundKeys, int[] tables) {
		java.util.Arrays.fill(roundKeys, 0);
		roundKeys[0] = key.length;
		for (int i = 0; i < key.length; i++) {
			roundKeys[1 + i / 4] |= (key[i] & 0xff) << (24 - 8 * (i % 4));
		}
	}

	/** Decrypts each 16-byte block of data in place. */
	public static void processBlocks(byte[] data, int[] roundKeys, int[] tables) {
		crypt(data, roundKeys, false);
	}

	/** Encrypts each 16-byte block of data in place. */
	public static void encryptBlocks(byte[] data, int[] roundKeys, int[] tables) {
		crypt(data, roundKeys, true);
	}

	private static void crypt(byte[] data, int[] roundKeys, boolean encrypt) {
		byte[] key = new byte[roundKeys[0]];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (roundKeys[1 + i / 4] >>> (24 - 8 * (i % 4)));
		}
		TwofishEngine engine = new TwofishEngine();
		engine.init(encrypt, new KeyParameter(key));
		for (int off = 0; off + 16 <= data.length; off += 16) {
			engine.processBlock(data, off, data, off);
		}
	}
}
