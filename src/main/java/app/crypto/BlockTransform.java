package app.crypto;

public class BlockTransform extends BlockCipherBase {
    public int[] state;

    /**
     * The seed length is passed as both size arguments. The key is loaded into a four-int state.
     */
    public BlockTransform(byte[] key, byte[] seedBytes, int blockSize, int passes, int direction) {
        super(seedBytes, seedBytes.length, seedBytes.length, blockSize, passes, direction);
        this.state = new int[4];
        XteaCipher.loadKey(key, this.state);
        this.ready = true;
    }

    @Override
    public void processBlock() {
        // Each buffered block goes through XteaCipher.decryptBlock, whatever the direction value.
        XteaCipher.decryptBlock(this.block, this.state);
    }
}
