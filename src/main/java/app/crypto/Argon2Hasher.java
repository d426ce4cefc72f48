/*
 * Derives hashLength bytes from input bytes and a secret, in the Argon2 style, by filling a matrix
 * of 1 KiB blocks and mixing it over timeCost passes. hash() builds a 64-byte initial digest from
 * the parameters and inputs, then seeds the first two columns of each lane with resetHash and
 * fillOutput. It then fills all remaining blocks with fillBlock, which combines each block's
 * predecessor with a pseudo-randomly chosen reference block using permuteBlock and mixG. The
 * little-endian helpers convert between bytes and words throughout. The public parameter fields
 * must be set before hash() is called.
 */
package app.crypto;

// Argon2-style key derivation over 1 KiB memory blocks
public class Argon2Hasher {

    // Variant: 0 uses data-dependent addressing, 2 switches to it halfway through the first pass
    public int type = 0;
    // Number of passes through the memory (time cost)
    public int timeCost = 0;
    // Memory size in KiB (memory cost)
    public int memoryCost = 0;
    // Degree of parallelism (lanes)
    public int parallelism = 0;
    // Final output length in bytes (Tag length)
    public int hashLength = 80;
    // Bytes hashed after the input when building the initial hash
    public byte[] secret = null;

    /**
     * One block is 1024 bytes, which fillBlock reads as 128 little-endian 64-bit words.
     */
    private static final int BLOCK_BYTES = 1024;
    /**
     * Each lane is cut into four segments (slices), and the main loop finishes a slice in every
     * lane before starting the next one.
     */
    private static final int SYNC_POINTS = 4;

    // Read little-endian 4-byte integer
    public final int readLe32(byte[] data, int pos) {
        // The low three bytes are masked against sign extension; the top byte needs no mask
        // because shifting it by 24 discards its extended bits.
        int v = data[pos + 0] & 0xFF | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16;
        return data[pos + 3] << 24 | v;
    }

    // Rotate right
    public final long rotateRight(long v, int a) {
        // Masking both shift counts to 0..63 keeps a rotation by 0 correct: both halves are v, and
        // v | v is v.
        return v >>> (a & 63) | v << (-a & 63);
    }

    // Resets the hash with the given output length and feeds that length
    public final HashState resetHash(HashState hash, int outLen) {
        hash.reset();
        // Output length is capped at 64, and the second reset applies a new length only when it
        // changed; the full outLen, not the cap, is then fed as 4 little-endian bytes, so 1024
        // gives 00 04 00 00.
        int len = Math.min(outLen, 64);
        if (hash.outLength != len) {
            hash.outLength = len;
            hash.reset();
        }
        hash.update(intToLe(outLen), 0, 4);
        return hash;
    }

    // Stream out bytes from a initial state
    public final HashState fillOutput(HashState hash, int outLen, byte[] output, int offset) {
        int remaining = outLen;
        // Each round keeps the first 32 bytes of a 64-byte squeeze and rehashes that whole digest.
        // For outLen 80, one round writes 32 bytes and leaves 48, the length becomes 48, and the
        // last squeeze supplies those 48. For 1024, 30 rounds give 960 bytes and the last squeeze
        // gives 64.
        while (remaining > 64) {
            byte[] block64 = CryptoFactory.squeeze(hash);
            System.arraycopy(block64, 0, output, offset, 32);
            offset += 32;
            remaining -= 32;
            hash.reset();
            if (hash.outLength != Math.min(remaining, 64)) {
                hash.outLength = Math.min(remaining, 64);
                hash.reset();
            }
            hash.absorb(block64, 0, 64);
        }
        // The final squeeze covers the remaining bytes, at most 64 here; output must have room for
        // offset + outLen bytes.
        System.arraycopy(CryptoFactory.squeeze(hash), 0, output, offset, remaining);
        return hash;
    }

    // Write long (64-bit) in little-endian format
    public final void writeLe64(byte[] data, int pos, long val) {
        data[pos + 0] = (byte)(val >> 0);
        data[pos + 1] = (byte)(val >> 8);
        data[pos + 2] = (byte)(val >> 16);
        data[pos + 3] = (byte)(val >> 24);
        data[pos + 4] = (byte)(val >> 32);
        data[pos + 5] = (byte)(val >> 40);
        data[pos + 6] = (byte)(val >> 48);
        data[pos + 7] = (byte)(val >> 56);
    }

