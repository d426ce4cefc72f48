/*
 * Encrypts and decrypts a payload held in ConnectionBuffers, with optional compression before
 * encryption and matching decompression after decryption. encrypt checks the key, compresses when
 * an algorithm is named, and supplies or checks the IV in outputBuffer. It then runs either an
 * authenticated cipher that yields ciphertext and tag together, or, in block mode, splits the key,
 * encrypts with one half and computes a separate tag with the other. The tag in block mode covers
 * the exported session data, the IV, the ciphertext and the bit length. Ciphertext goes to
 * readBuffer and the tag to writeBuffer, and decrypt reads them back from the same places, using
 * CipherSession and CompressionSession as one-shot helpers.
 */
package app.crypto;

import app.util.IoUtil;

public class EncryptionCodec extends BaseValue {
    /**
     * Writes value as eight bytes, most significant first, from b[off] to b[off + 7]. Example: 512
     * becomes 00 00 00 00 00 00 02 00.
     */
    public static void writeLongBigEndian(long value, byte[] b, int off) {
        for (int i = 7; i >= 0; i--) {
            b[off + i] = (byte) (value & 0xFF);
            value >>>= 8;
        }
    }

    public static byte[] secondHalf(byte[] d) {
        // For an odd length the last byte is left out: length 5 gives bytes 2 and 3 here, and
        // firstHalf gives bytes 0 and 1.
        byte[] ret = new byte[d.length / 2];
        System.arraycopy(d, d.length / 2, ret, 0, ret.length);
        return ret;
    }

    // keyed tag over the authenticated data, IV, ciphertext and bit length
    public static byte[] computeTag(byte[] key, byte[] authData, byte[] iv, byte[] cipherText, byte[] bitLength, int macLength
    ) {
        // A fresh session is created per call, so no key or engine state carries over between
        // tags.
        final CipherSession session = new CipherSession(null, new Object());

        // macLength 16 selects streaming mode 13, 24 selects 14, and any other value selects 15.
        // The 32, 48 and 64 byte keys below therefore map to modes 13, 14 and 15.
        session.setMode(macLength == 16 ? 13 : (macLength == 24 ? 14 : 15));
        session.firstBlock = false;
        // The key waits in macKey until the first transform call applies it.
        session.macKey.append(key);

        // Chunks are fed in this fixed order with last false; only the final call on bitLength
        // returns the tag. The first call also moves the session from state 1 to state 2.
        session.transform(authData, false);
        session.transform(iv, false);
        session.transform(cipherText, false);
        return session.transform(bitLength, true);
    }

    public static byte[] firstHalf(byte[] d) {
        byte[] ret = new byte[d.length / 2];
        System.arraycopy(d, 0, ret, 0, ret.length);
        return ret;
    }

    public final void validateParams(byte[] params, ConnectionBuffers connBufs, boolean checkParams) {
        // With checkParams false, every buffer is checked before the key length. In stream mode
        // inputBuffer must be empty; otherwise it must hold data unless input is optional.
        // outputBuffer, readBuffer and writeBuffer must each hold data.
        if (!checkParams) {
            if (connBufs.sessionInfo.isStreamMode()) {
                if (connBufs.inputBuffer.size() > 0) {
                    throw new ProtocolException(101, CodecStrings.lookup(95, 102, 9));
                }
            } else if (!connBufs.sessionInfo.isInputOptional()) {
                if (connBufs.inputBuffer.size() <= 0) {
                    throw new ProtocolException(101, CodecStrings.lookup(197, 66, 46));
                }
            }

            // check third parameter
            if (connBufs.outputBuffer.size() <= 0) {
                throw new ProtocolException(101, CodecStrings.lookup(263, 55, 65));
            }

            // check fourth parameter
            if (connBufs.readBuffer.size() <= 0) {
                throw new ProtocolException(101, CodecStrings.lookup(318, 64, 126));
            }

            // check fifth parameter
            if (connBufs.writeBuffer.size() <= 0) {
                throw new ProtocolException(101, CodecStrings.lookup(382, 71, 37));
            }

        }

        // check key length
        if (params == null || connBufs.sessionInfo.getKeyLength() != params.length) {
            // This check runs whether or not checkParams is set; a null key fails here with the
            // same code 101 as a length mismatch.
            throw new ProtocolException(101, CodecStrings.lookup(453, 82, 106));
        }
    }

