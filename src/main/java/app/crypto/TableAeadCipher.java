/*
 * Block transform whose key is expanded once, at construction, into 40 round-key words and a
 * 1024-word table. processBlock then runs the current block through TableCipherCore using them.
 */
package app.crypto;

public class TableAeadCipher extends BlockCipherBase {
	public int[] tables;
	public int[] roundKeys;

	public TableAeadCipher(byte[] key, byte[] iv, int modeIndex, int direction, int blockSize) {
		super(iv, 16, 16, modeIndex, direction, blockSize);
		roundKeys = new int[40];
		tables = new int[1024];
		TableCipherCore.expandKey(key, roundKeys, tables);
		ready = true;
	}

	@Override
	public void processBlock() {
		TableCipherCore.processBlocks(block, roundKeys, tables);
	}
}
