/*
 * Runs byte arrays through one engine picked by a numeric mode, and reports progress and errors to
 * an optional listener. Both setMode and processCommand end in rebuildEngine. It discards the
 * current engines, builds a fresh one through CryptoFactory and sets state to 0 for primary modes
 * or to 1 for streaming modes 10 to 16. transform then feeds data in chunks, applies macKey on the
 * first call made in state 1, and returns the engine's output only on the call marked last. A
 * padding change made through processCommand takes effect at the next rebuild, while pendingValue
 * is read again on every transform call.
 */
package app.crypto;

import java.io.IOException;
import java.io.InputStream;

import app.text.TextBuilder;

/**
 * Wraps one engine chosen by mode: a primary engine or a streaming engine that needs a key. The
 * state field tracks the engine's progress: 0 means the primary engine is ready and 4 means it has
 * finished. 1 means the streaming engine is waiting for its key from macKey, 2 means it is keyed
 * and 3 means it has finished.
 */
public class CipherSession extends ClientContext {
    /**
     * Set by rebuildEngine for modes 0 to 9 and 17 to 22; it stays null while a streaming mode is
     * active, because rebuildEngine clears both engines first.
     */
    public DigestEngine primaryEngine;
    /**
     * Set only for modes 10 to 16; transform uses it while state is 1, 2 or 3.
     */
    public MacEngine macEngine = null;
    /**
     * closeInput closes this stream only when ownsStream is true, and it clears the reference in
     * every case.
     */
    public InputStream inputStream = null;
    public ByteAccumulator bufferA = new ByteAccumulator();
    public ByteBuffer bufferB = new ByteBuffer();
    public ByteAccumulator resultBuffer = new ByteAccumulator();
    /**
     * Key bytes for the streaming engine. transform reads all of them on each call made in state
     * 1, so they must be appended before the first chunk of each message.
     */
    public ByteAccumulator macKey = new ByteAccumulator();
    /**
     * Selects padding 3 instead of 1 in rebuildEngine, but only when strictMode is off.
     */
    public boolean useAltMode = false;
    public ProgressListener listener = null;

    /**
     * processedSize only grows, through advanceProgress; a totalSize of 0 or less makes
     * advanceProgress report a percent of -1.
     */
    public long totalSize, processedSize;
    /**
     * pendingValue starts at 1 and can be changed through processCommand; in modes 17 to 20
     * transform passes it as the round count on every call made in state 0.
     */
    public int mode, state, pendingValue;
    public boolean firstBlock, finished;
    public boolean ownsStream = false;

    /**
     * listener becomes the progress listener only when it implements ProgressListener; any other
     * value leaves it null. The default mode 2 selects a primary engine.
     */
    public CipherSession(Object listener, Object owner) {
        super(owner);
        mode = 2;

        if (listener instanceof ProgressListener) {
            this.listener = (ProgressListener) listener;
        }

        // This runs before the field resets below, so it uses the default mode 2, the current
        // strictMode and useAltMode false, and it leaves state at 0.
        rebuildEngine();

        // reset all the byte buffer and accumulators
        macKey.reset();
        bufferB.reset();
        bufferA.reset();
        resultBuffer.reset();
        // inputStream is still null at this point, so this call only keeps the reference cleared.
        closeInput();

        totalSize = 0;
        processedSize = 0;
        state = 0;
        firstBlock = true;
        finished = true;
        pendingValue = 0x1;
    }

