/*
 * Encrypts or decrypts one whole input into one output with a block cipher engine picked by the
 * algorithm number. Input comes from a caller stream, a file path or an in-memory byte array, and
 * output goes to a caller stream, a file or outputBuffer. Settings are read and written by name
 * through processCommand or set through public fields. They must be in place before a run starts,
 * because initEngine reads them when the first chunk arrives. encryptAll and decryptAll go through
 * processStream, which calls prepareStreams, feeds every chunk read to transformChunk, makes a
 * final flush call and then calls closeIo. blockState ties the calls of a run together, and any
 * reset to 0 makes the next transformChunk set up the engine again.
 */
package app.crypto;

import app.text.TextBuilder;
import util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Gets strictMode and the fallback processCommand from ClientContext, and overrides onError to
 * forward errors to the listener.
 */
public class StreamCipher extends ClientContext {

    /**
     * Count of input bytes reported so far in the current run. prepareStreams sets it to 0 and
     * reportProgress adds to it.
     */
    public long processed;
    /**
     * Run state read by transformChunk and processStream: 0 means no run is under way, 1 means a
     * decryption is still collecting IV bytes, 2 means encrypting and 3 means decrypting.
     */
    public int blockState;
    /**
     * Built by initEngine at the start of each run. transformChunk feeds it through update and
     * doFinal, and on the legacy path casts it to AeadTransform to set or read the tag.
     */
    public CipherTransform transform;
    /**
     * Expected input size used for the progress percentage. It is -1 when the size could not be
     * found, and that turns the percentage off.
     */
    public long inputLength;
    /**
     * Read size of processStream, 0x40000 = 262144 bytes per read.
     */
    private static final int IO_BUFFER_SIZE = 0x40000;

    /**
     * Replaced by createEngine and selectEngine, and by initEngine on the legacy and hardware
     * paths. Several methods cast it to a specific type chosen by algorithm or subType.
     */
    public BlockCipher engine;
    /**
     * Candidate IV. It is read from the start of the input when decrypting with useIv, derived
     * from the key text, or set by setScratchBytes. initEngine copies it into chainBuffer.
     */
    public ByteAccumulator scratchBuffer = new ByteAccumulator();
    /**
     * IV handed to the engine, filled from scratchBuffer in initEngine or with random bytes on
     * encryption. transformChunk writes it ahead of the ciphertext when useIv is set.
     */
    public ByteAccumulator chainBuffer = new ByteAccumulator();
    /**
     * Raw key given to the engine. When keyBuffer has text, it is overwritten by the derived key.
     */
    public ByteAccumulator keyBytes = new ByteAccumulator();
    /**
     * Input bytes used only when neither inputStream nor inputPath is set.
     */
    public ByteAccumulator inputBuffer = new ByteAccumulator();
    /**
     * Filled by closeIo from an owned in-memory output stream. It is what getOutputBytes returns.
     */
    public ByteAccumulator outputBuffer = new ByteAccumulator();
    public ByteAccumulator inputPath = new ByteAccumulator();
    public ByteAccumulator outputPath = new ByteAccumulator();
    /**
     * Key text. When it is non-empty, initEngine derives the key and the IV from it and the
     * password, and strict mode restricts which passwords are allowed.
     */
    public ByteAccumulator keyBuffer = new ByteAccumulator();
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Tells closeIo whether to close outputStream. prepareStreams sets it on every run.
     */
    public boolean ownsOutput = false;
    /**
     * Output of a single transformChunk call. It is reset at the start of each call and its data
     * is returned.
     */
    public ByteBuffer cipherOut = new ByteBuffer();
    /**
     * Bytes held back between transformChunk calls because they are not yet passed to the
     * transform. The last chunk and any trailing tag stay here until the flush call.
     */
    public ByteBuffer cipherIn = new ByteBuffer();
    /**
     * Tells closeIo whether to close inputStream.
     */
    public boolean ownsInput = false;
    /**
     * Sub-type for algorithm 7. selectEngine stores it, and setLevel and initEngine pick casts by
     * it.
     */
    public int subType = 0;
    /**
     * Additional data handed to the engine on the legacy path. When encodedAuthData is set,
     * initEngine replaces it with the decoded form.
     */
    public ByteAccumulator authData = new ByteAccumulator();
    /**
     * Holds the tag produced by the last legacy encryption, or the tag expected by the next legacy
     * decryption.
     */
    public ByteAccumulator tagBuffer = new ByteAccumulator();
    public ByteAccumulator encodedAuthData = new ByteAccumulator();
    public ByteAccumulator encodedTag = new ByteAccumulator();
    /**
     * Key of the last isGcmMode encryption. initEngine compares it with the new key to refuse a
     * repeat of the same key and IV.
     */
    public ByteAccumulator checkBuffer = new ByteAccumulator();
    /**
     * Set only when the constructor's location is a ProgressListener. Otherwise progress and error
     * reports go nowhere.
     */
    public ProgressListener listener = null;
    /**
     * Text used by checkPassword, by the strict-mode check, and, in normalised form, as the key
     * derivation password.
     */
    public ByteAccumulator password = new ByteAccumulator();
    /**
     * When its first two characters pass IoUtil.isValidChar, it is decoded and used as the salt
     * for key derivation.
     */
    public ByteAccumulator passwordAlias = new ByteAccumulator();

    /**
     * algorithm selects the engine in createEngine (0 to 12). iterations is also the IV length for
     * algorithm 11. rounds goes to algorithm 12. bufferSize is the chunk size for cipherType 9 and
     * the rekey interval in stream mode.
     */
    public int algorithm, iterations, rounds, bufferSize;
    /**
     * When encrypting, useIv writes the IV before the ciphertext, and when decrypting it reads the
     * IV from the start of the input. hexEncoded makes processStream encode output and decode
     * input per chunk. authenticated means a tag is appended to or expected in the data.
     */
    public boolean useIv, hexEncoded, authenticated, useHardware, legacyMode, closeCallerInput, closeCallerOutput;
    /**
     * keyLength and blockLength are in bits, and 0 defers to the engine. tagBits is the tag length
     * in bits. feedbackBits is pushed to the engine by setLevel.
     */
    public int keyLength, blockLength, tagBits, keyLengthHint, feedbackBits;
    /**
     * initialCounter goes to the stream-mode transform. counter goes to algorithm 11 engines,
     * either as the sequence or, with legacyMode, as the counter.
     */
    public long initialCounter, counter;
    /**
     * formatVersion is what getRounds returns, and it sets the IV length and version for algorithm
     * 12. mode is the padding mode for applyPadding. maxIterations set to -1 lets initEngine
     * choose the derivation count.
     */
    public int formatVersion, mode, cipherType, maxIterations;


