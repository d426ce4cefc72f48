/*
 * Encrypts input into a five-part, dot-separated message and decrypts such messages. How the
 * content key is protected depends on the kind recorded in the shared header: public-key
 * transport, a configured key (used directly, wrapped, or sealed with a stream cipher), a
 * password-derived key, or key agreement. run checks that the needed key material is present, then
 * calls openStreams, processEncrypt, writeHeader and closeStreams in that order. processScript
 * parses a message into the ConnectionBuffers header and four buffers, which processDecrypt then
 * uses to recover the plaintext. The state field holds the header and buffers shared by all these
 * steps, and ownership flags make closeStreams release only the streams the session opened.
 */
package app.crypto;

import app.io.IoUtil;
import app.text.TextBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Holds the settings and working buffers for one encrypt or decrypt run. The constructor resets
 * each of them, so a new instance always starts from fixed defaults.
 */
public class CryptoSession extends ClientContext {

    /**
     * Holds the header (sessionInfo) plus the four message parts. processEncrypt fills them,
     * writeHeader serializes them and processScript refills them from a parsed message.
     */
    public ConnectionBuffers state
        = new ConnectionBuffers();

    /**
     * Plaintext source that openStreams reads when neither an input stream nor inputFile is set.
     * setInput fills it.
     */
    public ByteAccumulator inputBuffer
        = new ByteAccumulator();

    /**
     * Receives the bytes of an in-memory output stream when closeStreams runs, so getOutput is
     * empty before then.
     */
    public ByteAccumulator outputBuffer
        = new ByteAccumulator();

    /**
     * Input file path. When it is empty, openStreams reads from inputBuffer instead.
     */
    public ByteAccumulator inputFile
        = new ByteAccumulator();

    /**
     * Output file path. When it is non-empty and overwrite is false, openStreams refuses a file
     * that already exists.
     */
    public ByteAccumulator outputFile
        = new ByteAccumulator();

    /**
     * Configured key bytes. They are passed through IoUtil.copyKey with ivLength before being used
     * as a direct, wrapping or stream-cipher key.
     */
    public ByteBuffer keyBuffer
        = new ByteBuffer();

    /**
     * Password text for the password branch. run rejects an empty value when the header selects
     * that branch.
     */
    public ByteAccumulator password
        = new ByteAccumulator();

    /**
     * Certificate entry for public-key transport and key agreement. Unless verifyOnly is set, run
     * rejects null for those kinds.
     */
    public StoreCertificate keyInfo
        = null;

    /**
     * Header members collected by processScript in parse order. processEncrypt copies them into
     * the header's extraList.
     */
    public Vector parameters
        = new Vector();

    /**
     * Allows openStreams to replace an existing output file.
     */
    public boolean overwrite;

    /**
     * Tells closeStreams whether to close input. openStreams recomputes it on every call.
     */
    public boolean ownsInput
        = false;

    public boolean ownsOutput
        = false;

    public InputStream input
        = null;

    public OutputStream output
        = null;

    public SessionListener listener
        = null;

    /**
     * Expected encryption id. setEncryption writes it together with the header value, and
     * processDecrypt compares the two when checkParams is set.
     */
    public int encryptionId;

    /**
     * Expected algorithm id, kept in step with the header by setAlgorithm and compared by
     * processDecrypt when checkParams is set.
     */
    public int algorithmId;

    /**
     * When the caller supplied the input stream, this decides whether closeStreams closes it.
     */
    public boolean reuseInput;

    public boolean reuseOutput;

    /**
     * Must be 0 for writeHeader to proceed. processScript sets it to 1 when the text parses as
     * strict JSON but is not a five-part message, and back to 0 on a five-part one.
     */
    public int checkState;

    /**
     * Passed to IoUtil.copyKey alongside keyBuffer whenever a configured key is prepared.
     */
    public int ivLength;

    /**
     * Used as the salt length in bytes when encrypting with a password.
     */
    public int blockSize;

    /**
     * Iteration count written into the header for password encryption. After a password decryption
     * it takes the count read from the header.
     */
    public int iterationCount;

    /**
     * When true, processDecrypt requires the parsed header's algorithm and encryption ids to equal
     * algorithmId and encryptionId.
     */
    public boolean checkParams;

    /**
     * Makes run require only keyBuffer, and makes processEncrypt encrypt straight with the
     * configured key, skipping key protection.
     */
    public boolean verifyOnly;

    public CryptoSession(Object listener, Object owner) {
        super(owner);
        // A listener argument that is not a SessionListener is ignored, leaving listener null so
        // every callback is skipped.
        if (listener instanceof SessionListener) {
            this.listener = (SessionListener) listener;
        }
        // Clears the header and every buffer, then sets the defaults: both reuse flags true, a
        // 16-byte salt, 1000 iterations, and parameter checks off.
        ConnectionBuffers buffers = state;
        buffers.sessionInfo.reset();
        buffers.inputBuffer.clear();
        buffers.outputBuffer.clear();
        buffers.readBuffer.clear();
        buffers.writeBuffer.clear();
        inputBuffer.clear();
        outputBuffer.clear();
        inputFile.clear();
        outputFile.clear();
        keyBuffer.clear();
        password.clear();
        parameters.clear();
        overwrite = false;
        ownsInput = false;
        ownsOutput = false;
        keyInfo = null;
        encryptionId = 0;
        algorithmId = 0;
        reuseInput = true;
        reuseOutput = true;
        checkState = 0;
        ivLength = 0;
        blockSize = 16;
        iterationCount = 1000;
        checkParams = false;
        verifyOnly = false;
    }

    /** Load the key parameters from the certificate entry; a private key is rejected unless allowed. */
    public static KeyParams parseKeyInfo(final StoreCertificate certificate, final boolean requirePrivate) {
        // Any ProtocolException from IoUtil.loadKey is replaced by one with code 110 and a fixed
        // message, without the original cause.
        KeyParams key;
        try {
            key = IoUtil.loadKey(certificate);
        } catch (final ProtocolException ex) {
            throw new ProtocolException(
                110,
                StringTable.lookup(1868, 31, 104)
            );
        }
        // With requirePrivate false, a private key raises code 110 and any other key is returned;
        // with true, every loaded key is returned. Both callers in this class pass true.
        if (!requirePrivate && key.isPrivate()) {
            throw new ProtocolException(
                110,
                StringTable.lookup(1899, 34, 92)
            );
        }
        return key;
    }

