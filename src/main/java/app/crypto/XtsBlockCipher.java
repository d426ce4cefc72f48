/*
 * AES-XTS with ciphertext stealing. The key material is split into a data key and a tweak key.
 * Each 16-byte block is XORed with the tweak, run through AES, XORed again, and then the tweak is
 * multiplied by x. The tweak is the block counter encrypted with the tweak key; it is made on the
 * first call and kept across update calls. Within one call it is refreshed from the next counter
 * value every rekeyInterval bytes. update takes only whole blocks, while doFinal also handles a
 * trailing partial block.
 */
package app.crypto;

import support.CryptoSupport;

public class XtsBlockCipher implements CipherTransform {
    public byte[] buffer;
    public long counter;
    public int[] encKeySchedule = new int[64];
    public boolean forEncryption;
    public byte[] nonce = null;
    /**
     * Bytes between tweak refreshes: 512 / 16 = 32 blocks, so the block at index 32, 64 and so on
     * within one call starts from a new counter value.
     */
    public int rekeyInterval = 512;
    public int rounds = 10;
    public int[] tweakKeySchedule = null;

    public XtsBlockCipher(byte[] keyMaterial, boolean forEncryption) {
        this.forEncryption = forEncryption;
        // the first half of the key material is the data key, the second half the tweak key
        int halfLength = keyMaterial.length / 2;
        this.tweakKeySchedule = new int[64];
        int[] scheduleScratch = new int[64];
        this.buffer = new byte[16];
        if (forEncryption) {
            this.rounds = AesCore.expandKey(keyMaterial, 0, halfLength, this.encKeySchedule, scheduleScratch);
        } else {
            // For decryption the two output arrays are swapped, so encKeySchedule gets the
            // schedule expandKey writes into its second array; cipherBlock then hands it to
            // decryptBlock.
            this.rounds = AesCore.expandKey(keyMaterial, 0, halfLength, scheduleScratch, this.encKeySchedule);
        }
        AesCore.expandKey(keyMaterial, halfLength, halfLength, this.tweakKeySchedule, scheduleScratch);
    }

    /**
     * Replaces the tweak with the counter written into the nonce and encrypted with the tweak key,
     * which discards any doubling done before.
     */
    public final void advanceNonce() {
        CodecUtil.writeLongLE(this.counter, this.nonce, 0, 16);
        AesCore.encryptBlock(this.nonce, this.tweakKeySchedule, this.rounds);
    }

    public final void cipherBlock() {
        if (this.forEncryption) {
            AesCore.encryptBlock(this.buffer, this.encKeySchedule, this.rounds);
        } else {
            AesCore.decryptBlock(this.buffer, this.encKeySchedule, this.rounds);
        }
    }

    // multiplies the tweak by x in GF(2^128)
    public final void doubleTweak() {
        byte carry = 0;
        byte carryIn = 0;
        // Bytes run from least to most significant, and each byte takes the previous byte's top
        // bit. The top bit of byte 15 folds back as 0x87 into byte 0, so 0x80 in byte 15 with all
        // else zero becomes 0x87 in byte 0.
        for (int i = 0; i < 16; i++) {
            carry = (byte) ((this.nonce[i] >> 7) & 1);
            this.nonce[i] = (byte) (((this.nonce[i] << 1) + carryIn) & 255);
            carryIn = carry;
        }
        if (carry != 0) {
            this.nonce[0] ^= 0x87;
        }
    }

    public final void processBlocks(byte[] data, int offset, int length, byte[] output, int outputOffset, boolean isFinal) {
        try {
            if (length == 0) {
                return;
            }
            // With fewer than 16 bytes there is no full block to steal from; zero bytes return at
            // once above.
            if (length < 16) {
                throw new CryptoException(CryptoSupport.message("", 0, 14, 117));
            }
            int blocks = length / 16;
            int rem = length % 16;
            if (!isFinal && rem > 0) {
                throw new CryptoException(CryptoSupport.message("", 14, 14, 59));
            }
            // the last full block is handled together with the partial one
            if (rem != 0) {
                // For 40 bytes: blocks is 2 and rem is 8, so the loop takes bytes 0..15 and the
                // stealing step takes bytes 16..39.
                blocks--;
            }
            if (this.nonce == null) {
                this.nonce = new byte[16];
                advanceNonce();
            }
            int cnt = 0;
            for (; cnt < blocks && length > 0; length -= 16, cnt++) {
                System.arraycopy(data, offset, this.buffer, 0, 16);
                offset += 16;
                // cnt counts the blocks of this call only, so the refresh schedule restarts with
                // every call.
                if (cnt % (this.rekeyInterval / 16) == 0 && cnt != 0) {
                    this.counter++;
                    advanceNonce();
                }
                for (int j = 0; j < 16; j++) {
                    this.buffer[j] ^= this.nonce[j];
                }
                cipherBlock();
                for (int j = 0; j < 16; j++) {
                    this.buffer[j] ^= this.nonce[j];
                }
                doubleTweak();
                System.arraycopy(this.buffer, 0, output, outputOffset, 16);
                outputOffset += 16;
            }
            // If the loop stopped exactly on a refresh boundary, the tweak is refreshed here,
            // before the stolen tail.
            if (cnt % (this.rekeyInterval / 16) == 0 && cnt != 0) {
                this.counter++;
                advanceNonce();
            }
            // ciphertext stealing for the trailing partial block
            if (rem > 0) {
                byte[] saved = new byte[16];
                // Decryption needs the later tweak for the last full block and the earlier one for
                // the combined block, so the current tweak is saved and doubled first.
                if (!this.forEncryption) {
                    System.arraycopy(this.nonce, 0, saved, 0, 16);
                    doubleTweak();
                }
                System.arraycopy(data, offset, this.buffer, 0, 16);
                int tailOffset = offset + 16;
                for (int j = 0; j < 16; j++) {
                    this.buffer[j] ^= this.nonce[j];
                }
                cipherBlock();
                for (int j = 0; j < 16; j++) {
                    this.buffer[j] ^= this.nonce[j];
                }
                if (this.forEncryption) {
                    doubleTweak();
                }
                // The first rem bytes of this result become the short final piece. Its other bytes
                // stay in buffer behind the tail bytes copied in next, which fills out a full
                // block.
                byte[] newXp = new byte[rem];
                System.arraycopy(this.buffer, 0, newXp, 0, rem);
                System.arraycopy(data, tailOffset, this.buffer, 0, rem);
                if (!this.forEncryption) {
                    System.arraycopy(saved, 0, this.nonce, 0, 16);
                }
                for (int j = 0; j < 16; j++) {
                    this.buffer[j] ^= this.nonce[j];
                }
                cipherBlock();
                for (int j = 0; j < 16; j++) {
                    this.buffer[j] ^= this.nonce[j];
                }
                System.arraycopy(this.buffer, 0, output, outputOffset, 16);
                System.arraycopy(newXp, 0, output, outputOffset + 16, rem);
            }
        } catch (Throwable thrown) {
            // The generic cast lets a checked CryptoException leave this method unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isPartialBlockOk() {
        return true;
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) {
        byte[] result = new byte[length];
        processBlocks(input, offset, length, result, 0, true);
        return result;
    }

    @Override
    public int update(byte[] input, int offset, int length, byte[] output, int outOffset) {
        // Rounds down to whole blocks, so remainders are never passed; the return value counts
        // only the bytes processed.
        int processableBlocks = (length / 16) * 16;
        processBlocks(input, offset, processableBlocks, output, outOffset, false);
        return processableBlocks;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
