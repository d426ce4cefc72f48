/*
 * Configures and runs a signature check over a stream of input. processCommand reads or sets named
 * options and buffers. processPayload, flushInput and flushQueue move key material between the
 * three KeyParams holders and the ProtocolWrapper codec. runCodec imports the public key, opens
 * streams with openStreams, feeds the input in 262144-byte chunks to a connection or digest, and
 * verifies the result against rawInput. closeStreams closes only what the ownsInput and ownsOutput
 * flags mark, and openStreams resets those flags on each call. Progress and errors go to the
 * optional StreamListener.
 */
package app.crypto;

import app.text.TextBuilder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCodec extends ClientContext {
    /**
     * Filled once by the static block; the constructor copies PROP_VERSION into keyBuffer.
     */
    public static final String PROP_VERSION;
    /**
     * Names returned by the bare name query in processCommand, chosen by the value of
     * currentCounter.
     */
    public static final String CODEC_NAME_0;
    public static final String CODEC_NAME_1;
    public static final String CODEC_NAME_2;
    public static final String CODEC_NAME_3;
    public static final String CODEC_NAME_4;
    public static final String CODEC_NAME_5;
    public static final String CODEC_NAME_6;
    public static final String CODEC_NAME_7;
    public static final String CODEC_NAME_8;

    static {
        // Offsets run end to end: each call starts where the one before it ended, for example 8
        // plus 9 gives the next offset 17.
        CurveNameLookup.decode(0, 4, 66);
        PROP_VERSION = CurveNameLookup.decode(4, 4, 86);
        CODEC_NAME_0 = CurveNameLookup.decode(8, 9, 80);
        CODEC_NAME_1 = CurveNameLookup.decode(17, 9, 49);
        CODEC_NAME_2 = CurveNameLookup.decode(26, 9, 93);
        CODEC_NAME_3 = CurveNameLookup.decode(35, 9, 89);
        CODEC_NAME_4 = CurveNameLookup.decode(44, 9, 28);
        CODEC_NAME_5 = CurveNameLookup.decode(53, 9, 68);
        CODEC_NAME_6 = CurveNameLookup.decode(62, 9, 109);
        CurveNameLookup.decode(71, 7, 33);
        CurveNameLookup.decode(78, 5, 38);
        CurveNameLookup.decode(83, 6, 94);
        CurveNameLookup.decode(89, 4, 28);
        CODEC_NAME_7 = CurveNameLookup.decode(93, 10, 121);
        CODEC_NAME_8 = CurveNameLookup.decode(103, 8, 100);
    }

    /**
     * Every key import, key-type change and flag goes through this wrapper. processCommand
     * replaces it when strict mode changes.
     */
    public ProtocolWrapper codec;

    /**
     * processPayload fills privateKey only when the packet carries input bytes, and flushInput
     * reads it.
     */
    public KeyParams privateKey = new KeyParams();
    /**
     * flushQueue reads publicKey in normal mode and peerKey in check mode.
     */
    public KeyParams publicKey = new KeyParams();
    public KeyParams peerKey = new KeyParams();

    /**
     * rawInput is the value that runCodec verifies against, and every path of a run needs it to be
     * non-empty.
     */
    public ByteAccumulator rawInput = new ByteAccumulator();
    /**
     * runCodec writes the computed digest here and, when textInput is set, replaces it with its
     * hex text.
     */
    public ByteAccumulator rawOutput = new ByteAccumulator();
    public ByteAccumulator dataBuffer = new ByteAccumulator();
    public ByteAccumulator scratch = new ByteAccumulator();
    public ByteAccumulator keyBuffer = new ByteAccumulator();
    /**
     * Set only when the constructor's listener argument is a StreamListener; when it stays null,
     * progress and errors are dropped.
     */
    public StreamListener progressListener = null;

    /**
     * When null, openStreams opens a stream itself from inputPath or inputData and marks it as
     * owned.
     */
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Decides whether closeStreams closes outputStream; openStreams resets it on each call.
     */
    public boolean ownsOutput = false;
    public ByteAccumulator inputPath = new ByteAccumulator();
    public ByteAccumulator outputPath = new ByteAccumulator();
    /**
     * Receives the bytes of an owned in-memory output stream when closeStreams closes it.
     */
    public ByteAccumulator checkBuffer = new ByteAccumulator();
    public ByteAccumulator inputData = new ByteAccumulator();

    /**
     * These optional stored certificates replace the buffered key material when set and the
     * matching key is loaded: inputKey in flushInput, outputKey in flushQueue.
     */
    public StoreCertificate inputKey = null;
    public StoreCertificate outputKey = null;
    public boolean ownsInput = false;

    public ByteAccumulator paramA = new ByteAccumulator();
    public ByteAccumulator paramB = new ByteAccumulator();
    public ByteAccumulator paramC = new ByteAccumulator();
    public ByteAccumulator paramD = new ByteAccumulator();
    public ByteAccumulator paramE = new ByteAccumulator();
    public ByteAccumulator signedBuffer = new ByteAccumulator();
    public ByteAccumulator paramF = new ByteAccumulator();
    public ByteAccumulator paramG = new ByteAccumulator();
    public ByteAccumulator paramH = new ByteAccumulator();
    public ByteAccumulator paramI = new ByteAccumulator();
    public ByteAccumulator paramJ = new ByteAccumulator();
    public ByteAccumulator paramK = new ByteAccumulator();
    public ByteAccumulator paramL = new ByteAccumulator();
    public ByteAccumulator paramM = new ByteAccumulator();

    public int repeatCount;
    /**
     * Option values read and written only through processCommand; blockSize defaults to 256.
     */
    public int blockSize;
    public int padding;
    public boolean closeInputOnDone;
    public boolean closeOutputOnDone;
    public boolean debugMode;

    public int derivationMode;
    public int algorithmId;
    /**
     * Size of the opened input, or -1 when it cannot be found. reportProgress computes a
     * percentage only when this is positive.
     */
    public long totalInputSize;
    /**
     * Running byte total for reportProgress, reset by openStreams.
     */
    public long processedBytes;
    /**
     * When true, runCodec decodes rawInput and rawOutput from text before comparing them, and
     * hex-encodes the computed digest.
     */
    public boolean textInput;
    public boolean overwriteAllowed;

    /**
     * listener may be any object; values that are not a StreamListener are ignored.
     */
    public StreamCodec(Object listener, Object session) {
        super(session);
        if (listener instanceof StreamListener) {
            this.progressListener = (StreamListener) listener;
        }

        paramB.clear();
        paramA.clear();
        paramC.clear();
        paramE.clear();
        paramD.clear();
        paramF.clear();
        paramG.clear();
        paramH.clear();
        paramI.clear();
        paramJ.clear();
        paramK.clear();
        repeatCount = 0;
        blockSize = 256;
        padding = 0;
        // Both close flags default to true, so streams a caller supplies are closed after a run
        // unless these are changed.
        closeInputOnDone = true;
        closeOutputOnDone = true;
        debugMode = false;

        // The codec must exist before setCodecFlag, resetSession and setPrehashed run, because they
        // all act on it.
        codec = new ProtocolWrapper(ji.IoUtil.createEngine(CurveNameLookup.decode(111, 5, 106)));
        setCodecFlag(false);
        codec.resetSession();
        privateKey.reset();
        publicKey.reset();
        peerKey.reset();
        rawOutput.clear();
        rawInput.clear();
        dataBuffer.clear();
        inputData.clear();
        inputPath.clear();
        outputPath.clear();
        scratch.clear();
        codec.setPrehashed(false);
        // Both ownership flags are still false at this point, so this call closes nothing.
        closeStreams();
        keyBuffer.setText(PROP_VERSION);

        derivationMode = 1;
        // algorithmId picks the digest name in runCodec's switch when the counter does not choose
        // one.
        algorithmId = 2;
        totalInputSize = 0;
        processedBytes = 0;
        textInput = false;
        overwriteAllowed = false;
    }

    /**
     * Any failure while reading the key, including a result that is not CurveKey, becomes
     * ProtocolException 121.
     */
    public static CurveKey toKeyMaterial(StoreCertificate entry) {
        CurveKey material;
        try {
            material = (CurveKey) KeyReader.readKey(entry);
        } catch (Exception e) {
            // The thrown exception carries code 121 and a fixed message, not the original cause.
            throw new ProtocolException(121, CurveNameLookup.decode(575, 61, 17));
        }
        return material;
    }

    @Override
    public String processCommand(ConfigEntry command) {
        if (command.matchesName(CurveNameLookup.decode(116, 31, 39))) {
            if (command.bare) {
                return TextBuilder.start("").append(closeInputOnDone).toString();
            } else {
                closeInputOnDone = command.getBoolValue();
                return "";
            }
        }
        if (command.matchesName(CurveNameLookup.decode(147, 32, 125))) {
            if (command.bare) {
                return TextBuilder.start("").append(closeOutputOnDone).toString();
            } else {
                closeOutputOnDone = command.getBoolValue();
                return "";
            }
        }
        // Maps the key-type counter to a codec name. Counters 3 and 5 share CODEC_NAME_7, and 4
        // and 6 share CODEC_NAME_8. Any value not listed gives an empty string.
        if (command.bare && command.matchesName(CurveNameLookup.decode(179, 5, 112))) {
            StringBuilder sb = TextBuilder.start("");
            String codecName;
            int counter = currentCounter();
            if (counter == 0) {
                codecName = CODEC_NAME_0;
            } else if (counter == 1) {
                codecName = CODEC_NAME_1;
            } else if (counter == 2) {
                codecName = CODEC_NAME_2;
            } else if (counter == 3 || counter == 5) {
                codecName = CODEC_NAME_7;
            } else if (counter == 4 || counter == 6) {
                codecName = CODEC_NAME_8;
            } else if (counter == 10) {
                codecName = CODEC_NAME_3;
            } else if (counter == 9) {
                codecName = CODEC_NAME_4;
            } else if (counter == 8) {
                codecName = CODEC_NAME_5;
            } else if (counter == 7) {
                codecName = CODEC_NAME_6;
            } else {
                codecName = "";
            }
            return sb.append(codecName).toString();
        }
        // Reports a size in bits, equal to typeLength times 8. Counter 2 is the exception and
        // gives 521 directly. For example, a typeLength of 32 yields 256.
        if (command.bare && command.matchesName(CurveNameLookup.decode(184, 7, 100))) {
            StringBuilder sb = TextBuilder.start("");
            int typeVal = currentCounter();
            int byteCount = CurveKey.typeLength(typeVal);
            if (currentCounter() == 2) {
                byteCount = 521;
            } else {
                byteCount *= 8;
            }
            return sb.append(byteCount).toString();
        }
        // The plain text options below set this. The shared tail of the method then stores
        // command.value into it as text, with no decoding.
        ByteAccumulator target;
        if (command.matchesName(CurveNameLookup.decode(191, 13, 4))) {
            if (command.bare) {
                return TextBuilder.start("").append(this.paramA.toText()).toString();
            }
            target = this.paramA;
        } else if (command.matchesName(CurveNameLookup.decode(204, 12, 93))) {
            if (command.bare) {
                return TextBuilder.start("").append(paramB.toText()).toString();
            }
            target = paramB;
        } else if (command.matchesName(CurveNameLookup.decode(216, 8, 54))) {
            if (command.bare) {
                return TextBuilder.start("").append(paramD.toText()).toString();
            }
            target = paramD;
        } else {
            // Options in this branch go through loadInto, which decodes the value when its first
            // two bytes are printable.
            if (command.matchesName(CurveNameLookup.decode(224, 7, 121))) {
                if (command.bare) {
                    StringBuilder sb = TextBuilder.start("");
                    ByteAccumulator clone = new ByteAccumulator();
                    // A bare read returns paramC as hex text, written into a separate buffer so
                    // that paramC is left unchanged.
                    ji.IoUtil.setHexText(this.paramC.toBytes(), this.paramC.size(), clone);
                    return sb.append(clone.toText()).toString();
                }
                loadInto(command.value, this.paramC);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(231, 7, 124)) && !command.bare) {
                loadInto(command.value, paramE);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(238, 7, 51)) && !command.bare) {
                // Writes paramC, the same buffer as the option above; it has no bare read.
                loadInto(command.value, this.paramC);
                return "";
            }
            // This option and the next both parse a key message through processPayload when set.
            // Bare reads call readResult with forCheck false here and true in the next one.
            if (command.matchesName(CurveNameLookup.decode(245, 11, 121))) {
                if (command.bare) {
                    return TextBuilder.start("").append(readResult(false, false)).toString();
                } else {
                    processPayload(command.value);
                    return "";
                }
            }
            if (command.matchesName(CurveNameLookup.decode(256, 10, 73))) {
                if (command.bare) {
                    return TextBuilder.start("").append(readResult(false, true)).toString();
                } else {
                    processPayload(command.value);
                    return "";
                }
            }
            if (command.matchesName(CurveNameLookup.decode(266, 19, 24))) {
                if (command.bare) {
                    return super.processCommand(command);
                } else {
                    // The codec is rebuilt only when strict mode actually changes. Setting the
                    // current value reaches neither the superclass nor the codec.
                    if (ClientContext.strictMode != command.getBoolValue()) {
                        super.processCommand(command);
                        // The new wrapper replaces the old one, so session or key state held by
                        // the previous codec is not carried over.
                        codec = new ProtocolWrapper(ji.IoUtil.createEngine(CurveNameLookup.decode(285, 5, 56)));
                        // Sets finalized to true when strict mode is on or flags is zero, and to
                        // false only when strict mode is off and flags is non-zero.
                        setCodecFlag(!(!ClientContext.strictMode && flags != 0));
                    }
                    return "";
                }
            }
            if (command.matchesName(CurveNameLookup.decode(290, 17, 76)) && !command.bare) {
                loadInto(command.value, paramF);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(307, 16, 116)) && !command.bare) {
                loadInto(command.value, paramG);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(323, 16, 65)) && !command.bare) {
                loadInto(command.value, paramH);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(339, 17, 76)) && !command.bare) {
                loadInto(command.value, paramI);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(356, 18, 110)) && !command.bare) {
                loadInto(command.value, paramJ);
                return "";
            }
            if (command.matchesName(CurveNameLookup.decode(374, 19, 19))) {
                if (command.bare) {
                    return paramK.toText();
                }
                target = paramK;
            } else if (command.matchesName(CurveNameLookup.decode(393, 22, 18))) {
                if (command.bare) {
                    return TextBuilder.start("").append(flags).toString();
                } else {
                    // The value is inverted before it reaches setCodecFlag, and the superclass
                    // then records the same command.
                    setCodecFlag(!command.getBoolValue());
                    super.processCommand(command);
                    return "";
                }
            } else if (command.matchesName(CurveNameLookup.decode(415, 20, 118))) {
                if (command.bare) {
                    return TextBuilder.start("").append(repeatCount).toString();
                } else {
                    repeatCount = command.getIntValue();
                    return "";
                }
            } else {
                if (!command.bare && command.matchesName(CurveNameLookup.decode(435, 15, 121))) {
                    loadInto(command.value, paramL);
                    return "";
                }
                if (!command.bare && command.matchesName(CurveNameLookup.decode(450, 16, 110))) {
                    loadInto(command.value, paramM);
                    return "";
                }
                // Reads or sets the strict flag held inside the codec, not
                // ClientContext.strictMode.
                if (command.matchesName(CurveNameLookup.decode(466, 19, 76))) {
                    if (command.bare) {
                        return TextBuilder.start("").append(codec.isStrictFlag()).toString();
                    } else {
                        boolean flag = command.getBoolValue();
                        codec.setStrictFlag(flag);
                        return "";
                    }
                }
                if (command.matchesName(CurveNameLookup.decode(485, 17, 8))) {
                    if (command.bare) {
                        return TextBuilder.start("").append(blockSize).toString();
                    } else {
                        blockSize = command.getIntValue();
                        return "";
                    }
                }
                if (command.matchesName(CurveNameLookup.decode(502, 11, 56))) {
                    if (command.bare) {
                        return TextBuilder.start("").append(padding).toString();
                    } else {
                        padding = command.getIntValue();
                        return "";
                    }
                }
                // The value is decoded like the other buffers and passed straight to the
                // SignatureEngine behind the wrapper. ensureEngine runs before delegate is read
                // and cast.
                if (!command.bare && command.matchesName(CurveNameLookup.decode(513, 12, 2))) {
                    ByteAccumulator ctx = new ByteAccumulator();
                    loadInto(command.value, ctx);
                    ProtocolWrapper wrapper = codec;
                    byte[] contextBytes = ctx.toBytes();
                    wrapper.ensureEngine();
                    ((SignatureEngine) wrapper.delegate).context = contextBytes;
                    return "";
                }
                if (command.matchesName(CurveNameLookup.decode(525, 24, 62))) {
                    if (command.bare) {
                        return TextBuilder.start("").append(debugMode).toString();
                    } else {
                        debugMode = command.getBoolValue();
                        return "";
                    }
                }
                // Any name not matched above is handled by ClientContext.
                return super.processCommand(command);
            }
        }
        // Reached only from the paramA, paramB, paramD and paramK branches when a value is given.
        target.setText(command.value);
        return "";
    }

    /**
     * Prepares inputStream and outputStream for one run and resets the progress counters. Streams
     * it creates are always owned. Streams set by the caller are owned only when the matching
     * close flag is set.
     */
    public final void openStreams() {
        processedBytes = 0;
        totalInputSize = 0;
        // Refuses to overwrite an existing output file unless overwriteAllowed is set. The check
        // runs only when the output will be opened from outputPath.
        if ((outputStream == null) && (outputPath.size() > 0) && !overwriteAllowed && ji.IoUtil.fileExists(outputPath.toText())) {
            throw new ProtocolException(111, CurveNameLookup.decode(832, 49, 111));
        }
        boolean isFileInput = false;
        ownsOutput = false;
        ownsInput = false;
        if (inputStream == null) {
            ownsInput = true;
            if (inputPath.size() > 0) {
                try {
                    inputStream = new FileInputStream(inputPath.toText());
                    isFileInput = true;
                } catch (FileNotFoundException e) {
                    throw new ProtocolException(305, TextBuilder.appendMessage(e, new StringBuilder().append(CurveNameLookup.decode(881, 31, 120))));
                }
            } else {
                // With neither a stream nor a path, the input is inputData read from memory, which
                // may be empty.
                inputStream = new ByteArrayInputStream(inputData.toBytes());
            }
        } else {
            ownsInput = closeInputOnDone;
        }
        // A file's size comes from its path; other streams report available(), which gives the
        // full length for the in-memory case. Any failure stores -1, which turns off percentages
        // in reportProgress.
        try {
            if (isFileInput) {
                totalInputSize = ji.IoUtil.fileSize(inputPath.toText());
            } else {
                totalInputSize = inputStream.available();
            }
        } catch (Exception e0) {
            totalInputSize = -1;
        }
        if (outputStream == null) {
            ownsOutput = true;
            if (outputPath.size() > 0) {
                try {
                    outputStream = new FileOutputStream(outputPath.toText());
                } catch (FileNotFoundException e) {
                    // The input opened above is closed, so a failed open leaves no stream behind.
                    closeStreams();
                    throw new ProtocolException(306, TextBuilder.appendMessage(e, new StringBuilder().append(CurveNameLookup.decode(912, 31, 80))));
                }
            } else {
                // Without a path, output goes to memory, and closeStreams later copies it into
                // checkBuffer.
                outputStream = new ByteArrayOutputStream();
            }
        } else {
            ownsOutput = closeOutputOnDone;
        }
    }

    /**
     * If the first two tokens are printable, the message is decoded, the session is reset and the
     * decoded bytes become the engine key. The session material is then copied into the keys.
     */
    public void processPayload(String rawMessage) {
        // The printable test on the first two tokens decides whether rawMessage is decoded and
        // parsed as a new key. With fewer than two tokens, decoding is skipped and the current key
        // pair is just read again.
        ByteAccumulator tokens = TextBuilder.tokenize(rawMessage);
        boolean isHeader = tokens.size() >= 2 && ji.IoUtil.isPrintable(tokens.byteAt(0)) && ji.IoUtil.isPrintable(tokens.byteAt(1));
        if (isHeader) {
            tokens.clear();
            ji.IoUtil.decodeInto(rawMessage, tokens);
            codec.resetSession();
            ProtocolWrapper wrapper = codec;
            byte[] keyBytes = tokens.toBytes();
            wrapper.ensureEngine();
            ((SignatureEngine) wrapper.delegate).parseKey(keyBytes);
        }
        try {
            // The key pair is read even when no new key was parsed, so the holders are refreshed
            // from the codec's current state.
            CurveKey packet = codec.getKeyPair(true);
            byte[] inputBytes = packet.inputBytes;
            // The private key is loaded only when the packet carries input bytes; the public and
            // peer keys are always reloaded.
            if (inputBytes != null && inputBytes.length > 0) {
                privateKey.material.copyFrom(packet, true);
            }
            publicKey.material.copyFrom(packet, false);
            peerKey.material.copyFrom(packet, false);
        } catch (CryptoException e) {
            // Only CryptoException is wrapped here; any other exception passes through as it is.
            throw new ProtocolException(e);
        }
    }

    public boolean isStreamReady() {
        return codec.isPrehashed();
    }

    public int currentCounter() {
        return codec.getKeyType();
    }

    public void setLevel(int typeVal) {
        codec.setKeyType(typeVal);
    }

    /**
     * Throws 702 when peek is false or the engine's keys report input. Otherwise signedBuffer is
     * set to the engine's empty bytes, replaced by its hex text and returned.
     */
    public String readResult(boolean peek, boolean forCheck) {
        ByteAccumulator result = signedBuffer;
        ProtocolWrapper wrapper = codec;
        wrapper.ensureEngine();
        SignatureEngine engine = (SignatureEngine) wrapper.delegate;
        if (!peek || engine.keys.hasInput()) {
            byte[] firstPart = engine.keys.firstPart;
            throw new ProtocolException(702, StringDecoder.decode(908, 16, 77));
        }
        result.setBytes(SignatureEngine.emptyBytes);
        ji.IoUtil.setHexText(result.toBytes(), result.size(), result);
        return result.toText();
    }

    /**
     * Adds count to processedBytes and sends the running total and a percentage to the listener.
     * Counts of zero or less, such as the -1 at end of stream, are ignored. Example: 150 of 300
     * bytes gives 50. The percentage is capped at 100 and is -1 when the total size is unknown or
     * zero.
     */
    public void reportProgress(long count) {
        if (count <= 0) {
            return;
        }
        processedBytes += count;
        int percent = -1;
        if (totalInputSize > 0) {
            long pct = processedBytes * 100 / totalInputSize;
            percent = (int) pct;
            if (percent > 100) {
                percent = 100;
            }
        }
        StreamListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(processedBytes, percent);
        }
    }

    /**
     * Stores raw as text first. If its first two bytes are printable, that text is replaced with
     * the decoded form of raw. A value shorter than two bytes stays plain text.
     */
    public final void loadInto(String raw, ByteAccumulator target) {
        target.setText(raw);
        boolean isEncoded = target.size() >= 2 && ji.IoUtil.isPrintable(target.byteAt(0)) && ji.IoUtil.isPrintable(target.byteAt(1));
        if (isEncoded) {
            target.clear();
            ji.IoUtil.decodeInto(raw, target);
        }
    }

    /**
     * Closes only the streams that openStreams marked as owned, and nulls each field so the next
     * run opens a fresh stream. A stream the caller supplied and did not hand over stays open and
     * set.
     */
    public final void closeStreams() {
        try {
            if (ownsInput) {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            }
            if (ownsOutput && outputStream != null) {
                // The bytes are copied out before close, so an in-memory result survives in
                // checkBuffer after the stream field is cleared.
                if (outputStream instanceof ByteArrayOutputStream) {
                    ByteArrayOutputStream buf = (ByteArrayOutputStream) outputStream;
                    checkBuffer.setBytes(buf.toByteArray());
                }
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            // If closing the input fails, the output is not reached and stays open.
            throw new ProtocolException(304, CurveNameLookup.decode(943, 19, 82));
        }
    }

    /**
     * Imports the private key into the codec: from inputKey when it is set and privateKey is
     * loaded, and otherwise from privateKey's own material. Fails with 102 when no inputKey is set
     * and privateKey has pending data.
     */
    public final void flushInput() {
        boolean hasInputKey = inputKey != null;
        if (!hasInputKey && privateKey.hasPending()) {
            throw new ProtocolException(102, CurveNameLookup.decode(636, 17, 55));
        }
        CurveKey buffer = new CurveKey();
        int typeId;
        if (!hasInputKey || !privateKey.isLoaded()) {
            buffer.copyFrom(privateKey.material, true);
            typeId = privateKey.getKeyType();
        } else {
            buffer = toKeyMaterial(inputKey);
            typeId = buffer.typeId;
        }
        // setLevel runs before importKeys so that the codec's key type matches the material being
        // imported.
        setLevel(typeId);
        try {
            codec.importKeys(buffer);
        } catch (CryptoException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * The tracking bit is set to the opposite of the codec's finalized flag.
     */
    public void setCodecFlag(boolean flag) {
        setTrackingBit(!flag);
        codec.setFinalized(flag);
    }

    @Override
    public void onError(int code, String msg) {
        // Errors are forwarded only when a StreamListener was given; otherwise they are dropped.
        StreamListener listener = progressListener;
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    /**
     * Throws 102 when the peer key is loaded in check mode, or when the public key is loaded
     * in normal mode with no outputKey. The counter follows the type of the packet that is sent.
     */
    public final void flushQueue(boolean useCheck) {
        boolean hasOutputKey = outputKey != null;
        if (useCheck && peerKey.isLoaded()) {
            throw new ProtocolException(102, CurveNameLookup.decode(653, 26, 79));
        }
        if (!useCheck && !hasOutputKey && publicKey.isLoaded()) {
            throw new ProtocolException(102, CurveNameLookup.decode(679, 23, 108));
        }
        // Check mode takes peerKey's material. Normal mode uses outputKey only when it is set and
        // publicKey is loaded, and otherwise publicKey's material.
        CurveKey packet = new CurveKey();
        int typeId;
        if (useCheck) {
            packet.copyFrom(peerKey.material, false);
            typeId = peerKey.getKeyType();
        } else if (hasOutputKey && publicKey.isLoaded()) {
            packet = toKeyMaterial(outputKey);
            typeId = packet.typeId;
        } else {
            packet.copyFrom(publicKey.material, false);
            typeId = publicKey.getKeyType();
        }
        setLevel(typeId);
        try {
            codec.importKeys(packet);
        } catch (CryptoException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Runs one verification and returns its result. In strict mode the input is streamed through a
     * ProxyConnection and verified against rawInput. Otherwise, counters 3 and 4 without
     * prehashing verify the whole raw input in one call. All other cases verify rawOutput against
     * rawInput, computing rawOutput from the input when there is an input source and otherwise
     * using the rawOutput already set.
     */
    public boolean runCodec() {
        if (ClientContext.strictMode) {
            // In strict mode the codec's delegate is cast to ProxyConnection, so any other
            // delegate type throws ClassCastException here.
            ProxyConnection conn = (ProxyConnection) codec.delegate;
            String algName = ji.IoUtil.nameOf(algorithmId);
            byte[] buffer = new byte[262144];
            flushQueue(false);
            // An empty rawInput fails with 124 before any stream is opened.
            if (rawInput.size() <= 0) {
                throw new ProtocolException(124, CurveNameLookup.decode(744, 28, 126));
            }
            // At least one input source is needed; with none, control falls through to error 113.
            if ((inputPath.size() > 0) || (inputData.size() > 0) || (inputStream != null)) {
                openStreams();
                try {
                    conn.open(algName, false, false, -1);
                    int bytesRead;
                    do {
                        // The loop ends at the first read that returns 0 or less.
                        bytesRead = inputStream.read(buffer);
                        if (bytesRead > 0) {
                            conn.write(buffer, 0, bytesRead);
                        }
                    } while (bytesRead > 0);
                    // With textInput, rawInput is decoded from text by decodeMode8Bytes before
                    // verification.
                    if (textInput) {
                        return conn.verify(CodecUtil.decodeMode8Bytes(rawInput.toText()));
                    } else {
                        return conn.verify(rawInput.toBytes());
                    }
                } catch (CryptoException e) {
                    throw new ProtocolException(e);
                } catch (IOException e) {
                    String detail = ProtocolException.describe(e);
                    throw new ProtocolException(104, CurveNameLookup.decode(772, 31, 95) + detail);
                } finally {
                    // Streams are closed on every exit, including a successful return.
                    closeStreams();
                }
            }
            throw new ProtocolException(113, CurveNameLookup.decode(803, 29, 112));
        }
        // flushQueue sets the codec's key type, so the counter read next reflects the imported
        // public key.
        flushQueue(false);
        int counter = currentCounter();
        // Counters 3 and 4 without a prehashed codec take the whole input as one verify call, so
        // the input is read fully into memory instead of being digested in chunks.
        boolean useSigBuf = counter == 3 || counter == 4;
        if (useSigBuf && !isStreamReady()) {
            ByteAccumulator sigInput = new ByteAccumulator();
            ByteAccumulator sigCheck = new ByteAccumulator();
            flushQueue(false);
            if (rawInput.size() <= 0) {
                throw new ProtocolException(124, CurveNameLookup.decode(1025, 32, 14));
            }
            // Only the expected value is decoded from text; the input bytes are passed as read.
            if (textInput) {
                ji.IoUtil.decodeInto(rawInput.toText(), sigCheck);
            } else {
                sigCheck.append(rawInput.toBytes(), rawInput.size());
            }
            try {
                openStreams();
                ji.IoUtil.readAll(inputStream, sigInput);
                ProtocolWrapper wrapper = codec;
                byte[] inputBytes = sigInput.toBytes();
                byte[] checkBytes = sigCheck.toBytes();
                wrapper.ensureEngine();
                return ((SignatureEngine) wrapper.delegate).verifyRaw(inputBytes, checkBytes);
            } catch (CryptoException e) {
                throw new ProtocolException(e);
            } finally {
                closeStreams();
            }
        }
        // With an input source, a digest is computed here into rawOutput. Without one, a rawOutput
        // already set is used as it is.
        if ((inputPath.size() > 0) || (inputData.size() > 0) || (inputStream != null)) {
            // source and output are the same buffer, rawOutput, so per-chunk and final results
            // both land there.
            ByteAccumulator source = rawOutput;
            ByteAccumulator output = rawOutput;
            int algoId = algorithmId;
            String runtimeAlgo;
            int ctr = currentCounter();
            // Prehashed counters 3 and 4 use fixed digest names. Other cases pick by algorithmId,
            // and an id outside 0 to 9 gives an empty name.
            boolean isUltra = (ctr == 3) && isStreamReady();
            if (isUltra) {
                runtimeAlgo = CurveNameLookup.decode(1130, 6, 21);
            } else {
                boolean isSock = ctr == 4 && isStreamReady();
                if (isSock) {
                    runtimeAlgo = CurveNameLookup.decode(1136, 8, 90);
                } else {
                    switch(algoId) {
                        default:
                            runtimeAlgo = "";
                            break;
                        case 9:
                            runtimeAlgo = CurveNameLookup.decode(1188, 9, 21);
                            break;
                        case 8:
                            runtimeAlgo = CurveNameLookup.decode(1181, 7, 6);
                            break;
                        case 7:
                            runtimeAlgo = CurveNameLookup.decode(1178, 3, 91);
                            break;
                        case 6:
                            runtimeAlgo = CurveNameLookup.decode(1175, 3, 16);
                            break;
                        case 5:
                            runtimeAlgo = CurveNameLookup.decode(1172, 3, 121);
                            break;
                        case 4:
                            runtimeAlgo = CurveNameLookup.decode(1166, 6, 91);
                            break;
                        case 3:
                            runtimeAlgo = CurveNameLookup.decode(1160, 6, 40);
                            break;
                        case 2:
                            runtimeAlgo = CurveNameLookup.decode(1154, 6, 37);
                            break;
                        case 1:
                            runtimeAlgo = CurveNameLookup.decode(1148, 6, 106);
                            break;
                        case 0:
                            runtimeAlgo = CurveNameLookup.decode(1144, 4, 82);
                            break;
                    }
                }
            }
            byte[] chunk = new byte[262144];
            openStreams();
            try {
                DigestEngine engine = CryptoFactory.create(runtimeAlgo);
                int len;
                do {
                    len = inputStream.read(chunk);
                    if (len > 0) {
                        ji.IoUtil.process(engine, chunk, len, false, source);
                    }
                    // reportProgress is also called with the final 0 or -1, which it ignores.
                    reportProgress(len);
                } while (len > 0);
                // After the loop, one more call with no bytes and the flag set to true passes the
                // end of the input to the engine.
                ji.IoUtil.process(engine, ClientContext.EMPTY_BYTES, 0, true, output);
            } catch (IOException e) {
                String reason = ProtocolException.describe(e);
                throw new ProtocolException(104, CurveNameLookup.decode(962, 31, 105) + reason);
            } catch (CryptoException e) {
                throw new ProtocolException(106, ProtocolException.describe(e));
            } finally {
                closeStreams();
            }
            // With textInput, the digest is replaced by its hex text, so that the decoding below
            // treats it like rawInput.
            if (textInput) {
                ji.IoUtil.setHexText(rawOutput.toBytes(), rawOutput.size(), rawOutput);
            }
        } else if (rawOutput.size() <= 0) {
            throw new ProtocolException(113, CurveNameLookup.decode(702, 42, 33));
        }
        ByteAccumulator sigInput = new ByteAccumulator();
        ByteAccumulator sigCheck = new ByteAccumulator();
        if (rawInput.size() <= 0) {
            throw new ProtocolException(124, CurveNameLookup.decode(993, 32, 96));
        }
        // In text mode both sides are decoded from text; otherwise their raw bytes are copied as
        // they are.
        if (textInput) {
            ji.IoUtil.decodeInto(rawOutput.toText(), sigInput);
            ji.IoUtil.decodeInto(rawInput.toText(), sigCheck);
        } else {
            sigInput.append(rawOutput.toBytes(), rawOutput.size());
            sigCheck.append(rawInput.toBytes(), rawInput.size());
        }
        try {
            // The final result compares the digest in sigInput with the expected value in sigCheck
            // through the codec.
            return codec.verifySignature(sigInput.toBytes(), sigCheck.toBytes());
        } catch (CryptoException e) {
            throw new ProtocolException(e);
        }
    }
}