    public void encrypt(byte[] params, byte[] inputBuffer, ConnectionBuffers connBufs) {
        // checkParams true skips the buffer checks, since encrypt itself fills readBuffer and
        // writeBuffer and may fill outputBuffer.
        validateParams(params, connBufs, true);

        String algo = connBufs.sessionInfo.getAlgorithm();

        // perform source data compression
        if (!TextConversions.isNullOrEmpty(algo)) {
            // Only CodecConstants.ALGORITHM is accepted; any other non-empty name fails with code
            // 102.
            if (!algo.equals(CodecConstants.ALGORITHM)) {
                throw new ProtocolException(102, CodecStrings.lookup(609, 34, 52));
            } else {
                final CompressionSession session = new CompressionSession(null, new Object());

                session.format = CompressionSession.formatDeflate;
                session.pendingInput = inputBuffer;

                try {
                    // Recording captures what flushOutput hands out. finish true closes the stream
                    // so the compressed data is complete, and the finally turns recording off even
                    // when compression throws.
                    session.recording = true;
                    session.recorder.reset();
                    session.flushOutput(true);
                } finally {
                    session.recording = false;
                }

                // From here on the compressed bytes replace the plaintext in inputBuffer.
                inputBuffer = session.recorder.result();
            }
        }

        final ByteAccumulator bKey = new ByteAccumulator();
        // bKey holds the exported session data. Both branches use it as authenticated data, and
        // block mode also uses its size for the bit length.
        connBufs.sessionInfo.exportTo(bKey);

        // 12-byte IV in authenticated mode, else 16 bytes
        final int ivSize = (connBufs.sessionInfo.isAuthenticated() ? 12 : 16);
        // A caller-supplied IV is kept only if it is exactly ivSize bytes, otherwise encryption
        // fails with code 117. An empty buffer is filled with ivSize bytes instead.
        if (connBufs.outputBuffer.size() > 0) {
            // output buffer consists of IV, check buffer consistency
            if (ivSize != connBufs.outputBuffer.size()) {
                throw new ProtocolException(117, CodecStrings.lookup(0, 11, 112));
            }
        } else {
            // IV is not provided, so fill one in
            IoUtil.fill(connBufs.outputBuffer, ivSize);
        }

        if (connBufs.sessionInfo.isAuthenticated()) {
            final StreamCipher args = new StreamCipher(this, this);

            // This branch sets the key, the IV from outputBuffer, bKey as authenticated data and a
            // 128-bit tag size, so a single encryptAll call yields both the ciphertext and
            // tagBuffer.
            args.cipherType = 6;
            args.resetBlockState();
            args.keyBytes.append(params);
            args.setScratchBytes(connBufs.outputBuffer.toByteArray());
            args.setAuthData(bKey.toByteArray());
            args.tagBits = 128;
            args.setInput(inputBuffer);

            args.encryptAll();

            connBufs.readBuffer.append(args.getOutputBytes());
            connBufs.writeBuffer.append(args.tagBuffer.toByteArray());
        } else if (connBufs.sessionInfo.isBlockMode()) {
            // check key length
            final int keyLength = params.length;
            // Only 32, 48 or 64 byte keys are accepted, so each half is 16, 24 or 32 bytes.
            if (32 != keyLength && 48 != keyLength && 64 != keyLength) {
                throw new ProtocolException(106, CodecStrings.lookup(535, 17, 20));
            }

            final byte[] iv = connBufs.outputBuffer.toByteArray();

            // bit length of the authenticated data
            final byte[] bitLength = new byte[8];
            // Example: 20 bytes of exported data give 160 bits, stored as eight big-endian bytes
            // ending in A0.
            writeLongBigEndian(bKey.size() * 8, bitLength, 0);

            // split key to Ke and Km
            final byte[] Km = firstHalf(params);
            // Km, the first half, keys the tag and Ke, the second half, keys the cipher; decrypt
            // splits the key the same way.
            final byte[] Ke = secondHalf(params);

            final StreamCipher args = new StreamCipher(null, new Object());

            args.keyLength = 0;
            args.cipherType = 0;

            // The IV is set before the first resetBlockState and the key is appended before the
            // second, followed by the plaintext.
            args.setScratchBytes(iv);
            args.resetBlockState();

            args.keyBytes.append(Ke);
            args.resetBlockState();

            args.inputBuffer.append(inputBuffer);

            // run the block cipher algorithm
            args.encryptAll();
            final byte[] C = args.getOutputBytes();

            // compute the tag and append to recipient
            final byte[] tagBytes = computeTag(Km, bKey.toByteArray(), iv, C, bitLength, keyLength / 2);
            // The tag covers the ciphertext rather than the plaintext, and only its first
            // keyLength / 2 bytes are appended. Example: a 48 byte key gives a 24 byte tag.
            connBufs.writeBuffer.append(tagBytes, keyLength / 2);

            // insert encrypted data to recipient
            connBufs.readBuffer.append(C);
        } else {
            throw new ProtocolException(103, CodecStrings.lookup(11, 33, 66));
        }
    }

