/*
 * Encrypts the inherited block buffer in place with TableCipherCore, using a key expanded once in
 * the constructor.
 */
package app.crypto;

/** The encrypting twin of TableAeadCipher (Twofish). */
public class TableEncryptor extends BlockCipherBase {
	public int[] tables;
	public int[] roundKeys;

	public TableEncryptor(byte[] key, byte[] iv, int modeIndex, int direction, int blockSize) {
		super(iv, 16, 16, modeIndex, direction, blockSize);
		roundKeys = new int[40];
		tables = new int[1024];
		TableCipherCore.expandKey(key, roundKeys, tables);
		// Always encrypts, whatever direction is passed.
		forEncryption = true;
		ready = true;
	}

	@Override
	public void processBlock() {
		TableCipherCore.encryptBlocks(block, roundKeys, tables);
	}
}
