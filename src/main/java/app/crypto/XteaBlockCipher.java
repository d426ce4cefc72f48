/*
 * Adapts the Xtea routines to BlockCipherBase with 8-byte sizes: the constructor fills a four-int
 * key through Xtea.readKey, and processBlock passes the inherited block and key to Xtea.xteaCrypt.
 */
package app.crypto;

public class XteaBlockCipher extends BlockCipherBase {

    public int[] key;

    public XteaBlockCipher(byte[] key, byte[] iv, int mode, int padding,
            int segmentBits) {
        super(iv, 8, 8, mode, padding, segmentBits);
        Xtea.readKey(key, this.key = new int[4]);
        this.forEncryption = true;
    }

    @Override
    public void processBlock() {
        Xtea.xteaCrypt(block, key, 32, 1);
    }

}