    // Compression function G
    public final void fillBlock(byte[] output, int offset1, byte[] a, int offset2, byte[] b, int offset3) {
        int nibble;
        // All inputs are read into r before output is written, so output may alias a, as both the
        // address-block and main-loop calls do.
        long[] r = new long[128];
        long[] q = new long[128];
        long[] z = new long[128];
        for (nibble = 0; nibble < 128; ++nibble) {
            int pos = nibble * 8;
            r[nibble] = this.readLe64(a, offset2 + pos) ^ this.readLe64(b, offset3 + pos);
        }
        // Row round: eight rows of 16 consecutive words, each permuted as eight word pairs at
        // stride 2, from r into q.
        for (nibble = 0; nibble < 8; ++nibble) {
            int row = nibble * 16;
        this.permuteBlock(q, row, 2, r, row, 2);
        }
        // Column round: eight columns, each made of word pair number nibble from every row (stride
        // 16), from q into z.
        for (nibble = 0; nibble < 8; ++nibble) {
            int col = nibble * 2;
            this.permuteBlock(z, col, 16, q, col, 16);
        }
        // r ^ z is XORed into what output already holds, so a zeroed output receives the plain
        // compression result.
        for (nibble = 0; nibble < 128; ++nibble) {
        int pos = nibble * 8 + offset1;
            long tmp = r[nibble] ^ z[nibble];
            tmp ^= this.readLe64(output, pos);
            this.writeLe64(output, pos, tmp);
        }
    }

    // BlaMka permutation function
    public final void permuteBlock(long[] l, int n, int o, long[] l0, int n0, int o0) {
        // Eight word pairs are copied from l0 at stride o0 into l at stride o, giving the 16 words
        // to mix without changing the source.
        for (int k = 0; k < 8; ++k) {
        l[n + k * o] = l0[n0 + k * o0];
        l[n + k * o + 1] = l0[n0 + k * o0 + 1];
        }

        // Rounds
        this.mixG(l, n + o * 0, n + o * 2, n + o * 4, n + o * 6);
        this.mixG(l, n + 0 + 1, n + o * 2 + 1, n + o * 4 + 1, n + o * 6 + 1);
        this.mixG(l, n + o * 1, n + o * 3, n + o * 5, n + o * 7);
        this.mixG(l, n + o * 1 + 1, n + o * 3 + 1, n + o * 5 + 1, n + o * 7 + 1);
        // Numbering the 16 words in order, the first four calls mix columns (0,4,8,12 up to
        // 3,7,11,15) and these four mix diagonals (0,5,10,15; 1,6,11,12; 2,7,8,13; 3,4,9,14).
        this.mixG(l, n + o * 0, n + o * 2 + 1, n + o * 5, n + o * 7 + 1);
        this.mixG(l, n + o * 0 + 1, n + o * 3, n + o * 5 + 1, n + o * 6);
        this.mixG(l, n + o * 1, n + o * 3 + 1, n + o * 4, n + o * 6 + 1);
        this.mixG(l, n + o * 1 + 1, n + o * 2, n + o * 4 + 1, n + o * 7);
    }

    // BlaMka permutation function inner
    public final void mixG(long[] l, int n, int n0, int n1, int n2) {
        // Each addition also adds twice the product of both low 32-bit halves; that product fits
        // in 64 bits, and long arithmetic wraps modulo 2^64.
        l[n] += l[n0] + 2 * (l[n] & 0xFFFFFFFFL) * (l[n0] & 0xFFFFFFFFL);
        l[n2] = this.rotateRight(l[n] ^ l[n2], 32);
        l[n1] += l[n2] + 2 * (l[n1] & 0xFFFFFFFFL) * (l[n2] & 0xFFFFFFFFL);
        l[n0] = this.rotateRight(l[n0] ^ l[n1], 24);
        l[n] += l[n0] + 2 * (l[n] & 0xFFFFFFFFL) * (l[n0] & 0xFFFFFFFFL);
        l[n2] = this.rotateRight(l[n] ^ l[n2], 16);
        l[n1] += l[n2] + 2 * (l[n1] & 0xFFFFFFFFL) * (l[n2] & 0xFFFFFFFFL);
        l[n0] = this.rotateRight(l[n0] ^ l[n1], 63);
    }

    // Convert a 32-bit integer to little-endian byte array (4 bytes)
    public final byte[] intToLe(int value) {
        return new byte[]{
            (byte)(value & 0xFF),
            (byte)((value >> 8) & 0xFF),
            (byte)((value >> 16) & 0xFF),
            (byte)((value >> 24) & 0xFF)};
    }