    @Override
    public String processCommand(final ConfigEntry entry) {
        // Each branch matches one setting name: a bare entry reads the value and a non-bare entry
        // writes it. This branch returns the engine status as text and never rebuilds.
        if (entry.matchesName(StringTable.lookup(31, 8, 121)) && entry.bare) {
            return TextBuilder.withText("").append(getEngineStatus()).toString();

        } else if (entry.matchesName(StringTable.lookup(39, 11, 45))) {
            // Storing pendingValue returns at once without a rebuild, because transform reads it
            // on each call.
            if (!entry.bare) {
                pendingValue = entry.getIntValue();
                return "";
            } else {
                return TextBuilder.withText("").append(pendingValue).toString();
            }

        } else if (entry.matchesName(StringTable.lookup(50, 31, 50))) {
            // The finished flag is only stored or reported here, without a rebuild.
            if (!entry.bare) {
                finished = entry.getBoolValue();
                return "";
            } else {
                return TextBuilder.withText("").append(finished).toString();
            }

        } else if (entry.matchesName(StringTable.lookup(81, 19, 102))) {
            if (entry.bare) {
                return super.processCommand(entry);
            } else {
                // A write goes to the parent and then falls through to rebuildEngine only when it
                // changes strictMode, because strictMode decides the padding. An unchanged value
                // returns at once and the parent's reply is discarded.
                if (ClientContext.strictMode != entry.getBoolValue()) {
                    super.processCommand(entry);
                } else {
                    return "";
                }
            }
        } else if (entry.matchesName(StringTable.lookup(100, 15, 126))) {
            if (entry.bare) {
                return useAltMode ? StringTable.lookup(115, 4, 54) : StringTable.lookup(119, 5, 48);
            } else {
                final boolean boolVal = entry.getBoolValue();
                // An unchanged value returns without rebuilding; a change falls through to
                // rebuildEngine so the new padding choice applies.
                if (boolVal == useAltMode) {
                    return "";
                }
                useAltMode = boolVal;
            }
        } else {
            // Names not matched above go to the parent unchanged and skip the rebuild.
            return super.processCommand(entry);
        }

        // Reached only after strictMode or useAltMode has changed; the rebuild discards any
        // message that was only partly fed.
        rebuildEngine();

        return "";
    }

    public final void closeInput() {
        // The finally clears inputStream even when close fails, so a later call never retries the
        // close. A failed close surfaces as ProtocolException code 304.
        try {
            if (ownsStream && inputStream != null) {
                inputStream.close();
            }
        } catch (final IOException e) {
            throw new ProtocolException(304, StringTable.lookup(390, 19, 113));
        } finally {
            inputStream = null;
        }
    }

    public void setMode(final int mode) {
        this.mode = mode;
        rebuildEngine();
    }

    public void advanceProgress(final long n) {
        // Zero or negative counts are ignored, so processedSize never decreases and the listener
        // is not called.
        if (n <= 0) {
            return;
        }

        processedSize += n;

        // percent stays -1 when totalSize is 0 or less.
        int percent = -1;
        if (totalSize > 0) {
            // Example: processedSize 150 of totalSize 200 gives 15000 / 200 = 75. A processedSize
            // past totalSize is capped at 100.
            percent = (int) ((processedSize * 100L) / totalSize);
            if (percent > 100) {
                percent = 100;
            }
        }

        if (listener != null) {
            listener.onProgress(processedSize, percent);
        }
    }

    /**
     * Bytes are returned only when last is true; intermediate calls feed the engine and return an
     * empty array. A finished engine is re-initialised on the next call, so one session can run
     * several messages. A streaming engine then returns to state 1 and takes its key from macKey
     * again.
     */
    public byte[] transform(final byte[] bytes, final boolean last) {
        final int len = bytes.length;
        // Cleared on every call, so an intermediate call returns an empty array.
        resultBuffer.reset();

        try {
            // State 4 or 3 means the previous call ended a message. Re-initialising here lets the
            // same session start the next message without a rebuild.
            if (state == 4) {
                primaryEngine.initialize();
                state = 0;
            } else if (state == 3) {
                macEngine.initialize();
                state = 1;
            }
        } catch (final CryptoException e) {
            throw new ProtocolException(e);
        }

        // In state 1 the key is applied on this first chunk, before any data, and the state moves
        // to 2 so later chunks skip it. In state 0 with modes 17 to 20 the round count is set
        // before every chunk, so a pendingValue change between chunks reaches the engine.
        if (state == 1) {
            try {
                CryptoFactory.applyKey(macEngine, macKey.toByteArray());
                state = 2;
            } catch (final CryptoException e) {
                throw new ProtocolException(e);
            }
        } else if (state == 0 && mode <= 20 && mode >= 17) {
            ((Sha3Digest) primaryEngine).setRounds(pendingValue);
        }

        // On the last chunk, state 2 selects the streaming engine and any other state the primary
        // one. The chunk is fed, the output is extracted into resultBuffer, and the state moves to
        // 3 or 4 to mark the message done.
        if (last) {
            try {
                if (state == 2) {
                    macEngine.update(bytes, 0, len);
                    resultBuffer.append(CryptoFactory.extract(macEngine));
                    state = 3;
                } else {
                    primaryEngine.update(bytes, 0, len);
                    resultBuffer.append(CryptoFactory.extract(primaryEngine));
                    state = 4;
                }
            } catch (final Exception e) {
                throw new ProtocolException(0, ProtocolException.describe(e));
            }
        } else {
            // Intermediate chunks only feed the engine. Any failure becomes ProtocolException code
            // 0 carrying the cause's description.
            try {
                (state == 2 ? macEngine : primaryEngine).process(bytes, 0, len);
            } catch (final Exception e) {
                throw new ProtocolException(0, ProtocolException.describe(e));
            }
        }

        return resultBuffer.toByteArray();
    }

