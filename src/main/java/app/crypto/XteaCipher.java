/*
 * Sets up a block cipher with a 128-bit key size, 64-bit blocks and a 64-bit default IV, and
 * provides an XXTEA transform on byte arrays. decryptBlock reads the data as big-endian 32-bit
 * words and mixes them over 52 / words + 6 rounds with the four key words from loadKey, then
 * writes them back in place. generateKey and generateIv draw random bytes. The create methods pass
 * key, IV, mode, direction and block size to a separate transform class for each direction.
 */
package app.crypto;

// XXTEA block cipher
public class XteaCipher extends BlockCipher {
    public XteaCipher() {
        this.keySizes = new SizeRange[]{new SizeRange(128, 128, 0)};
        this.ivSizes = new SizeRange[]{new SizeRange(64, 2147483615, 32)};
        this.keySize = 128;
        this.blockSize = 64;
        this.ivSize = 64;
        this.modeIndex = 1;
        this.direction = 1;
    }

    // Read big-endian 32-bit int
    public static int readInt(byte[] data, int offset) {
        // Each byte is sign-extended before shifting, so every term is masked to its own byte
        // position; the char literal is the mask 0xFF00.
        int result = data[offset] << 24 & -16777216;
        result |= data[offset + 1] << 16 & 16711680;
        result |= data[offset + 2] << 8 & '\uff00';
        result |= data[offset + 3] & 255;
        return result;
    }

    // Write 32-bit int to buffer (big-endian)
    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    // XXTEA block transform in place using 32-bit key words
    public static void decryptBlock(byte[] data, int[] key) {
        // Only whole 4-byte words change and trailing bytes stay as they are; data shorter than 4
        // bytes makes 52 / words throw ArithmeticException. An 8-byte block gives 2 words and 32
        // rounds, and 16 bytes give 4 words and 19 rounds.
        int words = data.length >>> 2;
        int rounds = 52 / words + 6;
        int[] block = new int[words];
        int index = 0;
        for (int i = 0; i < words; ++i) {
            block[i] = readInt(data, i * 4);
        }

        int last = words - 1;
        int z = block[last];
        int sum = 0;

        for (; rounds > 0; --rounds) {
            // sum moves by the same constant each round, and e takes its bits 2..3 to combine with
            // p & 3 when selecting one of the four key words.
            sum -= 1640531527;
            int e = sum >>> 2 & 3;
            int p;
            int next;
            // Each word is updated from z, its already updated left neighbour, and y, its right
            // neighbour; the last word wraps around to block[0].
            for (p = 0; p < last; p = next) {
                next = p + 1;
                int y = block[next];
                block[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ key[p & 3 ^ e]);
                z = block[p];
            }

            int y = block[0];
            block[last] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ key[e ^ p & 3]);
            z = block[last];
        }

        // index is only used here, writing the words back big-endian into data.
        for (; index < words; ++index) {
            writeInt(block[index], data, index * 4);
        }

    }

    // Load key bytes into 32-bit words (4 words)
    public static void loadKey(byte[] keyBytes, int[] keyWords) {
        // keyBytes must hold at least 16 bytes, which become four big-endian words.
        for (int index = 0; index < 4; ++index) {
            keyWords[index] = readInt(keyBytes, index * 4);
        }
    }

    @Override
    public void generateKey() {
        // keySize 128 yields 16 random bytes; generateIv likewise takes ivSize / 8, which is 8
        // bytes by default.
        this.setKey(CryptoFactory.randomBytes(this.keySize / 8));
    }

    @Override
    public CipherTransform createEncryptor(byte[] key, byte[] iv) {
        return new XxteaBlockCipher(key, iv, this.modeIndex, this.direction, this.blockSize);
    }

    @Override
    public CipherTransform createDecryptor(byte[] key, byte[] iv) {
        return new BlockTransform(key, iv, this.modeIndex, this.direction, this.blockSize);
    }

    @Override
    public void generateIv() {
        this.setIv(CryptoFactory.randomBytes(this.ivSize / 8));
    }
}
