package app.crypto;

public class XteaBlockCipher extends AeadBase {

    public int[] key;

    public XteaBlockCipher(byte[] key, byte[] block, int mode, int macLength,
            int blockSize) {
        super(block, 8, 8, mode, macLength, blockSize);
        this.key = XteaUtil.expandKey(key);
        this.forEncryption = true;
    }

    @Override
    public void processBlock() {
        XteaUtil.processBlock(block, key);
    }

}