    public void rebuildEngine() {
        // Both engines are cleared first, so after any failure below no earlier engine remains in
        // place.
        primaryEngine = null;
        macEngine = null;
        // strictMode wins over useAltMode: the padding is 2 when strict, otherwise 3 with
        // useAltMode and 1 without it. Streaming modes do not use it.
        final int padding = strictMode ? 2 : (useAltMode ? 3 : 1);

        try {
            switch (mode) {
                case 0:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(124, 4, 106), padding);
                    primaryEngine.initialize();
                    break;
                case 1:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(128, 6, 4), padding);
                    primaryEngine.initialize();
                    break;
                case 2:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(134, 6, 65), padding);
                    primaryEngine.initialize();
                    break;
                case 3:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(140, 6, 61), padding);
                    primaryEngine.initialize();
                    break;
                case 4:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(146, 6, 27), padding);
                    primaryEngine.initialize();
                    break;
                case 5:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(172, 3, 87), padding);
                    primaryEngine.initialize();
                    break;
                case 6:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(175, 3, 49), padding);
                    primaryEngine.initialize();
                    break;
                case 7:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(178, 3, 15), padding);
                    primaryEngine.initialize();
                    break;
                case 8:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(181, 9, 43), padding);
                    primaryEngine.initialize();
                    break;
                case 9:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(190, 7, 75), padding);
                    primaryEngine.initialize();
                    break;
                case 10:
                    // Streaming modes return early with state 1 and skip the state = 0 at the end,
                    // so the next transform applies macKey before any data.
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(197, 7, 95));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 11:
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(217, 8, 6));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 12:
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(255, 10, 53));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 13:
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(225, 10, 95));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 14:
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(235, 10, 91));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 15:
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(245, 10, 29));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 16:
                    macEngine = CryptoFactory.createStreaming(StringTable.lookup(204, 13, 108));
                    macEngine.initialize();
                    state = 1;
                    return;
                case 17:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(265, 8, 18), padding);
                    primaryEngine.initialize();
                    break;
                case 18:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(273, 8, 11), padding);
                    primaryEngine.initialize();
                    break;
                case 19:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(281, 8, 18), padding);
                    primaryEngine.initialize();
                    break;
                case 20:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(289, 8, 43), padding);
                    primaryEngine.initialize();
                    break;
                case 21:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(152, 10, 5), padding);
                    primaryEngine.initialize();
                    break;
                case 22:
                    primaryEngine = CryptoFactory.create(StringTable.lookup(162, 10, 127), padding);
                    primaryEngine.initialize();
                    break;
                default:
                    // An unknown mode leaves both engines null and reports code 101.
                    state = 0;
                    throw new ProtocolException(101, StringTable.lookup(297, 21, 89));
            }
        } catch (final CryptoException e) {
            // Both engines null means creation itself failed; otherwise an engine was created and
            // its initialize call threw. Each case gets its own message.
            if (primaryEngine == null && macEngine == null) {
                throw new ProtocolException(101, StringTable.lookup(338, 21, 65));
            } else {
                throw new ProtocolException(101, StringTable.lookup(318, 20, 85));
            }
        }

        // Only primary modes reach this line.
        state = 0;
    }

    public int getEngineStatus() {
        // States 0 and 4 belong to a primary engine, and states 1 to 3 to the streaming engine.
        return CryptoFactory.statusOf((state == 0 || state == 4) ? primaryEngine : macEngine);
    }

    @Override
    public void onError(final int code, final String message) {
        // Without a listener the error is dropped.
        if (listener != null) {
            listener.onError(code, message);
        }
    }
}
