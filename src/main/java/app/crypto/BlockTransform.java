package app.crypto;

public class BlockTransform extends BlockCipherBase {
    public int[] state;

    /**
     * The IV length is passed as both size arguments. The key is loaded into a four-int state.
     */
    public BlockTransform(byte[] key, byte[] iv, int mode, int padding, int segmentBits) {
        super(iv, iv.length, iv.length, mode, padding, segmentBits);
        this.state = new int[4];
        XteaCipher.loadKey(key, this.state);
        this.ready = true;
    }

    @Override
    public void processBlock() {
        // Each buffered block goes through XteaCipher.decryptBlock, whatever the direction.
        XteaCipher.decryptBlock(this.block, this.state);
    }
}
