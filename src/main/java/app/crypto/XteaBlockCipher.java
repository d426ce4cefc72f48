package app.crypto;

public class XteaBlockCipher extends BlockCipherBase {

    public int[] key;

    public XteaBlockCipher(byte[] key, byte[] block, int mode, int macLength,
            int blockSize) {
        super(block, 8, 8, mode, macLength, blockSize);
        Xtea.readKey(key, this.key = new int[4]);
        this.forEncryption = true;
    }

    @Override
    public void processBlock() {
        Xtea.xteaCrypt(block, key, 32, 1);
    }

}