    /**
     * Sets defaults and builds an engine for algorithm 0, so that size queries through
     * processCommand work at once. createEngine reads algorithm only when it is called, so
     * changing the field later does not replace the engine by itself.
     */
    public StreamCipher(Object location, Object parent) {
        super(parent);
        if (location instanceof ProgressListener) {
            listener = (ProgressListener) location;
        }
        algorithm = 0;
        useIv = false;
        authenticated = false;
        useHardware = false;
        legacyMode = false;
        closeCallerInput = true;
        closeCallerOutput = true;
        keyLength = 0;
        blockLength = 0;
        iterations = 12;
        rounds = 20;
        bufferSize = 512;
        initialCounter = 0;
        // Default password text, replaced through setPassword or the password setting.
        setPassword(IntTriples.formatTen(0, 3, 8));
        createEngine();
        resetBlockState();
        inputBuffer.clear();
        outputBuffer.clear();
        inputPath.clear();
        outputPath.clear();
        cipherOut.reset();
        cipherIn.reset();
        keyBytes.clear();
        scratchBuffer.clear();
        chainBuffer.clear();
        checkBuffer.clear();
        keyBuffer.clear();
        passwordAlias.clear();
        authData.clear();
        tagBuffer.clear();
        encodedAuthData.clear();
        encodedTag.clear();
        // Both owns flags are still false here, so this call closes nothing.
        closeIo();
        inputLength = 0;
        processed = 0;
        tagBits = 128;
        overwrite = false;
        hexEncoded = false;
        mode = 0;
        cipherType = 0;
        counter = 0;
        keyLengthHint = 0;
        feedbackBits = 64;
        subType = 0;
        // The value -1 lets initEngine choose 10 or 10000 derivation iterations from the password.
        maxIterations = -1;
        formatVersion = 1;
        mode = 0;
    }