    // Main derivation function
    // @param pass    Input bytes
    // @param offset  Start of the input within pass
    // @param length  Number of input bytes
    // @return        Derived hash of hashLength bytes
    public byte[] hash(byte[] pass, int offset, int length) {
        // Initial hash over the parameters and inputs
        HashState hash = (HashState) CryptoFactory.create(Labels.lookup(22, 7, 122));

        // Push initial parameters
        hash.update(intToLe(parallelism), 0, 4);
        hash.update(intToLe(hashLength), 0, 4);
        hash.update(intToLe(memoryCost), 0, 4);
        hash.update(intToLe(timeCost), 0, 4);
        hash.update(intToLe(0x13), 0, 4); // Version 0x13
        hash.update(intToLe(type), 0, 4);

        // The input is length-prefixed: 4 little-endian length bytes, then length bytes of pass
        // from offset.
        hash.update(intToLe(length), 0, 4);
        hash.update(pass, offset, length);

        // The secret is length-prefixed too; it must be set, since the default null makes
        // secret.length throw NullPointerException.
        hash.update(intToLe(secret.length), 0, 4);
        hash.process(secret, 0, secret.length, null, 0);

        hash.update(intToLe(0), 0, 4);
        hash.absorb(intToLe(0), 0, 4);

        // The first 64 bytes of the state's buffer act as the initial digest that seeds each lane
        // below.
        byte[] initHash = hash.buffer;

        // Memory initialization
        int segmentSize = memoryCost / (parallelism * SYNC_POINTS);
        // segmentSize rounds down, so memoryCost 4100 with parallelism 4 gives segmentSize 256,
        // laneLength 1024 and totalBlocks 4096; parallelism 0 throws ArithmeticException, and
        // totalBlocks * 1024 is int arithmetic, so totalBlocks must stay below 2^21.
        int laneLength = segmentSize * SYNC_POINTS;
        int totalBlocks = laneLength * parallelism;
        // Blocks are interleaved by column: block (column c, lane l) starts at byte (c *
        // parallelism + l) * 1024.
        byte[] memoryMatrix = new byte[totalBlocks * BLOCK_BYTES];

        // Column 0 of lane l is a 1024-byte expansion of the digest, block index 0 and the lane
        // index, stored at slot l.
        for (int l = 0; l < parallelism; l++) {
            hash = this.resetHash(hash, BLOCK_BYTES);
            hash.process(initHash, 0, 64, null, 0);
            hash.update(intToLe(0), 0, 4);
            hash.absorb(this.intToLe(l), 0, 4);
            this.fillOutput(hash, BLOCK_BYTES, memoryMatrix, l * BLOCK_BYTES);
        }

        // Column 1 is seeded the same way with block index 1, at slot parallelism + j.
        for (int j = 0; j < parallelism; j++) {
            hash = this.resetHash(hash, BLOCK_BYTES);
            hash.process(initHash, 0, 64, null, 0);
            hash.update(intToLe(1), 0, 4);
            hash.absorb(intToLe(j), 0, 4);
            fillOutput(hash, BLOCK_BYTES, memoryMatrix, (parallelism + j) * BLOCK_BYTES);
        }

        // Main transformation
        boolean indexAlpha = (type == 0);
        byte[] addressBlock = new byte[BLOCK_BYTES];
        // cur = 2 skips the two seeded columns only in the first slice of the first pass, and is
        // reset to 0 once that slice is done in every lane.
        int cur = 2;
        for (int pass1 = 0; pass1 < timeCost; pass1++) {
            // 4 (slices) synchronization points per pass
        for (int pass2 = 0; pass2 < SYNC_POINTS; pass2++) {
        // For type 2 the switch to data-dependent addressing happens at slice 2 of the first pass
        // and is never undone, so all later passes use it.
        if (pass1 == 0 && pass2 == SYNC_POINTS / 2 && type == 2) {
            indexAlpha = true;
        }
        for (int l = 0; l < parallelism; l++) {
            for (int n = cur; n < segmentSize; n++) {
            int row = pass2 * segmentSize;
            int col = row + n;
            // Column 0 wraps to the last column as its predecessor; this only happens after the
            // first pass, because cur skips columns 0 and 1 there.
            int prevCol = (col == 0) ? laneLength - 1 : (col - 1);
            int x;
            int y;
            if (indexAlpha) {
                // Pseudo-random values come from the previous block
                int prevOffset = (parallelism * prevCol + l) * BLOCK_BYTES;
                // The previous block sits at slot parallelism * prevCol + l, and its first two
                // little-endian words become x and y.
                x = readLe32(memoryMatrix, prevOffset);
                y = readLe32(memoryMatrix, prevOffset + 4);
            } else {
                // Regenerate the address block every 128 positions
                if (n == cur || n % 128 == 0) {
                    // The input block holds pass, lane, slice, total blocks, passes, type and the
                    // counter n / 128 + 1 as 64-bit words, with the rest zero. Two compressions
                    // with zero blocks, r = G(0, b) and then addressBlock = G(0, r), yield 128 (x,
                    // y) pairs.
                    byte[] b = new byte[BLOCK_BYTES];
                    this.writeLe64(b, 0, pass1);
                    this.writeLe64(b, 8, l);
                    this.writeLe64(b, 16, pass2);
                    this.writeLe64(b, 24, totalBlocks);
                    this.writeLe64(b, 32, timeCost);
                    this.writeLe64(b, 40, type);
                    this.writeLe64(b, 48, n / 128L + 1L);
                    byte[] r = new byte[BLOCK_BYTES];
                    fillBlock(r, 0, r, 0, b, 0);
                    addressBlock = new byte[BLOCK_BYTES];
                    fillBlock(addressBlock, 0, addressBlock, 0, r, 0);
                }
                // The pair for position n sits at byte (n % 128) * 8, so position 130 reads bytes
                // 16..23.
                int z1 = n % 128 * 8;
                x = this.readLe32(addressBlock, z1);
                y = this.readLe32(addressBlock, z1 + 4);
            }
            // The first slice of the first pass only references its own lane; otherwise y, read as
            // unsigned, picks the lane.
            int refLane = pass1 == 0 && pass2 == 0 ? l : Integer.remainderUnsigned(y, parallelism);
            // Later passes start the reference window one slice after the current one, wrapping:
            // slice 3 starts at 0, and slice 1 at 2 * segmentSize.
            int startPos = pass1 == 0 ? 0 : (pass2 + 1) % SYNC_POINTS * segmentSize;
            // In the own lane the window ends at the previous block; in another lane it ends at
            // the current slice start, one block earlier when n is 0.
            if (refLane == l) {
                row = prevCol;
            } else if (n == 0) {
                row = (row + laneLength - 1) % laneLength;
            }
            // With segmentSize 256 in slice 2 of the first pass, the own lane at n = 5 has prevCol
            // 516 and areaSize 516; another lane gives 512, or 511 when n is 0.
            int areaSize = (row + laneLength - startPos) % laneLength;
            long xl = x & 0xFFFFFFFFL;
            // The high half of x squared, scaled by areaSize, lands in 0..areaSize-1, and
            // subtracting it from areaSize - 1 biases picks toward the newest blocks. For example,
            // areaSize 512 with x = 2^31 gives 2^30, then 128, so refCol is 383 + startPos mod
            // laneLength.
            int refCol = (areaSize - 1 - (int) ((long) areaSize * (xl * xl >>> 32) >>> 32) + startPos) % laneLength;
            // The new block is G(previous, reference) XORed into its current contents, which are
            // still zero throughout the first pass.
            fillBlock(memoryMatrix, (col * parallelism + l) * BLOCK_BYTES, memoryMatrix, (prevCol * parallelism + l) * BLOCK_BYTES, memoryMatrix, (parallelism * refCol + refLane) * BLOCK_BYTES);
            }
        }
        cur = 0;
            }
        }

        // Finalization
        byte[] finalBlock = new byte[BLOCK_BYTES];
        // The last column of every lane is XORed together, starting from lane 0's copy.
        int lastCol = laneLength - 1;
        System.arraycopy(memoryMatrix, parallelism * lastCol * BLOCK_BYTES, finalBlock, 0, BLOCK_BYTES);
        for (int l = 1; l < parallelism; l++) {
            int off = (parallelism * lastCol + l) * BLOCK_BYTES;
            // XOR the final blocks
        int r = 0;
        int b = BLOCK_BYTES;
        // The 1024 bytes are walked in 64 groups of 16, with r and off advancing together.
        while (b >= 16) {
        b -= 16;
        for (int c = 0; c < 16; c++) {
            finalBlock[r] = (byte)(finalBlock[r] ^ memoryMatrix[off]);
            r++;
            off++;
        }
        }
        }
        byte[] finalHash = new byte[hashLength];
        // The final digest is hashLength bytes (80 by default), expanded by fillOutput the same
        // way as the lane seeds.
        hash = this.resetHash(hash, hashLength);
        hash.absorb(finalBlock, 0, BLOCK_BYTES);
        this.fillOutput(hash, hashLength, finalHash, 0);

        return finalHash;
    }

    // Load 64-bit value from little-endian byte array
    public final long readLe64(byte[] bytes, int pos) {
        // The top byte needs no mask because shifting it by 56 drops its sign-extended bits.
        long v = bytes[pos + 0] & 0xFFL | (bytes[pos + 1] & 0xFFL) << 8 | (bytes[pos + 2] & 0xFFL) << 16 | (bytes[pos + 3] & 0xFFL) << 24
                | (bytes[pos + 4] & 0xFFL) << 32 | (bytes[pos + 5] & 0xFFL) << 40 | (bytes[pos + 6] & 0xFFL) << 48;
        return (long) bytes[pos + 7] << 56 | v;
    }

}
