/*
 * Compresses or decompresses byte arrays in a stream format chosen by format, and hands each
 * produced block to an optional listener and, while recording is on, to recorder. flushOutput
 * writes pendingInput through an output stream that wrapOutput builds over outBuffer. processInput
 * passes pendingInput through a filter into deflateBuffer and reads it back through an input
 * stream built by wrapInput. Both methods consume pendingInput and keep their streams between
 * calls, so a caller sets pendingInput before each call and passes finish true to close the
 * output.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionSession extends ClientContext {
    /**
     * Static, so its value is shared by every session. wrapOutput and wrapInput compare format
     * with it only after the fixed values 2 and 1.
     */
    public static int formatDeflate;
    public PassThroughFilter engine;
    public int format = 0;
    public byte[] pendingInput = null;
    public ProtocolListener listener = null;
    public ByteArrayOutputStream outBuffer = null;
    public OutputStream outStream = null;
    public DeflateBuffer deflateBuffer = null;
    public InflaterStream inputStream = null;
    public boolean recording = false;
    public ProgressTracker recorder = new ProgressTracker();
    /**
     * wrapOutput clamps this to 1..6 when the compressor's strategy is a LevelTable.
     */
    public int level = 4;
    public boolean useZlibHeader = false;

    public CompressionSession(final Object listener, final Object owner) {
        super(owner);
        if (listener instanceof ProtocolListener) {
            this.listener = (ProtocolListener) listener;
        }
    }

    @Override
    public void onError(final int code, final String message) {
        if (this.listener != null) {
            this.listener.onError(code, message);
        }
    }

    public void processInput() {
        try {
            if (deflateBuffer == null) {
                deflateBuffer = new DeflateBuffer();
            }

            // The filter is chosen once per session from format and then kept, so a later change
            // of format does not replace it.
            if (engine == null) {
                engine = (2 == format) ? new FrameDecoder() : (1 == format ? new ZeroSink() : new PassThroughFilter());
            }

            // let the filter consume the input while its status is non-zero
            if (engine.bytesNeeded != 0) {
                // filter returns the offset where its own input ends. Once bytesNeeded reaches 0,
                // the rest of the array goes to deflateBuffer. Otherwise pendingInput is cleared
                // and the call returns without reading anything.
                final int offset = engine.filter(pendingInput, 0, pendingInput.length);
                if (engine.bytesNeeded == 0) {
                    deflateBuffer.stream.write(pendingInput, offset, pendingInput.length - offset);
                    pendingInput = null;
                } else {
                    pendingInput = null;
                    return;
                }
            }

            if (pendingInput != null && pendingInput.length > 0) {
                deflateBuffer.stream.write(pendingInput);
                pendingInput = null;
            }

            if (inputStream == null) {
                // Created on first use over deflateBuffer and kept, so later calls continue
                // reading the same stream.
                inputStream = wrapInput(deflateBuffer);
                inputStream.headerless = true;
                inputStream.checksum = true;
            }

            // Reads in chunks of up to 1 MiB and copies each chunk into an array of its exact size
            // before it is recorded or passed to the listener.
            final byte[] buffer = new byte[1048576];

            // The loop ends when available reports 0 or a read returns no bytes.
            while (inputStream.available() > 0) {
                final int count = inputStream.read(buffer, 0, buffer.length);
                if (count <= 0) {
                    break;
                }

                if (count > 0) {
                    final byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);

                    if (recording) {
                        recorder.write(data);
                    }

                    if (listener != null) {
                        listener.onInput(data);
                    }
                }
            }

            // drop the bytes already consumed from the buffer (0..position, position + 1 of them)
            if (deflateBuffer.position >= 0 && deflateBuffer.stream.length > 0) {
                // Resetting position to -1 marks that nothing consumed remains, so the next call
                // does not remove the same bytes again.
                deflateBuffer.stream.remove(0, deflateBuffer.position + 1);
                deflateBuffer.position = -1;
            }
        } catch (final IOException e) {
            throw new ProtocolException(e);
        }
    }

    public final OutputStream wrapOutput(final OutputStream stream) {
        // Returns null when format matches none of 2, 1 and formatDeflate.
        final CompressingOutputStream args = (2 == format)
                ? new GzipOutputStream(stream)
                : (1 == format
                ? new RawDeflaterStream(stream)
                : formatDeflate == format
                ? new CompressingOutputStream(stream)
                : null);

        if (args != null) {
            if (args.outputBuffer != null) {
                args.outputBuffer.useHeader = useZlibHeader;
            }

            // The clamping works on this local copy, so the level field itself never changes.
            int level = this.level;
            final DeflateStrategy strategy = args.compressor.strategy;
            // Levels are clamped to 1..6 and the table is indexed from 0, hence level - 1.
            // Example: level 0 becomes 1 and picks levels[0], while level 9 becomes 6 and picks
            // levels[5].
            if (strategy instanceof LevelTable) {
                level = (level < 1 ? 1 : (level > 6 ? 6 : level));
                ((LevelTable) strategy).current = ((LevelTable) strategy).levels[level - 1];
            }
        }

        return args;
    }

    public final InflaterStream wrapInput(final InputStream stream) {
        try {
            final InflaterStream args;
            if (2 == format) {
                args = new GzipInputStream(stream);
            } else if (1 == format) {
                final ZlibInputStream zlibStream = new ZlibInputStream(stream, false);
                zlibStream.headerCheck = true;
                args = zlibStream;
            } else if (formatDeflate == format) {
                args = new InflaterStream(stream);
            } else {
                args = null;
            }

            if (args != null) {
                args.useHeader = useZlibHeader;
            }

            return args;
        } catch (final IOException e) {
            throw new ProtocolException(e);
        }
    }

    public void flushOutput(final boolean finish) {
        byte[] result = null;
        try {
            // The output stream is built on first use and kept across calls until finish closes
            // it; outBuffer is reused if it already exists.
            if (outStream == null) {
                if (outBuffer == null) {
                    outBuffer = new ByteArrayOutputStream();
                }
                outStream = wrapOutput(outBuffer);
            }

            if (pendingInput != null && pendingInput.length > 0) {
                outStream.write(pendingInput, 0, pendingInput.length);
                pendingInput = null;
            }

            // Closing on finish lets the compressing stream write its final data into outBuffer
            // before the buffer is read below.
            if (finish) {
                outStream.flush();
                outStream.close();
                outStream = null;
            }

            result = outBuffer.toByteArray();
            if (result != null && result.length > 0) {
                if (recording) {
                    recorder.write(result);
                }

                if (listener != null) {
                    listener.onOutput(result);
                }
            }

            // After finish, outStream and outBuffer are both null, so the next call starts a new
            // compressed stream. Otherwise the buffer is emptied so each call reports only its own
            // new bytes.
            if (finish) {
                outBuffer = null;
            } else {
                outBuffer.reset();
            }
        } catch (final IOException e) {
            throw new ProtocolException(e);
        }
    }
}
