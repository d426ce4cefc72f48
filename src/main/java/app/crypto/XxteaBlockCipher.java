/*
 * Block cipher on BlockCipherBase that passes the IV length for both size arguments and is keyed
 * with four ints from XteaCipher.loadKey. For modes 3, 4 and 6, processBlock hands the block to
 * XteaCipher.decryptBlock; in other modes it runs the inline round loop on the block's 32-bit
 * words and writes them back into block.
 */
package app.crypto;

public class XxteaBlockCipher extends BlockCipherBase {

    public int[] key;

    public XxteaBlockCipher(byte[] key, byte[] iv, int mode, int padding,
            int segmentBits) {
        super(iv, iv.length, iv.length, mode, padding, segmentBits);
        XteaCipher.loadKey(key, this.key = new int[4]);
        forEncryption = true;
    }

    @Override
    public void processBlock() {
        if ((mode == 4) || (mode == 3) || (mode == 6)) {
            XteaCipher.decryptBlock(block, key);
            return;
        }
        byte[] data = block;
        int[] key = this.key;
        int n = data.length >>> 2;
        // Round count falls as blocks grow: an 8-byte block (n = 2) gets 32 rounds and a 16-byte
        // block (n = 4) gets 19.
        int q = 6 + (52 / n);
        int delta = -1640531527;
        // sum starts at q * delta and drops by delta at the end of each round, so the loop stops
        // after q rounds.
        int sum = q * delta;
        int[] arr = new int[n];
        for (int i = 0; i < n; i++) {
            arr[i] = XteaCipher.readInt(data, i * 4);
        }
        int y = arr[0];
        do {
            int index = sum >>> 2;
            index &= 3;
            int p;
            int x;
            for (p = n - 1; p > 0; p--) {
                x = arr[p - 1];
                int a = x >>> 5;
                int b = y << 2;
                int c = a ^ b;
                int d = y >>> 3;
                int e = x << 4;
                int f = (c + (d ^ e));
                int g = x ^ key[p & 3 ^ index];
                int h = (y ^ sum) + g;
                arr[p] -= (h ^ f);
                y = arr[p];
            }
            // The last word closes the ring to update arr[0]; p is 0 after the inner loop, which
            // picks the key word.
            x = arr[n - 1];
            int a = x >>> 5;
            int b = y << 2;
            int c = a ^ b;
            int d = y >>> 3;
            int e = x << 4;
            int f = (c + (d ^ e));
            int g = x ^ key[p & 3 ^ index];
            int h = (y ^ sum) + g;
            arr[0] -= (h ^ f);
            sum -= delta;
            y = arr[0];
        } while (sum != 0);
        for (int i = 0; i < n; i++) {
            XteaCipher.writeInt(arr[i], data, i * 4);
        }
    }

}