    /**
     * Reads or writes a named setting; a bare entry returns the current value,
     * otherwise the value is stored and an empty string is returned.
     */
    @Override
    public String processCommand(ConfigEntry cmd) {
        // Names are tried in order and the first match wins. Some branches also have a condition,
        // and when it fails the name falls through to later checks and finally to ClientContext.
        // Writes return an empty reply.
        String reply = "";
        StringBuilder buf;
        if (cmd.matchesName(IntTriples.formatTen(97, 31, 36))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(closeCallerInput);
                reply = buf.toString();
            } else {
                closeCallerInput = cmd.getBoolValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(128, 32, 111))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(closeCallerOutput);
                reply = buf.toString();
            } else {
                closeCallerOutput = cmd.getBoolValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(160, 9, 92)) && !isAuthenticated()) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                // The bare read gives getKeySize, which is the engine's block size while keyLength
                // is 0, not the stored field.
                buf.append(getKeySize());
                reply = buf.toString();
            } else {
                keyLength = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(169, 7, 125))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                // While blockLength is 0, the read reports the engine's key size through
                // getKeyLength.
                buf.append(resolveBlockLength());
                reply = buf.toString();
            } else {
                blockLength = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(176, 9, 119)) && algorithm != 6) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(useIv);
                reply = buf.toString();
            } else {
                useIv = cmd.getBoolValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(185, 14, 111))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(authenticated);
                reply = buf.toString();
            } else {
                authenticated = cmd.getBoolValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(199, 9, 121))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(feedbackBits);
                reply = buf.toString();
            } else {
                // Goes through setLevel, so the engine also receives the value when subType is 1
                // or 2.
                setLevel(cmd.getIntValue());
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(208, 13, 72))) {

            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(keyLengthHint);
                reply = buf.toString();
            } else {
                keyLengthHint = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(221, 20, 98))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(password.getText());
                reply = buf.toString();
            } else {
                setPassword(cmd.value);
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(241, 19, 76))) {
            if (cmd.bare) {
                reply = super.processCommand(cmd);
            } else {
                // a change of the strict setting requires a new engine
                if (ClientContext.strictMode != cmd.getBoolValue()) {
                    // The parent stores the new value before createEngine replaces the engine with
                    // a fresh one for the current algorithm.
                    super.processCommand(cmd);
                    createEngine();
                }
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(260, 10, 124))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(cipherType);
                reply = buf.toString();
            } else {
                cipherType = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(270, 15, 57))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(passwordAlias.getText());
                reply = buf.toString();
            } else {
                passwordAlias.setText(cmd.value);
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(285, 24, 35))
                || cmd.matchesName(IntTriples.formatTen(309, 21, 39))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(maxIterations);
                reply = buf.toString();
            } else {
                maxIterations = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(330, 18, 99))) {
            if (cmd.bare) {
                // When no encoded text was set, the bare read encodes authData instead, without
                // keeping it as set text, so a later setAuthData stays in force.
                if (encodedAuthData.length() <= 0 && authData.length() > 0) {
                    ByteAccumulator encoded = new ByteAccumulator();
                    IoUtil.encodeTo(authData.toBytes(), authData.length(), encoded);
                    return encoded.getText();
                }
                return encodedAuthData.getText();
            } else {
                encodedAuthData.setText(cmd.value);
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(348, 7, 28))) {
            if (cmd.bare) {
                // Encoded afresh on every read, so a tag from a later run or setting is returned.
                encodedTag.clear();
                if (tagBuffer.length() > 0)
                    IoUtil.encodeTo(tagBuffer.toBytes(), tagBuffer.length(), encodedTag);
                return encodedTag.getText();
            } else {
                tagBuffer.clear();
                // The decoded bytes replace any stored tag. initEngine uses them as the expected
                // tag on the next legacy decryption.
                IoUtil.decodeTo(cmd.value, tagBuffer);
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(355, 13, 84))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(tagBits);
                reply = buf.toString();
            } else {
                tagBits = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(368, 14, 102))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(counter);
                reply = buf.toString();
            } else {
                counter = cmd.getLongValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(382, 8, 20))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(iterations);
                reply = buf.toString();
            } else {
                iterations = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(390, 10, 110))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(legacyMode);
                reply = buf.toString();
            } else {
                legacyMode = cmd.getBoolValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(400, 16, 82))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                // getRounds returns formatVersion, so the read and the write here use the same
                // field.
                buf.append(getRounds());
                reply = buf.toString();
            } else {
                formatVersion = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(416, 11, 88))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(rounds);
                reply = buf.toString();
            } else {
                rounds = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(427, 14, 124))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(useHardware);
                reply = buf.toString();
            } else {
                useHardware = cmd.getBoolValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(441, 17, 23))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(bufferSize);
                reply = buf.toString();
            } else {
                bufferSize = cmd.getIntValue();
            }
            return reply;
        } else if (cmd.matchesName(IntTriples.formatTen(458, 15, 121))) {
            if (cmd.bare) {
                buf = TextBuilder.newBuilder("");
                buf.append(initialCounter);
                reply = buf.toString();
            } else {
                initialCounter = cmd.getLongValue();
            }
            return reply;
        } else {
            // Any name not matched above, or whose extra condition failed, is handled by
            // ClientContext.
            return super.processCommand(cmd);
        }
    }


    /**
     * When false, prepareStreams refuses to open an output path that already exists.
     */
    public boolean overwrite;

    public final void prepareStreams() {
        // Both counters start at 0, so progress always counts from the start of the run.
        processed = 0;
        inputLength = 0;

        // While overwrite is false, an existing file at the output path is an error (111)
        // rather than being overwritten.
        if (outputStream == null && outputPath.length() > 0 && !overwrite &&
                IoUtil.fileExists(outputPath.getText())) {
            throw new ProtocolException(111, IntTriples.formatTen(640, 49, 34));
        }

        boolean usingStrings = false;

        // Streams created here are always owned and closed by closeIo. Caller streams are closed
        // only when closeCallerInput or closeCallerOutput is set, and both default to true.
        ownsInput = ownsOutput = false;

        // Input precedence is a caller stream first, then the file at inputPath, then the bytes in
        // inputBuffer.
        if (inputStream == null) {
            ownsInput = true;

            if (inputPath.length() > 0) {
                try {
                    inputStream = new FileInputStream(inputPath.getText());
                    // Set only for file input, so the file length is used rather than available().
                    usingStrings = true;
                } catch (FileNotFoundException e) {
                    throw new ProtocolException(305, TextBuilder.formatError(e, new StringBuilder().append(IntTriples.formatTen(689, 31, 28))));
                }
            } else
                inputStream = new ByteArrayInputStream(inputBuffer.toBytes());
        } else
            ownsInput = closeCallerInput;

        try {
            // For the in-memory case available() is the whole array, for example 1000 bytes. For a
            // caller stream it is only what can be read without blocking, so the percentage may
            // cap at 100 early.
            inputLength = usingStrings ? IoUtil.fileLength(inputPath.getText())
                    : inputStream.available();
        } catch (Exception e) {
            // Any failure turns percentages off in reportProgress, but the run still goes on.
            inputLength = -1;
        }

        // Output precedence mirrors the input, with the in-memory case collected by closeIo.
        if (outputStream == null) {
            ownsOutput = true;

            if (outputPath.length() > 0) {
                try {
                    outputStream = new FileOutputStream(outputPath.getText());
                } catch (FileNotFoundException e) {
                    // The input opened above is closed, so a failed open leaves no stream behind.
                    closeIo();
                    throw new ProtocolException(306, TextBuilder.formatError(e, new StringBuilder().append(IntTriples.formatTen(720, 31, 86))));
                }
            } else
                outputStream = new ByteArrayOutputStream();
        } else
            ownsOutput = closeCallerOutput;
    }

    /**
     * Types 0, 1 and 2 each choose a named engine. Any other value is stored in subType but leaves
     * engine unchanged. createEngine calls this only after checking the range.
     */
    public void selectEngine(int type) {
        subType = type;
        try {
            if (type == 0)
                engine = CryptoFactory.byName(IntTriples.formatTen(85, 5, 20));
            else if (type == 1)
                engine = CryptoFactory.byName(IntTriples.formatTen(90, 4, 95));
            else if (type == 2)
                engine = CryptoFactory.byName(IntTriples.formatTen(94, 3, 5));
        } catch (CryptoException ex) {
            throw new ProtocolException(101, ex.getMessage());
        }
    }

    public void setPassword(String pwd) {
        password.setText(pwd);
    }

    /**
     * Returns 0 for isGcmMode, 1 for algorithm 11 with legacyMode, and 2 otherwise. Callers treat
     * anything but 2 as the legacy path using CipherSpecBase and AeadTransform.
     */
    public final int computeMode() {
        return isGcmMode() ? 0 : algorithm == 11 && legacyMode ?
                1 : 2;
    }

    /**
     * Closes and nulls only the streams this object owns, so the next prepareStreams opens fresh
     * ones. Caller streams that are not owned stay assigned and are reused by the next run.
     */
    public final void closeIo() {
        try {
            if (ownsInput && inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (ownsOutput && outputStream != null) {
                // In-memory output is copied to outputBuffer before the stream is dropped. This is
                // what getOutputBytes returns.
                if (outputStream instanceof ByteArrayOutputStream)
                    outputBuffer.setBytes(((ByteArrayOutputStream) outputStream).toByteArray());
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            throw new ProtocolException(304, IntTriples.formatTen(751, 19, 0));
        }
    }

    /**
     * Passes the value to the engine's feedback bits. applyMode calls it with 8 or the key size.
     */
    public void setBlockSize(int blockSize) {
        engine.setFeedbackBits(blockSize);
    }

    /**
     * Reads the engine's key size through CryptoFactory.keySizeOf and reports a failure as 108.
     */
    public int getKeyLength() {
        try {
            if (false) {
                throw (CryptoException) null;
            }
            return CryptoFactory.keySizeOf(engine);
        } catch (CryptoException ex) {
            throw new ProtocolException(108, IntTriples.formatTen(3, 41, 118));
        }
    }


    /**
     * In bits. initEngine divides it by 8 for the key, so 256 gives a 32-byte key.
     */
    public int resolveBlockLength() {
        return blockLength == 0 ? getKeyLength() : blockLength;
    }

    /**
     * IV length in bytes. It is 12 for cipherType 6 with algorithm 0, and iterations (default 12)
     * for algorithm 11. For algorithm 12 it is 8 at formatVersion 0 and 24 at formatVersion 1.
     * Otherwise it is keyBits/8, e.g. 128 gives 16.
     */
    public int resolveIvLength(int keyBits) {
        // Every caller in this class passes getKeySize or the bit count that applyKeyBits is about
        // to set.
        return isGcmMode()
                ? 12 : algorithm == 11 ?
                iterations : algorithm == 12
                ? formatVersion == 0 ? 8
                : formatVersion == 1 ? 24
                : keyBits / 8
                : keyBits / 8;
    }

    /**
     * Resets blockState so the next transformChunk sets up the engine again. The bytes are used
     * only when no inputStream or inputPath is set.
     */
    public void setInput(byte[] data) {
        resetBlockState();
        inputBuffer.setBytes(data);
    }


    /**
     * Zero or negative counts, such as the -1 from end of stream, are ignored. With inputLength
     * 1000 and processed 250, pct is 25. More bytes than expected caps it at 100, and an unknown
     * length gives -1.
     */
    public void reportProgress(long bytes) {
        if (bytes > 0) {
            processed += bytes;
            int pct = inputLength > 0
                    ? (int) (100 * processed / inputLength) : -1;
            if (pct > 100) pct = 100;
            if (listener != null)
                listener.onProgress(processed, pct);
        }
    }


    /**
     * Used on the legacy path unless encodedAuthData is set, in which case initEngine overwrites
     * it.
     */
    public void setAuthData(byte[] data) {
        authData.setBytes(data);
    }

    /**
     * Errors are dropped when no listener was given.
     */
    @Override
    public void onError(int code, String msg) {
        if (listener != null)
            listener.onError(code, msg);
    }

    /**
     * Feeds a chunk through the cipher. The last block (and a trailing tag) is
     * held back until the final call with {@code flush} set.
     */
    public final byte[] transformChunk(boolean encrypt, byte[] chunk, int length, boolean flush) {
        byte[] buffer;
        int chunkSize;
        // Tag length in bytes, taken from tagBits. The default of 128 gives 16.
        int tagLength = tagBits / 8;
        boolean isAuth = isGcmMode();
        // legacy is true when computeMode gives 0 or 1.
        boolean authAlgorithm = isAuthenticated(), legacy = computeMode()
                != 2;
        cipherOut.reset();

        // A state left over from the other direction restarts the run, so switching between
        // encrypting and decrypting sets up the engine again.
        if ((blockState == 2 || blockState == 3) && blockState
                != (encrypt ? 2 : 3))
            blockState = 0;

        // State 1 only ever means a decryption is collecting its IV, so an encrypt call starts
        // over.
        if (encrypt && blockState == 1)
            blockState = 0;

        // Chunk size in bytes: the block size divided by 8, or bufferSize (default 512) when
        // cipherType is 9.
        chunkSize = getKeySize() / 8;
        buffer = chunk;

        if (cipherType == 9)
            chunkSize = bufferSize;

        // The IV length is in bytes. It is needed only when the IV is read from the input.
        int ivLength = resolveIvLength(getKeySize());
        // On the first call of a run the IV is collected if needed, the engine is set up, and the
        // state becomes 2 or 3.
        if (blockState == 0 || blockState == 1) {
            if (useIv && !encrypt) {
                // In state 0 collecting starts fresh, and in state 1 it continues from the
                // previous call.
                if (blockState == 0) {
                    scratchBuffer.clear();
                    blockState = 1;
                }

                // the IV is read from the start of the input
                int j = 0;
                // With a 16-byte IV and a first chunk of 10 bytes, all 10 bytes are taken and an
                // empty array is returned in state 1. A next chunk of 20 bytes gives 6 more, and
                // its other 14 bytes go on.
                while (scratchBuffer.length() < ivLength && j < length)
                    scratchBuffer.appendByte(chunk[j++]);
                if (scratchBuffer.length() < ivLength)
                    return EMPTY_BYTES;
                length -= j;
                buffer = new byte[length];
                System.arraycopy(chunk, j, buffer, 0, length);
            }
            // initEngine copies scratchBuffer into chainBuffer, so the IV read from the input
            // becomes the engine's IV.
            initEngine(encrypt);
            // Clears leftovers from an earlier run that did not reach its flush.
            cipherIn.reset();

            // chainBuffer holds the IV after initEngine, including a random one. Writing it first
            // lets a decryption with useIv read it back.
            if (useIv && encrypt)
                cipherOut.put(chainBuffer.toBytes(),
                        chainBuffer.length());
            blockState = encrypt ? 2 : 3;
        }

        cipherIn.write(buffer, length);
        // Keeps at least one chunk, plus the tag when doing a legacy authenticated decryption, for
        // doFinal. With a chunk of 16 and 50 bytes buffered, 32 bytes go through. With a 16-byte
        // tag, 16 go through. Algorithms 6, 11 and 12, and cipherType 8 with mode 2, pass
        // everything buffered.
        int outLen = isAuth && !encrypt && authenticated
                ? ((cipherIn.available() - tagLength) / chunkSize - 1)
                * chunkSize : legacy && !encrypt && authenticated
                ? ((cipherIn.available() - tagBits / 8) / chunkSize - 1) * chunkSize : authAlgorithm ||
                cipherType == 8 && mode == 2 ? cipherIn.available()
                : (cipherIn.available() / chunkSize - 1) * chunkSize;

        // Fewer than two chunks buffered gives 0 or less, for example 20 bytes with a chunk of 16
        // gives 0, so nothing is sent.
        if (outLen > 0) {
            try {
                byte[] out = new byte[outLen];
                int written = transform.update(cipherIn.getData(), 0, outLen, out,
                        0);
                cipherOut.write(out, written);
            } catch (Exception ex) {
                throw new ProtocolException(105,
                        ProtocolException.describe(ex));
            }
            // Drops exactly the bytes the transform consumed.
            cipherIn.skip(outLen);
        }

        if (flush) {
            int remaining = cipherIn.available();

            // The last tagLength buffered bytes are the tag. With 20 bytes left and a 16-byte tag,
            // 4 bytes go to doFinal and the last 16 go to setTag. Fewer bytes than the tag gives
            // error 128.
            if (legacy && !encrypt && authenticated) {
                if (remaining < tagLength)
                    throw new ProtocolException(128, IntTriples.formatTen(1002, 17, 19));
                remaining -= tagLength;
                ((AeadTransform) transform).setTag(cipherIn.tailFrom(remaining));
            }

            try {
                byte[] last = transform.doFinal(cipherIn.getData(), 0, remaining);
                cipherOut.write(last, last.length);
            } catch (Exception ex) {
                int errCode = ProtocolException.getCode(ex);
                // Library code 2001 becomes 128 with a fixed message. Other codes pass through
                // with the exception's description.
                if (errCode == 2001)
                    throw new ProtocolException(128, IntTriples.formatTen(1019, 20, 63));
                throw new ProtocolException(errCode,
                        ProtocolException.describe(ex));
            }
            // The next call starts a new run. cipherIn is cleared there by the next engine setup.
            resetBlockState();

            // The tag is always kept in tagBuffer, readable through the tag setting. It is
            // appended to the output only when authenticated is set.
            if (legacy && encrypt) {
                tagBuffer.clear();
                byte[] tag = ((AeadTransform) transform).getTag();
                if (authenticated)
                    cipherOut.writeAll(tag); /* append tag */
                tagBuffer.assign(tag, tag.length);
            }
        }

        // The returned array holds the output of this call only, including the IV on the first
        // call and the tag on the flush call.
        return cipherOut.getData();
    }

    /**
     * Runs a whole encryption from the configured input to the configured output.
     */
    public void encryptAll() {
        processStream(true);
    }


    /**
     * Sets the engine's key bits. initEngine calls it with blockLength, or with 256 for the
     * hardware provider engine. A refusal becomes 108.
     */
    public void setBlockParam(int param) {
        try {
            if (false) {
                throw (CryptoException) null;
            }
            engine.setKeyBits(param);
        } catch (CryptoException ex) {
            throw new ProtocolException(108, IntTriples.formatTen(44, 41, 28));
        }
    }

    /**
     * Builds the engine for algorithms 0 to 12. Algorithm 7 picks its engine by subType through
     * selectEngine. Any other number, or a library failure, gives 101.
     */
    public void createEngine() {
        try {
            switch (algorithm) {
                case 0:
                    engine = CryptoFactory.byName(IntTriples.formatTen(473, 3, 60));
                    break;
                case 1:
                    engine = CryptoFactory.byName(IntTriples.formatTen(501, 8, 96));
                    break;
                case 2:
                    engine = CryptoFactory.byName(IntTriples.formatTen(516, 5, 40));
                    break;
                case 3:
                    engine = CryptoFactory.byName(IntTriples.formatTen(476, 3, 30));
                    break;
                case 4:
                    engine = CryptoFactory.byName(IntTriples.formatTen(479, 4, 46));
                    break;
                case 5:
                    engine = CryptoFactory.byName(IntTriples.formatTen(483, 3, 56));
                    break;
                case 6:
                    engine = CryptoFactory.byName(IntTriples.formatTen(486, 3, 51));
                    break;
                case 7:
                    int param = this.subType;
                    // Algorithm 7 needs sub-type 0, 1 or 2 in subType, or creation fails (101).
                    if (param != 0 && param != 1 && param != 2) {
                        String msg = IntTriples.formatTen(521, 21, 121);
                        throw new ProtocolException(101,
                                msg);
                    }
                    selectEngine(param);
                    break;
                case 8:
                    engine = CryptoFactory.byName(IntTriples.formatTen(497, 4, 106));
                    break;
                case 9:
                    engine = CryptoFactory.byName(IntTriples.formatTen(509, 7, 107));
                    break;
                case 10:
                    engine = CryptoFactory.byName(IntTriples.formatTen(542, 8, 119));
                    break;
                case 11:
                    engine = CryptoFactory.byName(IntTriples.formatTen(489, 8, 77));
                    break;
                case 12:
                    engine = CryptoFactory.byName(IntTriples.formatTen(550, 7, 61));
                    break;
                default:
                    String errMsg = IntTriples.formatTen(557, 21, 0);
                    throw new ProtocolException(101, errMsg);
            }
        } catch (CryptoException ex) {
            throw new ProtocolException(101, ex.getMessage());
        }
    }

    /**
     * Runs a whole decryption from the configured input to the configured output.
     */
    public void decryptAll() {
        processStream(false);
    }


    /**
     * Sets the engine's block bits, with 107 on refusal, then sizes both IV buffers to the IV
     * length for those bits and applies the same bits as feedback.
     */
    public final void applyKeyBits(int keyBits) {
        try {
            engine.setBlockBits(keyBits);
        } catch (CryptoException ex) {
            throw new ProtocolException(107, IntTriples.formatTen(1194, 43, 119));
        }
        int ivLength = resolveIvLength(keyBits);
        scratchBuffer.resize(ivLength);
        chainBuffer.resize(ivLength);
        engine.setFeedbackBits(keyBits);
    }

    /**
     * Maps modes 0 to 4 onto padding codes 2, 3, 1, 4 and 5, and any other mode onto -1. It also
     * resets blockState.
     */
    public final void applyPadding(int mode) {
        // blockState is reset because the padding has changed.
        resetBlockState();
        int padding;
        if (mode == 0)
            padding = 2;
        else if (mode == 1)
            padding = 3;
        else if (mode == 2)
            padding = 1;
        else if (mode == 3)
            padding = 4;
        else
            padding = mode == 4 ? 5 : -1;

        // -1 for an unknown mode is passed on as it is, and nothing here rejects it.
        CryptoFactory.setHashMode(engine, padding);
    }

    /**
     * True only when blockLength is set and differs from the engine's key size. initEngine then
     * calls setBlockParam.
     */
    public final boolean needsBlockLengthChange() {
        return blockLength > 0 && blockLength != getKeyLength();
    }

    /**
     * True only when keyLength is set and differs from the engine's block size. initEngine then
     * calls applyKeyBits(getKeySize()), which passes keyLength.
     */
    public final boolean needsBlockSizeChange() {
        return keyLength > 0 && keyLength != getEngineKeyLength();
    }

    /**
     * When true, initEngine casts the transform to XtsBlockCipher and gives it bufferSize and
     * initialCounter.
     */
    public final boolean isStreamMode() {
        return cipherType == 9 && algorithm == 0;
    }

    /**
     * cipherType 5 or 7 gives 8 feedback bits, and 2 or 3 gives the key size. Other types leave
     * the feedback unchanged. These types match cipher modes 3 and 4 in applyCipherMode.
     */
    public final void applyMode() {
        int length;
        if (cipherType == 5 || cipherType == 7)
            length = 8;
        else if (cipherType == 2 || cipherType == 3)
            length = getKeySize();
        else
            return;

        setBlockSize(length);
    }

    /**
     * Called by transformChunk at the start of each run. In order it runs the strict checks,
     * applies settings specific to the algorithm, may swap the engine, applies mode, padding and
     * sizes, sets up the key and IV, handles additional data and tag, and finally builds the
     * transform.
     */
    public final void initEngine(boolean encrypt) {
        // Strict mode allows only algorithms 0 and 8, refuses cipherTypes 2 and 4, and with key
        // text accepts only a fixed set of passwords. Each refusal is 501.
        if (strictMode) {
            if (algorithm != 0 && algorithm != 8)
                throw new ProtocolException(501,
                        IntTriples.formatTen(1237, 37, 90));

            if (cipherType == 4 || cipherType == 2)
                throw new ProtocolException(501,
                        IntTriples.formatTen(1274, 53, 6));

            if (keyBuffer.length() > 0 && !password.textEquals(IntTriples.formatTen(1327, 9, 3))
                    && !password.textEquals(IntTriples.formatTen(1336, 11, 118))
                    && !password.textEquals(IntTriples.formatTen(1347, 11, 99))
                    && !password.textEquals(IntTriples.formatTen(1358, 11, 85))
                    && !password.textEquals(IntTriples.formatTen(1369, 4, 15))) {
                ByteAccumulator warning = new ByteAccumulator();
                warning.format(IntTriples.formatTen(1373, 116, 125),
                        password.getText());
                warning.append(IntTriples.formatTen(1489, 6, 2));
                warning.append(IntTriples.formatTen(1495, 53, 47));
                throw new ProtocolException(501, warning.getText());
            }
        }

        // For algorithm 7, sub-type 0 with a key size over 2048 bits and padding mode 0, 3 or 4 is
        // refused with 119. The feedback bits are then pushed to the current engine.
        if (algorithm == 7) {
            if (subType == 0 && getKeySize() > 2048
                    && (mode == 0 || mode == 3 || mode == 4))
                throw new ProtocolException(119,
                        IntTriples.formatTen(578, 20, 104));
            setLevel(feedbackBits);
            if (subType == 1)
                ((BaseBlock) engine).keyLengthHint = keyLengthHint;
        } else if (algorithm == 12) {
            ((RoundCipher) engine).version = getRounds();
            try {
                ((RoundCipher) engine).setRounds(rounds);
            } catch (CryptoException ex) {
                throw new ProtocolException(130,
                        IntTriples.formatTen(598, 42, 80));
            }
        }
        boolean isAuth = isGcmMode();
        boolean legacy = computeMode() != 2;
        if (legacy) {
            try {
                if (isAuth) {
                    // The hardware provider engine is used only outside strict mode, and it gets
                    // 256 key bits.
                    if (!strictMode && useHardware) {
                        engine = CryptoFactory.byProvider(IntTriples.formatTen(770, 7, 22), 3);
                        setBlockParam(256);
                    } else {
                        engine = CryptoFactory.byName(IntTriples.formatTen(777, 7, 37));
                    }
                } else {
                    engine = CryptoFactory.byName(IntTriples.formatTen(784, 17, 78));
                }
            } catch (CryptoException ex) {
                // the previous engine stays in place
            }
        } else if (algorithm == 0 && !strictMode && useHardware) {
            try {
                engine = CryptoFactory.byProvider(IntTriples.formatTen(801, 3, 91), 3);
            } catch (CryptoException ex) {
                throw new ProtocolException(101, ex.getMessage());
            }
        }
        // Both calls reset blockState. transformChunk sets 2 or 3 only after this method returns,
        // so the run state survives.
        applyCipherMode(cipherType);

        applyPadding(mode);

        if (needsBlockLengthChange())
            setBlockParam(blockLength);

        if (needsBlockSizeChange())
            applyKeyBits(getKeySize());

        // Key length in bytes and IV length in bytes. With 256 key bits and 128 block bits that is
        // 32 and 16.
        int blockLen = resolveBlockLength() / 8,
                ivLen = resolveIvLength(getKeySize());

        try {
            // derive key and IV from the key text
            if (keyBuffer.length() > 0) {
                byte[] key = new byte[blockLen], iv = new byte[ivLen];
                // A password that fails checkPassword stops here with 101, before any derivation.
                checkPassword();
                // Removes dashes and underscores and upper-cases the password with a fixed locale,
                // so "ab-c_d" becomes "ABCD" whatever the system default.
                ByteAccumulator password5 = new ByteAccumulator();
                password5.setText(password.getText());
                password5.replace("-", "");
                password5.replace("_", "");
                password5.setText(password5.getText()
                        .toUpperCase(new Locale("")));
                // Any value other than -1 is used as it is. -1 gives 10 iterations, or 10000 when
                // the normalised password contains a fixed text.
                int iters = maxIterations;
                if (iters == -1) {
                    iters = 10;
                    if (password5.indexOf(IntTriples.formatTen(804, 4, 15)) >= 0)
                        iters = 10000;
                }
                ByteAccumulator salt = new ByteAccumulator();
                // Salt is set only from an alias of at least two characters whose first two pass
                // isValidChar. Otherwise the KeyDerivation salt is left untouched.
                if (passwordAlias.length() >= 2 &&
                        IoUtil.isValidChar(passwordAlias.charAt(0)) &&
                        IoUtil.isValidChar(passwordAlias.charAt(1)))
                    salt.setBytes(CodecUtil.decodeWithMode(8, passwordAlias.toBytes()));
                KeyDerivation kdf = new KeyDerivation();
                if (salt.length() > 0) kdf.salt = salt.toBytes();
                kdf.password = password5.getText();
                kdf.secret = keyBuffer.getText();
                // The derived IV and key overwrite anything set earlier through setScratchBytes or
                // keyBytes.
                kdf.derive(iters, key, iv, false);
                scratchBuffer.assign(iv, ivLen);
                keyBytes.assign(key, blockLen);
            }

            // chainBuffer still holds the previous run's IV at this point. An isGcmMode encryption
            // that repeats both that IV and the key remembered in checkBuffer is refused with 129.
            if (isAuth && encrypt && chainBuffer.sameBytes(scratchBuffer.toBytes(),
                    scratchBuffer.length()) && checkBuffer.sameBytes(keyBytes.toBytes(),
                    keyBytes.length()))
                throw new ProtocolException(129, IntTriples.formatTen(808, 39, 5));

            if (keyBytes.length() <= 0)
                throw new ProtocolException(102, IntTriples.formatTen(847, 17, 68));

            CryptoFactory.setKey(engine, keyBytes.toBytes());
            // From here on chainBuffer is the IV in use.
            chainBuffer.copyFrom(scratchBuffer);

            // An IV is required except for algorithm 6 and cipherTypes 1 and 9. Encryption creates
            // ivLen random bytes, and decryption fails with 103.
            if (algorithm != 6 && cipherType != 1
                    && cipherType != 9 && chainBuffer.length() <= 0)
                if (encrypt)
                    IoUtil.fillRandom(chainBuffer, ivLen);
                else
                    throw new ProtocolException(103,
                            IntTriples.formatTen(864, 21, 68));

            // Legacy engines take the IV through acceptIv and refuse it with 123. Other engines
            // take it through setIv.
            if (chainBuffer.length() > 0)
                if (legacy) {
                    if (!((CipherSpecBase) engine)
                            .acceptIv(chainBuffer.toBytes()))
                        throw new ProtocolException(123,
                                IntTriples.formatTen(885, 52, 127));
                } else
                    engine.setIv(chainBuffer.toBytes());

            applyMode();

            // Encoded additional data, when set, replaces authData on every run, and text that is
            // not a valid encoding gives 127.
            if (legacy) {
                if (encodedAuthData.length() > 0) {
                    if (!IoUtil.isValidEncoding(encodedAuthData.getText()))
                        throw new ProtocolException(127,
                                IntTriples.formatTen(937, 39, 46));
                    authData.clear();
                    IoUtil.decodeTo(encodedAuthData.getText(), authData);
                }
                ((CipherSpecBase) engine).setAad(authData.toBytes());

                // Encryption remembers the key for the 129 check. Decryption needs either a stored
                // tag or authenticated, so that the tag is at the end of the input. Otherwise,
                // with tagBits above 0, it fails with 126.
                if (encrypt) {
                    if (isAuth)
                        checkBuffer.setText(keyBytes.getText());
                } else if (tagBuffer.length() > 0)
                    try {
                        if (false) {
                            throw (CryptoException) null;
                        }
                        ((CipherSpecBase) engine).expectedTag = tagBuffer.toBytes();
                    } catch (CryptoException ex) {
                        throw new ProtocolException(125,
                                ProtocolException.describe(ex));
                    }
                else if (!authenticated && tagBits > 0)
                    throw new ProtocolException(126,
                            IntTriples.formatTen(976, 26, 40));

                // tagBits is the tag length in bits. A negative value leaves the engine default.
                if (tagBits >= 0) {
                    try {
                        if (false) {
                            throw (CryptoException) null;
                        }
                        ((CipherSpecBase) engine).setTagLength(tagBits);
                    } catch (CryptoException ex) {
                        throw new ProtocolException(125,
                                ProtocolException.describe(ex));
                    }
                }
            }

            // Algorithm 11 without legacyMode gets counter as its sequence before the transform is
            // built.
            if (!legacy) {
                if (algorithm == 11)
                    ((CipherSuiteConfig) engine).sequence = counter;
                transform = encrypt ? engine.newEncryptor() : engine.newDecryptor();
                if (isStreamMode()) {
                    XtsBlockCipher streamTransform = (XtsBlockCipher) transform;
                    streamTransform.rekeyInterval = bufferSize;
                    streamTransform.counter = initialCounter;
                }
            } else {
                // With legacyMode, counter is copied to the engine before the transform is built.
                if (legacyMode)
                    ((CounterAeadSpec) engine).counter = counter;
                transform = encrypt ? ((CipherSpecBase) engine).newEncryptor()
                        : ((CipherSpecBase) engine).newDecryptor();
            }

        } catch (CryptoException ce) {
            // Any library failure during setup is wrapped as a ProtocolException.
            throw new ProtocolException(ce);
        }
    }

    /**
     * True only for cipherType 6 with algorithm 0. transformChunk, initEngine and resolveIvLength
     * branch on it.
     */
    public final boolean isGcmMode() {
        return cipherType == 6 && algorithm == 0;
    }

    /**
     * In bits. keyLength overrides the engine's block size when it is non-zero.
     */
    public int getKeySize() {
        return keyLength == 0 ? getEngineKeyLength() : keyLength;
    }

    /**
     * For these algorithms transformChunk passes every buffered byte at once, and processCommand
     * hides the key size setting.
     */
    public final boolean isAuthenticated() {
        return algorithm == 6
                || algorithm == 11
                || algorithm == 12;
    }

    /**
     * Reads the engine's block size through CryptoFactory.blockSizeOf.
     */
    public final int getEngineKeyLength() {
        return CryptoFactory.blockSizeOf(engine);
    }

    /**
     * Sets the IV directly. Key derivation from keyBuffer, or an IV read from the input,
     * overwrites it.
     */
    public void setScratchBytes(byte[] sbytes) {
        resetBlockState();
        scratchBuffer.setBytes(sbytes);
    }

    /**
     * Resets blockState and maps cipherType onto the engine's cipher mode. Unknown types give 101.
     */
    public final void applyCipherMode(int cipherType) {
        resetBlockState();
        int cipherMode;
        switch (cipherType) {
            case 0:
                cipherMode = 1;
                break;
            case 1:
                cipherMode = 2;
                break;
            case 2:
            case 5:
                cipherMode = 3;
                break;
            case 3:
            case 7:
                cipherMode = 4;
                break;
            case 4:
                cipherMode = 5;
                break;
            // cipherType 6 sets no mode here. With algorithm 0 the legacy path in initEngine has
            // already chosen the engine.
            case 6:
                return;
            case 8:
                cipherMode = 6;
                break;
            case 9:
                cipherMode = 7;
                break;
            default:
                throw new ProtocolException(101,
                        IntTriples.formatTen(1092, 19, 26));
        }

        CryptoFactory.setCipherMode(engine, cipherMode);
    }

    /**
     * closeIo runs in the finally block, so owned streams are closed and in-memory output is
     * captured on both success and error.
     */
    public final void processStream(boolean encrypt) {
        byte[] chunk = new byte[IO_BUFFER_SIZE];
        ByteAccumulator work = new ByteAccumulator();
        prepareStreams();
        try {
            int length;
            do {
                length = inputStream.read(chunk);
                if (length > 0) {
                    // With hexEncoded set, encrypted output is encoded chunk by chunk, and encoded
                    // input is decoded chunk by chunk before decryption.
                    if (hexEncoded) {
                        work.clear();

                        byte[] encoded;
                        if (encrypt) {
                            encoded = transformChunk(encrypt, chunk, length, false);
                            IoUtil.encodeTo(encoded, encoded.length,
                                    work);
                            outputStream.write(work.toBytes(), 0, work.length());
                        } else {
                            // The input is decoded before decryption and the output is written as
                            // it comes out.
                            work.load(CodecUtil.transformBytes(8, chunk, 0, length));
                            encoded = transformChunk(encrypt, work.toBytes(), work.length(), false);
                            outputStream.write(encoded);
                        }
                    } else {
                        byte[] encoded = transformChunk(encrypt, chunk, length, false);
                        outputStream.write(encoded);
                    }
                }
                // The -1 returned at end of stream is ignored by reportProgress.
                reportProgress(length);

            } while (length > 0);

            // A decryption that never reached state 3 is refused with 112, except for algorithm 6.
            // This covers empty input and input shorter than the IV, such as 10 bytes against a
            // 16-byte IV.
            if (length <= 0 && !encrypt && blockState
                    != 3 && algorithm != 6)
                throw new ProtocolException(112, IntTriples.formatTen(1039, 22, 115));


            // The flush call with no new bytes finishes the run. For an empty encryption it is
            // also the first call, so it sets up the engine and writes the IV when useIv is set.
            byte[] last = transformChunk(encrypt, EMPTY_BYTES, 0, true);

            // When encrypting with hexEncoded, the last block is encoded like the others. When
            // decrypting it is written as it is.
            if (hexEncoded && encrypt) {
                work.clear();
                IoUtil.encodeTo(last, last.length, work);
            } else {
                work.setBytes(last);
            }
            outputStream.write(work.toBytes(), 0, work.length());
        } catch (IOException ioex) {
            // Read and write failures become 104, with the cause appended to a fixed text.
            throw new ProtocolException(104,
                    IntTriples.formatTen(1061, 31, 5) + ProtocolException.describe(ioex));
        } finally {
            closeIo();
        }
    }

    /**
     * Filled only when the output was the owned in-memory stream. It is updated by closeIo at the
     * end of each such run.
     */
    public byte[] getOutputBytes() {
        return outputBuffer.toBytes();
    }

    /**
     * Returns formatVersion, which is the value initEngine gives RoundCipher as its version for
     * algorithm 12.
     */
    public int getRounds() {
        return formatVersion;
    }

    /**
     * Works on a lower-cased copy made with a fixed locale. The password passes when it ends with
     * one of three fixed texts, or when it starts with one fixed text and contains at least one of
     * seven others. Otherwise it fails with 101.
     */
    public final void checkPassword() {
        ByteAccumulator password3 = new ByteAccumulator();
        password3.setText(password.getText());
        password3.setText(password3.getText()
                .toLowerCase(new Locale("")));

        boolean errs = (password3.indexOf(IntTriples.formatTen(1111, 4, 120)) != 0
                || password3.indexOf(IntTriples.formatTen(1115, 9, 5)) < 0
                && password3.indexOf(IntTriples.formatTen(1124, 4, 56)) < 0
                && password3.indexOf(IntTriples.formatTen(1128, 3, 107)) < 0
                && password3.indexOf(IntTriples.formatTen(1131, 6, 42)) < 0
                && password3.indexOf(IntTriples.formatTen(1137, 6, 123)) < 0
                && password3.indexOf(IntTriples.formatTen(1143, 6, 25)) < 0
                && password3.indexOf(IntTriples.formatTen(1149, 6, 47)) < 0)
                && !password3.endsWith(IntTriples.formatTen(1155, 4, 76))
                && !password3.endsWith(IntTriples.formatTen(1159, 3, 23))
                && !password3.endsWith(IntTriples.formatTen(1162, 3, 23));

        if (errs)
            throw new ProtocolException(101, IntTriples.formatTen(1165, 29, 90));
    }

    /**
     * The field is always stored. The engine is updated only when subType is 1 or 2, with a cast
     * chosen by subType alone.
     */
    public void setLevel(int level) {
        feedbackBits = level;
        if (subType == 2)
            ((FeedbackBlockSpec) engine).feedbackSize = feedbackBits;
        else if (subType == 1) ((BaseBlock) engine).feedbackSize = feedbackBits;
    }

    /**
     * The next transformChunk starts a new run and calls initEngine again.
     */
    public final void resetBlockState() {
        blockState = 0;
    }
}