    /** Write a 32-bit value into a 4-byte output slot. */
    public static void writeInt(int value, byte[] buffer, int offset) {
        // Writes big-endian, most significant byte first. For value 256 the four bytes become 0,
        // 0, 1, 0. The buffer must have room up to offset + 3.
        buffer[offset] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset + 3] = (byte) (value & 0xFF);
    }

    /** Derive a key-wrap key from a password and salt and store it in the destination buffer. */
    public static void wrapKey(String destName, byte[] data, int size, ConnectionBuffers buffers, ByteAccumulator dest) {
        // The salt fed to the derivation is the header's algorithm name in Latin-1, then a zero
        // byte, then the given bytes. The same data bytes therefore give a different key under
        // another algorithm name.
        ByteAccumulator salt = new ByteAccumulator();
        salt.setBytes(CodecUtil.toBytesLatin(buffers.sessionInfo.getAlgorithmName()));
        salt.appendByte((byte) 0);
        salt.appendBytes(data, data.length);
        String algoName;
        int keyBits;
        // Header algorithm 14 selects a 128-bit key and 15 a 192-bit key; every other id selects
        // 256 bits. Each has its own derivation name, and keyBits / 8 asks for 16, 24 or 32 bytes.
        if (buffers.sessionInfo.algorithmId == 14) {
            algoName = StringTable.lookup(2512, 10, 56);
            keyBits = 128;
        } else if (buffers.sessionInfo.algorithmId == 15) {
            algoName = StringTable.lookup(2522, 10, 68);
            keyBits = 192;
        } else {
            algoName = StringTable.lookup(2532, 10, 55);
            keyBits = 256;
        }
        try {
            // As the two callers pass them, size is the iteration count and destName is the
            // password text.
            byte[] wrappedKey = Registry.deriveKey(
                size,
                algoName,
                destName,
                salt.toBytes(),
                keyBits / 8
            );
            dest.setContent(wrappedKey);
        } catch (final CryptoException ex) {
            // Derivation failures surface as code 114, keeping the cause.
            throw new ProtocolException(
                ex,
                114,
                StringTable.lookup(2542, 57, 125)
            );
        }
    }

    /** Derive a shared key from two DH keys using the configured KDF. */
    public static void deriveSharedKey(KeyParams first, KeyParams second, ConnectionBuffers buffers, ByteAccumulator output) {
        ByteAccumulator sharedSecret = new ByteAccumulator();
        int keyBytes = 0;
        // Algorithm 7 takes the key length from the header and uses the encryption name as the
        // identifier. Ids 8, 9 and 10 fix 16, 24 and 32 bytes and use the algorithm name. Any
        // other id keeps keyBytes at 0 and also uses the algorithm name.
        if (buffers.sessionInfo.algorithmId == 7) {
            keyBytes = buffers.sessionInfo.getKeyLength();
            sharedSecret.setText(buffers.sessionInfo.getEncryptionName());
        } else if (buffers.sessionInfo.algorithmId == 8) {
            keyBytes = 16;
            sharedSecret.setText(buffers.sessionInfo.getAlgorithmName());
        } else if (buffers.sessionInfo.algorithmId == 9) {
            keyBytes = 24;
            sharedSecret.setText(buffers.sessionInfo.getAlgorithmName());
        } else if (buffers.sessionInfo.algorithmId == 10) {
            keyBytes = 32;
            sharedSecret.setText(buffers.sessionInfo.getAlgorithmName());
        } else {
            sharedSecret.setText(buffers.sessionInfo.getAlgorithmName());
        }
        // The identifier is written as a 4-byte big-endian length followed by its bytes. A 5-byte
        // name becomes 0, 0, 0, 5 followed by those five bytes; an empty one is just four zero
        // bytes.
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        byte[] tmp = new byte[4];
        writeInt(sharedSecret.length(), tmp, 0);
        buffer.append(tmp);
        byte[] data = sharedSecret.toBytes();
        if (sharedSecret.length() > 0) {
            buffer.appendRange(data, 0, sharedSecret.length());
        }
        // partyUInfo and partyVInfo get the same length-prefixed layout, each in its own buffer.
        byte[] input = buffers.sessionInfo.partyUInfo.toBytes();
        byte[] key = buffers.sessionInfo.partyVInfo.toBytes();
        ByteArrayBuffer inputBuf = new ByteArrayBuffer();
        byte[] lenBuf = new byte[4];
        writeInt(input.length, lenBuf, 0);
        inputBuf.append(lenBuf);
        inputBuf.append(input);
        ByteArrayBuffer keyBuf = new ByteArrayBuffer();
        writeInt(key.length, lenBuf, 0);
        keyBuf.append(lenBuf);
        keyBuf.append(key);
        // The last input is the key size in bits with no length prefix; 16 key bytes gives 128,
        // written as 0, 0, 0, 128.
        byte[] uidBuf = new byte[4];
        writeInt(keyBytes * 8, uidBuf, 0);
        // The StreamCodec's parameter slots receive the prepared inputs, and mode 13 selects the
        // processMac call below.
        StreamCodec streamCodec = new StreamCodec(null, new Object());
        byte[] bufData = buffer.toBytes();
        streamCodec.paramF.setContent(bufData);
        byte[] inData = inputBuf.toBytes();
        streamCodec.paramG.setContent(inData);
        byte[] keyData = keyBuf.toBytes();
        streamCodec.paramH.setContent(keyData);
        streamCodec.paramI.setContent(uidBuf);
        streamCodec.paramJ.setContent(null);
        streamCodec.derivationMode = 13;
        streamCodec.privateKey = first;
        streamCodec.peerKey = second;
        CurveKey keyMaterial = new CurveKey();
        // flushInput runs before the peer key is checked; an empty peer key raises code 102.
        streamCodec.flushInput();
        if (streamCodec.peerKey.isEmpty()) {
            throw new ProtocolException(
                102,
                CurveNameLookup.lookup(549, 26, 107)
            );
        }
        // The peer's public material is copied into a CurveKey, which processMac receives together
        // with paramK's text and the prepared inputs.
        keyMaterial.copyFrom(streamCodec.peerKey.material, false);
        byte[] derivedKey;
        try {
            if (streamCodec.derivationMode == 13) {
                derivedKey = streamCodec.codec.processMac(
                    keyMaterial,
                    streamCodec.paramK.toText(),
                    streamCodec.paramF.toBytes(),
                    streamCodec.paramG.toBytes(),
                    streamCodec.paramH.toBytes(),
                    streamCodec.paramI.toBytes(),
                    streamCodec.paramJ.toBytes()
                );
            } else {
                byte[] label = (streamCodec.derivationMode == 12) ? streamCodec.paramD.toBytes() : streamCodec.paramM.toBytes();
                byte[] infoA = (streamCodec.derivationMode == 12) ? streamCodec.paramC.toBytes() : streamCodec.paramL.toBytes();
                byte[] infoB = streamCodec.paramE.toBytes();
                derivedKey = streamCodec.codec.processCipher(keyMaterial, streamCodec.derivationMode, label, infoA, infoB);
            }
        } catch (final CryptoException ex) {
            throw new ProtocolException(ex);
        }
        // In text mode the derived bytes are re-encoded through IoUtil.setBase64Text before output
        // receives keyBytes bytes of the result.
        streamCodec.dataBuffer.setContent(derivedKey);
        if (streamCodec.textInput) {
            IoUtil.setBase64Text(streamCodec.dataBuffer.toBytes(), streamCodec.dataBuffer.length(), streamCodec.dataBuffer);
        }
        output.putBytes(streamCodec.dataBuffer.toBytes(), keyBytes);
    }

    /** Configure a CodecTask for the given key-transport algorithm identifier. */
    public static void configureKeyTransport(CodecTask task, int algo) {
        // Id 0 turns OAEP off; 1 and 2 turn it on with hash id 0 or 2 and a matching MGF name. Any
        // other id raises code 104 before swapBuffers is reached.
        if (algo == 0) {
            task.oaep = false;
        } else if (algo == 1) {
            task.oaep = true;
            task.hashId = 0;
            task.setMgfName(StringTable.lookup(1830, 4, 52));
        } else if (algo == 2) {
            task.oaep = true;
            task.hashId = 2;
            task.setMgfName(StringTable.lookup(1834, 6, 79));
        } else {
            throw new ProtocolException(
                104,
                StringTable.lookup(1840, 28, 86)
            );
        }
        // Left false so processEncrypt writes the padded result as is, without the Base64
        // re-encoding step.
        task.swapBuffers = false;
    }

    /** Validate key length for the configured symmetric algorithm or throw. */
    public static void checkKeyLength(byte[] keyBytes, ConnectionBuffers buffers) {
        // Algorithms 3 and 11 need 16 bytes and 4 and 12 need 24; all others need 32. A 20-byte
        // key under algorithm 3 fails with code 106, and so does a null key.
        int requiredBits = 256;
        if (buffers.sessionInfo.algorithmId == 3 || buffers.sessionInfo.algorithmId == 11) {
            requiredBits = 128;
        } else if (buffers.sessionInfo.algorithmId == 4 || buffers.sessionInfo.algorithmId == 12) {
            requiredBits = 192;
        }
        if (keyBytes == null || keyBytes.length != (requiredBits / 8)) {
            throw new ProtocolException(
                106,
                StringTable.lookup(2292, 17, 40)
            );
        }
    }

    /**
     * Each recognised name acts as a getter when config is bare, returning the current value as
     * text, and as a setter otherwise, returning an empty string. Unrecognised names go to
     * ClientContext's handler.
     */
    @Override
    public String processCommand(ConfigEntry config) {
        if (config.matchesName(StringTable.lookup(739, 19, 36))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(checkState)
                    .toString();
            }
            checkState = config.getIntValue();
        } else if (config.matchesName(StringTable.lookup(758, 10, 75))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(iterationCount)
                    .toString();
            }
            iterationCount = config.getIntValue();
        } else if (config.matchesName(StringTable.lookup(768, 15, 105))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(blockSize)
                    .toString();
            }
            blockSize = config.getIntValue();
        } else if (config.matchesName(StringTable.lookup(783, 28, 65))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(reuseInput)
                    .toString();
            }
            reuseInput = config.getBoolValue();
        } else if (config.matchesName(StringTable.lookup(811, 29, 42))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(reuseOutput)
                    .toString();
            }
            reuseOutput = config.getBoolValue();
        } else if (config.matchesName(StringTable.lookup(840, 20, 123))) {
            // Reads back the header's compression as 0 when it is empty and 1 when it equals
            // OPTION_VALUE. Any other stored text raises code 102 instead of returning a value.
            if (config.bare) {
                StringBuilder sb = TextBuilder.newBuilder("");
                ByteAccumulator str = TextBuilder.toAccumulator(state.sessionInfo.getCompression());
                int val = 0;
                if (str.length() > 0) {
                    if (str.equalsText(CodecConstants.OPTION_VALUE)) {
                        val = 1;
                    } else {
                        throw new ProtocolException(
                            102,
                            StringTable.lookup(1796, 34, 12)
                        );
                    }
                }
                return sb.append(val).toString();
            }
            // Writes go through setOption, which accepts only 0 or 1.
            setOption(config.getIntValue());
        } else if (config.matchesName(StringTable.lookup(860, 10, 22))) {
            if (config.bare) {
                return state.sessionInfo.partyUInfo.toText();
            }

            // Party info values are parsed into the header buffers that deriveSharedKey later
            // length-prefixes into the key derivation.
            CryptoSettings.parseInto(config.value, state.sessionInfo.partyUInfo);
        } else if (config.matchesName(StringTable.lookup(870, 10, 87))) {
            if (config.bare) {
                return state.sessionInfo.partyVInfo.toText();
            }

            CryptoSettings.parseInto(config.value, state.sessionInfo.partyVInfo);
        } else if (config.matchesName(StringTable.lookup(880, 16, 120))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(checkParams)
                    .toString();
            }
            checkParams = config.getBoolValue();
            return "";
        } else if (config.matchesName(StringTable.lookup(896, 11, 43))) {
            if (config.bare) {
                return TextBuilder.newBuilder("")
                    .append(ivLength)
                    .toString();
            }
            ivLength = config.getIntValue();
            return "";
        } else if (config.matchesName(StringTable.lookup(907, 9, 42)) && config.bare) {
            return TextBuilder.newBuilder("")
                .append(state.sessionInfo.toString())
                .toString();
        } else {
            return super.processCommand(config);
        }
        return "";
    }

    /** Open the input and output streams, from files or in-memory buffers, unless already set. */
    public final void openStreams() {
        // The existing-file check runs before any stream is opened, so a refusal here leaves
        // nothing to close.
        if (output == null && outputFile.length() > 0) {
            if (!overwrite && IoUtil.fileExists(outputFile.toText())) {
                throw new ProtocolException(
                    107,
                    StringTable.lookup(916, 49, 61)
                );
            }
        }
        // Streams opened here are always owned. A caller-supplied stream is owned only if the
        // matching reuse flag is set.
        ownsInput = false;
        ownsOutput = false;
        if (input == null) {
            ownsInput = true;
            if (inputFile.length() > 0) {
                try {
                    input = new FileInputStream(inputFile.toText());
                } catch (final FileNotFoundException e) {
                    throw new ProtocolException(
                        305,
                        TextBuilder.formatError(e, new StringBuilder().append(StringTable.lookup(965, 31, 40)))
                    );
                }
            } else {
                // With no input file, inputBuffer's current bytes are read; an empty buffer gives
                // an empty stream.
                input = new ByteArrayInputStream(inputBuffer.toBytes());
            }
        } else {
            ownsInput = reuseInput;
        }
        if (output == null) {
            ownsOutput = true;
            if (outputFile.length() > 0) {
                try {
                    output = new FileOutputStream(outputFile.toText());
                } catch (final FileNotFoundException e) {
                    // The input may already be open at this point, so it is released before the
                    // failure is reported with code 306.
                    closeStreams();
                    throw new ProtocolException(
                        306,
                        TextBuilder.formatError(e, new StringBuilder().append(StringTable.lookup(996, 31, 12)))
                    );
                }
            } else {
                // In-memory output is collected here and copied into outputBuffer by closeStreams.
                output = new ByteArrayOutputStream();
            }
        } else {
            ownsOutput = reuseOutput;
        }
    }

    public void setLabel(String label) {
        state.sessionInfo.labelText.setText(label);
    }

    public void setCheckState(int value) {
        checkState = value;
    }

    /**
     * 0 clears the header's compression text and 1 sets it to OPTION_VALUE; any other value raises
     * code 102.
     */
    public void setOption(int value) {
        if (value == 0) {
            state.sessionInfo.compression.setText("");
        } else if (value == 1) {
            state.sessionInfo.compression.setText(CodecConstants.OPTION_VALUE);
        } else {
            throw new ProtocolException(
                102,
                StringTable.lookup(1762, 34, 19)
            );
        }
    }

    /** Serialize the header and the four buffers, dot-separated, to the output stream. */
    public final void writeHeader(ConnectionBuffers buffers) {
        ByteAccumulator encoded = new ByteAccumulator();
        // A nonzero checkState, left by processScript on JSON that was not a message, blocks
        // writing with code 116.
        if (checkState != 0) {
            throw new ProtocolException(
                116,
                StringTable.lookup(1408, 36, 4)
            );
        }
        // Writes the header, input, output, read and write parts with a dot after each of the
        // first four. Empty parts therefore leave adjacent dots, and there are always exactly the
        // five fields processScript requires.
        buffers.sessionInfo.writeHeaderTo(encoded);
        encoded.appendChar('.');
        if (buffers.inputBuffer.length() > 0) {
            IoUtil.appendRange(buffers.inputBuffer.toBytes(), 0, buffers.inputBuffer.length(), encoded);
        }
        encoded.appendChar('.');
        if (buffers.outputBuffer.length() > 0) {
            IoUtil.appendRange(buffers.outputBuffer.toBytes(), 0, buffers.outputBuffer.length(), encoded);
        }
        encoded.appendChar('.');
        IoUtil.appendRange(buffers.readBuffer.toBytes(), 0, buffers.readBuffer.length(), encoded);
        encoded.appendChar('.');
        if (buffers.writeBuffer.length() > 0) {
            IoUtil.appendRange(buffers.writeBuffer.toBytes(), 0, buffers.writeBuffer.length(), encoded);
        }
        try {
            // Write failures are reported as code 112 with the cause.
            output.write(encoded.toBytes(), 0, encoded.length());
        } catch (final IOException ex) {
            throw new ProtocolException(
                ex,
                112,
                StringTable.lookup(1444, 19, 19)
            );
        }
    }

    /** Parse a five-part serialized message into the session settings and buffers. */
    public final void processScript(String script, ConnectionBuffers buffers) {
        // An empty script fails with code 116.
        if (script.length() <= 0) {
            throw new ProtocolException(
                116,
                StringTable.lookup(1463, 17, 81)
            );
        }
        LineList fields = new LineList();
        IoUtil.tokenize(script, fields);
        // Text that is not exactly five fields is parsed as strict JSON only to choose the error.
        // A parse failure gives code 101; valid JSON sets checkState to 1 and gives code 116.
        if (fields.size() != 5) {
            JsonWriter json = new JsonWriter(this, this);
            json.source = script;
            json.setStrict(true);
            try {
                json.parse();
            } catch (final ProtocolException ex) {
                throw new ProtocolException(
                    101,
                    StringTable.lookup(1480, 34, 47)
                );
            }
            checkState = 1;
            throw new ProtocolException(
                116,
                StringTable.lookup(1514, 34, 45)
            );
        }
        CryptoSettings options;
        // A five-part message clears checkState, empties parameters and resets the header before
        // the first field is used.
        checkState = 0;
        String encodedHeader = fields.get(0);
        options = buffers.sessionInfo;
        ByteAccumulator configLine = new ByteAccumulator();
        parameters.clear();
        options.reset();
        // The header receives the still-encoded first field. Its decoded text is then parsed as
        // strict, compact JSON.
        options.setAlgorithm(encodedHeader);
        IoUtil.decodeInto(encodedHeader, configLine);
        ByteAccumulator builder = new ByteAccumulator();
        ByteAccumulator tempStr = new ByteAccumulator();
        JsonWriter json = new JsonWriter(null, new Object());
        json.source = configLine.toText();
        json.setStrict(true);
        json.setStyle(1);
        json.setCompact(true);
        json.parse();
        // Members are visited by probing paths. The first path comes from a fixed string; later
        // ones are a fixed prefix plus idx and ']' for idx 2, 3 and so on. The loop stops at the
        // first path the JSON lacks.
        builder.setText(StringTable.lookup(1602, 9, 59));
        int idx = 1;
        boolean present = json.contains(builder.toText());
        while (present) {
            ByteAccumulator memberName = new ByteAccumulator();
            memberName.setText(json.getName());
            String propValue = json.getValue();
            int level = json.getLevel();
            // Every member is recorded in parameters and reported to the listener before its own
            // handling, so a member that then fails validation has already been recorded.
            BaseSettings.addEntry(parameters, memberName.toText(), propValue, level);
            String propName = memberName.toText();
            if (listener != null) {
                listener.onEntry(propName, propValue, level);
            }
            // Algorithm text maps to ids 0 through 16 by matching CryptoSettings constants.
            // Unmatched text leaves -1 in the header and raises code 104 with the value appended.
            if (memberName.equalsText(StringTable.lookup(1611, 3, 71))) {
                ByteAccumulator value = TextBuilder.toAccumulator(propValue);
                int algId = -1;
                if (value.equalsText(CryptoSettings.ALGO_0)) {
                    algId = 0;
                } else if (value.equalsText(CryptoSettings.ALGO_1)) {
                    algId = 1;
                } else if (value.equalsText(CryptoSettings.ALGO_2)) {
                    algId = 2;
                } else if (value.equalsText(CryptoSettings.ALGO_3)) {
                    algId = 3;
                } else if (value.equalsText(CryptoSettings.ALGO_4)) {
                    algId = 4;
                } else if (value.equalsText(CryptoSettings.ALGO_5)) {
                    algId = 5;
                } else if (value.equalsText(CryptoSettings.ALGO_6)) {
                    algId = 6;
                } else if (value.equalsText(CryptoSettings.ALGO_7)) {
                    algId = 7;
                } else if (value.equalsText(CryptoSettings.ALGO_8)) {
                    algId = 8;
                } else if (value.equalsText(CryptoSettings.ALGO_9)) {
                    algId = 9;
                } else if (value.equalsText(CryptoSettings.ALGO_10)) {
                    algId = 10;
                } else if (value.equalsText(CryptoSettings.ALGO_11)) {
                    algId = 11;
                } else if (value.equalsText(CryptoSettings.ALGO_12)) {
                    algId = 12;
                } else if (value.equalsText(CryptoSettings.ALGO_13)) {
                    algId = 13;
                } else if (value.equalsText(CryptoSettings.ALGO_14)) {
                    algId = 14;
                } else if (value.equalsText(CryptoSettings.ALGO_15)) {
                    algId = 15;
                } else if (value.equalsText(CryptoSettings.ALGO_16)) {
                    algId = 16;
                }
                options.algorithmId = algId;
                if (algId == -1) {
                    ByteAccumulator msg = new ByteAccumulator();
                    msg.appendText(StringTable.lookup(1614, 41, 87));
                    msg.appendText(propValue);
                    throw new ProtocolException(
                        104,
                        msg.toText()
                    );
                }
            } else if (memberName.equalsText(StringTable.lookup(1655, 3, 86))) {
                ByteAccumulator value = TextBuilder.toAccumulator(propValue);
                int modeVal = -1;
                if (value.equalsText(CryptoSettings.MODE_0)) {
                    modeVal = 0;
                } else if (value.equalsText(CryptoSettings.MODE_1)) {
                    modeVal = 1;
                } else if (value.equalsText(CryptoSettings.MODE_2)) {
                    modeVal = 2;
                } else if (value.equalsText(CryptoSettings.MODE_3)) {
                    modeVal = 3;
                } else if (value.equalsText(CryptoSettings.MODE_4)) {
                    modeVal = 4;
                } else if (value.equalsText(CryptoSettings.MODE_5)) {
                    modeVal = 5;
                }
                // Mode text maps to 0 through 5. The check reads encryptionId back after
                // setEncryptionId, so -1 raises code 103 with the value appended.
                options.setEncryptionId(modeVal);
                if (options.encryptionId == -1) {
                    ByteAccumulator msg = new ByteAccumulator();
                    msg.appendText(StringTable.lookup(1658, 43, 60));
                    msg.appendText(propValue);
                    throw new ProtocolException(
                        103,
                        msg.toText()
                    );
                }
            } else if (memberName.equalsText(StringTable.lookup(1701, 3, 110))) {
                options.setCompression(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1704, 3, 117))) {
                options.setKeyName(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1707, 4, 92))) {
                options.setHashName(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1711, 3, 50))) {
                options.setMacName(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1714, 3, 29))) {
                options.setCurveName(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1717, 3, 81))) {
                options.setEncoding(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1720, 3, 100))) {
                options.setFormat(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1723, 3, 59))) {
                options.setDigestName(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1726, 3, 26))) {
                options.setLabel(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1729, 8, 93))) {
                options.setCipherParams(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1737, 3, 48))) {
                options.setPadScheme(propValue);
            } else if (memberName.equalsText(StringTable.lookup(1740, 3, 67))) {
                // Binary members are decoded into the shared tempStr, which is cleared first so
                // bytes from an earlier member do not carry over.
                tempStr.clear();
                IoUtil.decodeInto(propValue, tempStr);
                options.setSaltBytes(tempStr.toBytes());
            } else if (memberName.equalsText(StringTable.lookup(1743, 3, 56))) {
                // Integer.parseInt throws NumberFormatException for non-numeric text, not a
                // ProtocolException.
                options.setIterationCount(Integer.parseInt(propValue));
            } else if (memberName.toText().equals("iv")) {
                tempStr.clear();
                IoUtil.decodeInto(propValue, tempStr);
                options.setIv(tempStr.toBytes());
            } else if (memberName.equalsText(StringTable.lookup(1746, 3, 26))) {
                tempStr.clear();
                IoUtil.decodeInto(propValue, tempStr);
                options.setTag(tempStr.toBytes());
            } else if (memberName.equalsText(StringTable.lookup(1749, 3, 106))) {
                tempStr.clear();
                IoUtil.decodeInto(propValue, tempStr);
                byte[] kdfSettings = tempStr.toBytes();
                options.partyUInfo.setContent(kdfSettings);
            } else if (memberName.equalsText(StringTable.lookup(1752, 3, 104))) {
                tempStr.clear();
                IoUtil.decodeInto(propValue, tempStr);
                options.setPartyVInfo(tempStr.toBytes());
            } else if (memberName.equalsText(StringTable.lookup(1755, 3, 47))) {
                // Key parameters are read from the parser into the header's keyParams, which
                // processDecrypt uses as the ephemeral key.
                CryptoSettings.readKeyParams(json, options.keyParams);
            } else {
                // Any other member name is passed to applyOption with its nesting level.
                options.applyOption(memberName.toText(), propValue, level);
            }
            idx++;
            builder.setText(StringTable.lookup(1758, 4, 12));
            builder.appendInt(idx);
            builder.appendChar(']');
            present = json.contains(builder.toText());
        }
        // After all members are read, the listener receives the cipher and algorithm names.
        String name = options.getCipherName();
        String chainType = options.getAlgorithmName();
        if (listener != null) {
            listener.onComplete(name, chainType);
        }
        // Fields 1 to 4 are decoded into the input, output, read and write buffers, each cleared
        // first. This is the same order writeHeader writes them.
        buffers.inputBuffer.clear();
        IoUtil.decodeInto(fields.get(1), buffers.inputBuffer);
        buffers.outputBuffer.clear();
        IoUtil.decodeInto(fields.get(2), buffers.outputBuffer);
        buffers.readBuffer.clear();
        IoUtil.decodeInto(fields.get(3), buffers.readBuffer);
        buffers.writeBuffer.clear();
        IoUtil.decodeInto(fields.get(4), buffers.writeBuffer);
        // The header validity check runs last, after the buffers are replaced, and fails with code
        // 111.
        if (!buffers.sessionInfo.isValid()) {
            throw new ProtocolException(
                111,
                StringTable.lookup(1548, 54, 84)
            );
        }
    }

    /** Decrypt the input buffer using the configured KDF/mode and emit plaintext. */
    public final void processDecrypt(ConnectionBuffers buffers) {
        byte[] result;
        // With checkParams set, a message whose algorithm or encryption id differs from this
        // session's configured values fails with code 115 before any key is used.
        if (checkParams) {
            if (buffers.sessionInfo.algorithmId != algorithmId) {
                throw new ProtocolException(
                    115,
                    StringTable.lookup(1258, 46, 44)
                );
            }
            if (buffers.sessionInfo.encryptionId != encryptionId) {
                throw new ProtocolException(
                    115,
                    StringTable.lookup(1304, 53, 121)
                );
            }
        }
        // Branches on the header kind. Each branch produces the content key and passes it, with
        // the buffers, to EncryptionCodec.decrypt.
        if (buffers.sessionInfo.isCertificate()) {
            StoreCertificate certificate = keyInfo;
            ByteAccumulator key = new ByteAccumulator();
            int sigType = buffers.sessionInfo.algorithmId;
            // The input part holds the content key encrypted for the certificate;
            // configureKeyTransport picks the padding from the header algorithm id.
            CodecTask codec = new CodecTask(null, new Object());
            codec.privateKeyEntry = certificate;
            configureKeyTransport(codec, sigType);
            codec.setInputBytes(buffers.inputBuffer.toBytes());
            try {
                codec.decrypt();
                key.setContent(codec.outputData.toBytes());
            } catch (final ProtocolException ex) {
                // For algorithm 0 a decryption error is dropped, leaving key empty; other ids
                // rethrow it.
                if (sigType != 0) {
                    throw ex;
                }
            }
            // Without a signer the key is freshly generated.
            if (sigType == 0 && key.length() == 0) {
                IoUtil.randomBytes(key, buffers.sessionInfo.getKeyLength());
            }
            EncryptionCodec decrypt = new EncryptionCodec();
            result = decrypt.decrypt(key.toBytes(), buffers);
        } else if (buffers.sessionInfo.isHeaderOnly()) {
            // Header-only messages use the configured key directly as the content key.
            ByteBuffer configuredKey = new ByteBuffer();
            IoUtil.copyKey(keyBuffer, ivLength, configuredKey);
            byte[] configuredKeyBytes = configuredKey.toBytes();
            EncryptionCodec decrypt = new EncryptionCodec();
            result = decrypt.decrypt(configuredKeyBytes, buffers);
        } else if (buffers.sessionInfo.isHeaderKeyed() || buffers.sessionInfo.isStreamCipher()) {
            ByteBuffer configuredKey = new ByteBuffer();
            IoUtil.copyKey(keyBuffer, ivLength, configuredKey);
            byte[] configuredKeyBytes = configuredKey.toBytes();
            // The configured key must match the size the header algorithm requires before it is
            // used to recover the content key.
            checkKeyLength(configuredKeyBytes, buffers);
            ByteAccumulator key = new ByteAccumulator();
            if (buffers.sessionInfo.isStreamCipher()) {
                // The stream-cipher path needs the nonce and tag that processEncrypt stored in the
                // header; if either is missing it fails with code 105.
                byte[] nonce = buffers.sessionInfo.nonce.toBytes();
                if (nonce == null || nonce.length <= 0) {
                    throw new ProtocolException(
                        105,
                        StringTable.lookup(2136, 47, 116)
                    );
                }
                byte[] digestBytes = buffers.sessionInfo.tag.toBytes();
                if (digestBytes == null || digestBytes.length <= 0) {
                    throw new ProtocolException(
                        105,
                        StringTable.lookup(2183, 48, 15)
                    );
                }
                // Cipher type 6 with a 128-bit tag matches the setup processEncrypt uses to seal
                // the content key, so both sides must keep these values in step.
                StreamCipher decryption = new StreamCipher(null, new Object());
                decryption.cipherType = 6;
                decryption.resetBlockState();
                decryption.keyBytes.setContent(configuredKeyBytes);
                decryption.resetBlockState();
                decryption.scratchBuffer.setContent(nonce);
                decryption.tagBuffer.setContent(digestBytes);
                decryption.outputStream = null;
                decryption.tagBits = 128;
                decryption.setInput(buffers.inputBuffer.toBytes());
                try {
                    decryption.decryptAll();
                    key.setContent(decryption.getOutputBytes());
                } catch (final ProtocolException ex) {
                    // Decryption failures become code 115, with the original exception's
                    // description appended to the message.
                    ByteAccumulator msg = new ByteAccumulator();
                    msg.appendText(
                        StringTable.lookup(2231, 18, 80)
                    );
                    msg.appendText(ProtocolException.describe(ex));
                    throw new ProtocolException(
                        115,
                        msg.toText()
                    );
                }
            } else {
                // Otherwise the input part holds the content key wrapped with the configured key;
                // any unwrap exception becomes code 115.
                KeyWrap wrap = new KeyWrap();
                try {
                    key.setContent(wrap.unwrapKey(configuredKeyBytes, buffers.inputBuffer.toBytes(), 0, buffers.inputBuffer.length()));
                } catch (final Exception ex) {
                    throw new ProtocolException(
                        ex,
                        115,
                        StringTable.lookup(2249, 43, 4)
                    );
                }
            }
            EncryptionCodec decrypt = new EncryptionCodec();
            result = decrypt.decrypt(key.toBytes(), buffers);
        } else if (buffers.sessionInfo.isPassword()) {
            // Requires a positive iteration count and a non-empty salt from the header (code 105).
            // It then rebuilds the key-encryption key with wrapKey and unwraps the content key
            // from the input part.
            String name = password.toText();
            int iterations = buffers.sessionInfo.iterationCount;
            if (iterations <= 0) {
                throw new ProtocolException(
                    105,
                    StringTable.lookup(2362, 48, 31)
                );
            }
            byte[] salt = buffers.sessionInfo.salt.toBytes();
            if (salt == null || salt.length <= 0) {
                throw new ProtocolException(
                    105,
                    StringTable.lookup(2410, 48, 11)
                );
            }
            ByteAccumulator key = new ByteAccumulator();
            wrapKey(name, salt, iterations, buffers, key);
            KeyWrap wrap = new KeyWrap();
            byte[] derivedKey;
            try {
                derivedKey = wrap.unwrapKey(key.toBytes(), buffers.inputBuffer.toBytes(), 0, buffers.inputBuffer.length());
            } catch (final Exception ex) {
                throw new ProtocolException(
                    ex,
                    115,
                    StringTable.lookup(2458, 54, 35)
                );
            }
            EncryptionCodec decrypt = new EncryptionCodec();
            result = decrypt.decrypt(derivedKey, buffers);
            // After success, iterationCount takes the header's value, so a later read through
            // processCommand shows the count the message used.
            iterationCount = buffers.sessionInfo.iterationCount;
        } else if (buffers.sessionInfo.isKeyAgreement()) {
            // Pairs the header's ephemeral public key with keyInfo's key; an empty ephemeral key
            // fails with code 115.
            StoreCertificate certificate = keyInfo;
            KeyParams ephemeralKey = buffers.sessionInfo.keyParams;
            if (ephemeralKey.isEmpty()) {
                throw new ProtocolException(
                    115,
                    StringTable.lookup(1973, 60, 125)
                );
            }
            ByteAccumulator sharedSecret = new ByteAccumulator();
            KeyParams ownKey = parseKeyInfo(certificate, true);
            // Keys of different lengths fail with code 110 before any derivation.
            if (ownKey.getLength() != ephemeralKey.getLength()) {
                throw new ProtocolException(
                    110,
                    StringTable.lookup(2033, 20, 122)
                );
            }
            deriveSharedKey(ownKey, ephemeralKey, buffers, sharedSecret);
            ByteAccumulator key = new ByteAccumulator();
            // Algorithm 7 uses the derived secret itself as the content key. Other ids use the
            // secret to unwrap the content key from the input part.
            if (buffers.sessionInfo.algorithmId == 7) {
                key.copyFrom(sharedSecret);
            } else {
                KeyWrap wrap = new KeyWrap();
                try {
                    key.setContent(wrap.unwrapKey(sharedSecret.toBytes(), buffers.inputBuffer.toBytes(), 0, buffers.inputBuffer.length()));
                } catch (final Exception ex) {
                    throw new ProtocolException(
                        ex,
                        115,
                        StringTable.lookup(2053, 43, 100)
                    );
                }
            }
            EncryptionCodec decrypt = new EncryptionCodec();
            result = decrypt.decrypt(key.toBytes(), buffers);
        } else {
            // A header of no recognised kind fails with code 104.
            throw new ProtocolException(
                104,
                StringTable.lookup(1357, 32, 6)
            );
        }
        // The plaintext is written to output; a null result writes nothing.
        if (result != null) {
            try {
                output.write(result, 0, result.length);
            } catch (final IOException ex) {
                throw new ProtocolException(
                    ex,
                    112,
                    StringTable.lookup(1389, 19, 93)
                );
            }
        }
    }

    @Override
    public void onError(int code, String reason) {
        // Errors are forwarded only when a listener is set.
        if (listener != null) {
            listener.onError(code, reason);
        }
    }

    public void setInput(byte[] data) {
        inputBuffer.setContent(data);
    }

    /**
     * Filled by closeStreams, and only for in-memory output, so this returns text only after run
     * has finished.
     */
    public String getOutput() {
        return outputBuffer.toText();
    }

    /** Close the streams this session owns, keeping in-memory output in the output buffer. */
    public final void closeStreams() {
        // Only owned streams are closed and set to null; streams the session does not own stay
        // open and assigned.
        try {
            if (ownsInput && input != null) {
                input.close();
                input = null;
            }
            if (ownsOutput && output != null) {
                // The ByteArrayOutputStream contents are copied into outputBuffer before closing
                // so getOutput can return them.
                if (output instanceof ByteArrayOutputStream) {
                    outputBuffer.setContent(((ByteArrayOutputStream) output).toByteArray());
                }
                output.close();
                output = null;
            }
        } catch (final IOException ex) {
            // Close failures become code 304 without the cause.
            throw new ProtocolException(
                304,
                StringTable.lookup(1027, 19, 124)
            );
        }
    }

    public void setAlgorithm(int algo) {
        // Sets both the expected id and the header id. processScript later resets the header and
        // fills it from the message, and checkParams compares that parsed value with this one.
        algorithmId = algo;
        state.sessionInfo.algorithmId = algo;
    }

    /** Encrypt the input buffer using the configured KDF/mode and emit ciphertext. */
    public final void processEncrypt(ConnectionBuffers buffers) {
        ByteAccumulator plaintext = new ByteAccumulator();
        // The whole input stream is read into memory before any key work, so openStreams must have
        // run first.
        IoUtil.readAll(input, plaintext);
        BaseSettings settings = state.sessionInfo;
        // Parameters collected by an earlier processScript are carried over into the header's
        // extraList.
        Vector newList = parameters;
        settings.extraList.clear();
        for (int i = 0; i < newList.size(); i++) {
            settings.extraList.add(newList.get(i));
        }
        // verifyOnly and header-only sessions skip key protection and encrypt with the configured
        // key in the final else branch.
        if (!verifyOnly && !buffers.sessionInfo.isHeaderOnly()) {
            if (buffers.sessionInfo.isCertificate()) {
                StoreCertificate certificate = keyInfo;
                byte[] plaintextBytes = plaintext.toBytes();
                ByteAccumulator contentKey = new ByteAccumulator();
                // Generates a random content key of the header's key length and encrypts it for
                // the certificate through the codec below.
                IoUtil.randomBytes(contentKey, buffers.sessionInfo.getKeyLength());
                CodecTask codec = new CodecTask(null, new Object());
                codec.publicKeyEntry = certificate;
                configureKeyTransport(codec, buffers.sessionInfo.algorithmId);
                codec.setInputBytes(contentKey.toBytes());
                // When ClientContext.strictMode is set, this branch fails before any padding or
                // output.
                if (ClientContext.strictMode) {
                    throw new ProtocolException(
                        StringTable.lookupAlt(335, 37, 112)
                    );
                }
                ByteAccumulator code = new ByteAccumulator();
                ByteAccumulator result = new ByteAccumulator();
                // The hash name comes from the hash id that configureKeyTransport chose. A label
                // is added only for OAEP with a non-empty labelText.
                String config = IoUtil.nameForId(codec.hashId);
                ByteAccumulator label = new ByteAccumulator();
                if (codec.oaep && codec.labelText.length() > 0) {
                    IoUtil.labelBytes(codec.labelText.toText(), label);
                }
                codec.loadKey(true);
                codec.openStreams();
                try {
                    codec.copyInput(code);
                    // The result of engine.pad is written to the codec's output. With swapBuffers
                    // false, as configureKeyTransport leaves it, no Base64 re-encoding happens.
                    result.setBytes(codec.engine.pad(code.toBytes(), codec.oaep, label.toBytes(), config, codec.mgfName.toText()));
                    if (codec.swapBuffers) {
                        code.putBytes(result.toBytes(), result.length());
                        result.clear();
                        IoUtil.setBase64Text(code.toBytes(), code.length(), result);
                    }
                    codec.outputStream.write(result.toBytes());
                } catch (final IOException ex) {
                    throw new ProtocolException(
                        104,
                        StringTable.lookupAlt(372, 31, 124) + ProtocolException.describe(ex)
                    );
                } catch (final CryptoException ex) {
                    throw new ProtocolException(ex);
                } finally {
                    // The codec's streams are closed whether or not writing failed; its output
                    // data then becomes the message's input part.
                    codec.closeStreams();
                }
                buffers.inputBuffer.setContent(codec.outputData.toBytes());
                EncryptionCodec encrypt = new EncryptionCodec();
                // The plaintext itself is encrypted with the random content key.
                encrypt.encrypt(contentKey.toBytes(), plaintextBytes, buffers);
            } else if (buffers.sessionInfo.isHeaderKeyed() || buffers.sessionInfo.isStreamCipher()) {
                ByteBuffer configuredKey = new ByteBuffer();
                IoUtil.copyKey(keyBuffer, ivLength, configuredKey);
                byte[] configuredKeyBytes = configuredKey.toBytes();
                byte[] plaintextBytes = plaintext.toBytes();
                ByteAccumulator contentKey = new ByteAccumulator();
                // The configured key must fit the header algorithm; a fresh random content key is
                // what encrypts the data.
                checkKeyLength(configuredKeyBytes, buffers);
                IoUtil.randomBytes(contentKey, buffers.sessionInfo.getKeyLength());
                if (buffers.sessionInfo.isStreamCipher()) {
                    ByteAccumulator nonce = new ByteAccumulator();
                    // A fresh 12-byte nonce seals the content key under the configured key. The
                    // nonce and tag are stored in the header so processDecrypt can reverse and
                    // check it.
                    IoUtil.randomBytes(nonce, 12);
                    StreamCipher encryption = new StreamCipher(null, new Object());
                    encryption.cipherType = 6;
                    encryption.resetBlockState();
                    encryption.keyBytes.setContent(configuredKeyBytes);
                    encryption.setScratchBytes(nonce.toBytes());
                    encryption.outputStream = null;
                    encryption.tagBits = 128;
                    encryption.setInput(contentKey.toBytes());
                    encryption.encryptAll();
                    buffers.sessionInfo.nonce.setContent(nonce.toBytes());
                    buffers.sessionInfo.tag.setContent(encryption.tagBuffer.toBytes());
                    buffers.inputBuffer.setContent(encryption.getOutputBytes());
                } else {
                    // Otherwise the content key is wrapped with the configured key; failures
                    // become code 114.
                    KeyWrap wrap = new KeyWrap();
                    try {
                        buffers.inputBuffer.setContent(wrap.wrapKey(configuredKeyBytes, contentKey.toBytes(), 0, contentKey.length()));
                    } catch (final Exception ex) {
                        throw new ProtocolException(
                            ex,
                            114,
                            StringTable.lookup(2096, 40, 99)
                        );
                    }
                }
                EncryptionCodec encrypt = new EncryptionCodec();
                encrypt.encrypt(contentKey.toBytes(), plaintextBytes, buffers);
            } else if (buffers.sessionInfo.isPassword()) {
                // The session's iteration count goes into the header first, so wrapKey here and a
                // later decryption use the same value.
                buffers.sessionInfo.iterationCount = iterationCount;
                String name = password.toText();
                // The salt is blockSize random bytes (16 by default). It is stored in the header
                // after the key-encryption key is derived from it.
                int saltLength = blockSize;
                byte[] plaintextBytes = plaintext.toBytes();
                ByteAccumulator salt = new ByteAccumulator();
                ByteAccumulator keyEncryptionKey = new ByteAccumulator();
                ByteAccumulator buf = new ByteAccumulator();
                IoUtil.randomBytes(salt, saltLength);
                wrapKey(name, salt.toBytes(), buffers.sessionInfo.iterationCount, buffers, keyEncryptionKey);
                buffers.sessionInfo.salt.setBytes(salt.toBytes());
                // A random content key is wrapped with the password-derived key and placed in the
                // input part.
                IoUtil.randomBytes(buf, buffers.sessionInfo.getKeyLength());
                KeyWrap wrap = new KeyWrap();
                try {
                    buffers.inputBuffer.setContent(wrap.wrapKey(keyEncryptionKey.toBytes(), buf.toBytes(), 0, buf.length()));
                } catch (final Exception ex) {
                    throw new ProtocolException(
                        ex,
                        114,
                        StringTable.lookup(2309, 53, 27)
                    );
                }
                EncryptionCodec encrypt = new EncryptionCodec();
                encrypt.encrypt(buf.toBytes(), plaintextBytes, buffers);
            } else if (buffers.sessionInfo.isKeyAgreement()) {
                StoreCertificate certificate = keyInfo;
                byte[] plaintextBytes = plaintext.toBytes();
                // keyInfo supplies the recipient key, and a fresh pair of the same key type is
                // generated for this message.
                KeyParams dhMaterial = parseKeyInfo(certificate, true);
                StreamCodec streamCodec = new StreamCodec(null, new Object());
                int size = dhMaterial.getKeyType();
                streamCodec.codec.resetSession();
                streamCodec.codec.setKeyType(size);
                try {
                    CurveKey generated = streamCodec.codec.getKeyPair(true);
                    streamCodec.privateKey.loadFrom(generated, true);
                } catch (final CryptoException ex) {
                    throw new ProtocolException(ex);
                }
                KeyParams keyPair = streamCodec.privateKey;
                KeyParams dhPublic = new KeyParams();
                dhPublic.copyFrom(keyPair);
                ByteAccumulator shared = new ByteAccumulator();
                // The shared secret is derived from the new private key and the recipient key.
                deriveSharedKey(keyPair, dhMaterial, buffers, shared);
                ByteAccumulator contentKey = new ByteAccumulator();
                // Algorithm 7 uses the shared secret as the content key and leaves the input part
                // empty. Other ids wrap a random content key with the secret; failures become code
                // 114.
                if (buffers.sessionInfo.algorithmId == 7) {
                    contentKey.copyFrom(shared);
                    buffers.inputBuffer.clear();
                } else {
                    ByteAccumulator buf = new ByteAccumulator();
                    IoUtil.randomBytes(contentKey, buffers.sessionInfo.getKeyLength());
                    buf.copyFrom(shared);
                    KeyWrap wrap = new KeyWrap();
                    byte[] wrapped;
                    try {
                        wrapped = wrap.wrapKey(buf.toBytes(), contentKey.toBytes(), 0, contentKey.length());
                    } catch (final Exception ex) {
                        throw new ProtocolException(
                            ex,
                            114,
                            StringTable.lookup(1933, 40, 112)
                        );
                    }
                    buffers.inputBuffer.setContent(wrapped);
                }
                // The generated key's material goes into the header keyParams, where
                // processDecrypt reads it as the ephemeral key.
                buffers.sessionInfo.keyParams.material.copyFrom(dhPublic.material, false);
                EncryptionCodec encrypt = new EncryptionCodec();
                encrypt.encrypt(contentKey.toBytes(), plaintextBytes, buffers);
            } else {
                // Any other kind fails with code 104.
                throw new ProtocolException(
                    104,
                    StringTable.lookup(1226, 32, 32)
                );
            }
        } else {
            // Encrypts the plaintext with the configured key, with no key-protection step.
            ByteBuffer configuredKey = new ByteBuffer();
            IoUtil.copyKey(keyBuffer, ivLength, configuredKey);
            byte[] configuredKeyBytes = configuredKey.toBytes();
            byte[] plaintextBytes = plaintext.toBytes();
            EncryptionCodec encrypt = new EncryptionCodec();
            encrypt.encrypt(configuredKeyBytes, plaintextBytes, buffers);
        }
    }

    public void setKey(byte[] key) {
        keyBuffer.setBytes(key);
    }

    public void setEncryption(int id) {
        // Sets both the expected id and the header id, in the same way setAlgorithm does.
        encryptionId = id;
        state.sessionInfo.encryptionId = id;
    }

    public void run() {
        // Checks key material before any stream opens. verifyOnly needs a configured key (109).
        // Otherwise, certificate and key-agreement kinds need keyInfo (110), configured-key kinds
        // need a key (109), and the password kind needs a password (108).
        if (verifyOnly) {
            if (keyBuffer.size() <= 0) {
                throw new ProtocolException(
                    109,
                    StringTable.lookup(1046, 16, 94)
                );
            }
        } else {
            if ((state.sessionInfo.isCertificate() || state.sessionInfo.isKeyAgreement()) && keyInfo == null) {
                throw new ProtocolException(
                    110,
                    StringTable.lookup(1062, 70, 3)
                );
            }
            if ((state.sessionInfo.isHeaderOnly() || state.sessionInfo.isStreamCipher() || state.sessionInfo.isHeaderKeyed()) && keyBuffer.size() <= 0) {
                throw new ProtocolException(
                    109,
                    StringTable.lookup(1132, 43, 58)
                );
            }
            if (state.sessionInfo.isPassword() && password.length() <= 0) {
                throw new ProtocolException(
                    108,
                    StringTable.lookup(1175, 51, 56)
                );
            }
        }
        // processEncrypt must come before writeHeader because it fills the header fields and the
        // input part that writeHeader serializes.
        openStreams();
        try {
            processEncrypt(state);
            writeHeader(state);
            state.outputBuffer.clear();
        } finally {
            // closeStreams runs even on failure, so owned files are released and in-memory output
            // still reaches outputBuffer.
            closeStreams();
        }
    }
}