    public byte[] decrypt(byte[] params, ConnectionBuffers connBufs) {
        final ByteAccumulator bKey = new ByteAccumulator();
        // checkParams false requires the IV, ciphertext and tag buffers to hold data before
        // anything is decrypted.
        validateParams(params, connBufs, false);

        connBufs.sessionInfo.exportTo(bKey);

        byte[] outputBytes;

        // perform decryption
        if (connBufs.sessionInfo.isAuthenticated()) {
            // load the decryption properties
            try {
                // Any exception during setup or decryptAll becomes code 115 with the cause's
                // description appended.
                final StreamCipher args = new StreamCipher(this, this);

                args.cipherType = 6;
                args.resetBlockState();

                args.keyBytes.append(params);
                args.setScratchBytes(connBufs.outputBuffer.toByteArray());
                args.setAuthData(bKey.toByteArray());
                args.tagBuffer.append(connBufs.writeBuffer.toByteArray());
                args.setInput(connBufs.readBuffer.toByteArray());

                // decrypt here
                args.decryptAll();
                outputBytes = args.getOutputBytes();
            } catch (final Exception e) {
                throw new ProtocolException(115, CodecStrings.lookup(44, 18, 34) + ProtocolException.describe(e));
            }
        } else if (connBufs.sessionInfo.isBlockMode()) {
            final byte[] iv = connBufs.outputBuffer.toByteArray();

            // get the authentication field
            final byte[] tag = connBufs.writeBuffer.toByteArray();

            // get the encrypted data for decryption
            final byte[] C = connBufs.readBuffer.toByteArray();

            // check key length
            final int keyLength = params.length;
            if (32 != keyLength && 48 != keyLength && 64 != keyLength) {
                throw new ProtocolException(106, CodecStrings.lookup(552, 17, 81));
            }

            // split key to Ke and Km
            final byte[] Km = firstHalf(params);
            final byte[] Ke = secondHalf(params);

            // bit length of the authenticated data
            final byte[] bitLength = new byte[8];
            writeLongBigEndian(bKey.size() * 8, bitLength, 0);

            // run the block cipher algorithm
            final StreamCipher args = new StreamCipher(null, new Object());

            args.keyLength = 0;
            args.cipherType = 0;

            args.resetBlockState();
            args.scratchBuffer.append(iv);

            args.resetBlockState();
            args.keyBytes.append(Ke);

            args.resetBlockState();
            args.inputBuffer.append(C);

            // check result
            boolean errorCheck = true;
            // A decryption failure is recorded rather than thrown at once. The tag is still
            // recomputed and compared, and every failure ends in the same code 115 message.
            try {
                args.decryptAll();
            } catch (final ProtocolException ex) {
                errorCheck = false;
            }

            // compute tag and make comparisons
            if (tag.length != (keyLength / 2)) {
                errorCheck = false;
            }
            // The tag is recomputed over the received ciphertext C with Km, using the same inputs
            // and order as encrypt.
            final byte[] mutatedTag = computeTag(Km, bKey.toByteArray(), iv, C, bitLength, keyLength / 2);

            // The loop stops at the shorter of the two lengths so it never reads past tag, and it
            // compares every byte instead of stopping at the first difference.
            for (int i = 0; i < (keyLength / 2) && i < tag.length; i++) {
                if (mutatedTag[i] != tag[i]) {
                    errorCheck = false;
                }
            }

            if (!errorCheck) {
                throw new ProtocolException(115, CodecStrings.lookup(569, 40, 53));
            } else {
                // The plaintext is released only after both decryption and the tag check have
                // succeeded.
                outputBytes = args.getOutputBytes();
            }
        } else {
            throw new ProtocolException(103, CodecStrings.lookup(62, 33, 70));
        }

        String algo = connBufs.sessionInfo.getAlgorithm();

        // decompress if compression algorithm is used
        if (!TextConversions.isNullOrEmpty(algo)) {
            // Decompression mirrors encrypt: the same algorithm name is required, and the bytes
            // that processInput hands to recorder replace the decrypted output.
            if (!algo.equals(CodecConstants.ALGORITHM)) {
                throw new ProtocolException(102, CodecStrings.lookup(643, 34, 53));
            } else {
                try {
                    final CompressionSession session = new CompressionSession(null, new Object());
                    session.format = CompressionSession.formatDeflate;
                    session.pendingInput = outputBytes;

                    try {
                        session.recording = true;
                        session.recorder.reset();
                        session.processInput();
                    } finally {
                        session.recording = false;
                    }

                    outputBytes = session.recorder.result();
                } catch (final ProtocolException e) {
                    // Decompression failures are rethrown with code 102 and the original message
                    // appended.
                    throw new ProtocolException(102, CodecStrings.lookup(677, 30, 21) + e.getMessage());
                }
            }
        }

        return outputBytes;
    }
}
