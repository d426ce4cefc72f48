/*
 * Compresses written bytes through a DeflaterEngine into a BufferedOutput that wraps the target
 * stream. write calls writeHeader once and then feeds data; flush runs the engine to a sync point
 * and byte-aligns the output; close drains the final block, calls writeFooter and closes the
 * target only when the buffer owns it. Once closed, write and flush throw IOException.
 */
package app.crypto;

import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends OutputStream {
    public boolean closed = true;
    public DeflaterEngine compressor = null;
    public boolean headerWritten = false;
    public BufferedOutput outputBuffer = null;

    public CompressingOutputStream() {
        this.outputBuffer = null;
        this.compressor = null;
        this.closed = false;
    }

    public CompressingOutputStream(OutputStream output) {
        this.outputBuffer = new BufferedOutput(output);
        this.compressor = new DeflaterEngine(this.outputBuffer);
        this.headerWritten = false;
        this.closed = false;
    }

    /**
     * Empty here; close calls it after the last compressed bytes are flushed.
     */
    public void writeFooter() throws IOException {
    }

    @Override
    public void close() throws IOException {
        if (!this.closed) {
            // A stream closed without any write still gets writeHeader before its final block.
            if (!this.headerWritten) {
                writeHeader();
            }
            DeflaterEngine deflaterEngine = this.compressor;
            // State 1 asks the strategy to finish, and stepping continues until it reports state 2
            // and the bit writer is empty.
            deflaterEngine.strategy.state = 1;
            while (!(deflaterEngine.strategy.state == 2 && deflaterEngine.strategy.bitWriter.isEmpty())) {
                deflaterEngine.step();
            }
            deflaterEngine.output.flush();
            writeFooter();
            this.outputBuffer.flush();
            BufferedOutput buffered = this.outputBuffer;
            buffered.writeBytes(null, 0, 0);
            OutputStream target = buffered.out;
            // Only a stream marked ownsStream is closed; otherwise it stays open for the caller.
            if (target != null && buffered.ownsStream) {
                target.close();
            }
            // Set last, so a second close does nothing.
            this.closed = true;
        }
    }

    public void writeInt32(int value) throws IOException {
        DeflaterEngine deflaterEngine = this.compressor;
        // The low 16 bits go first and then value >> 16, so 0x12345678 passes 0x1234 to the second
        // call.
        deflaterEngine.writeShort(value);
        deflaterEngine.writeShort(value >> 16);
    }

    @Override
    public void flush() throws IOException {
        if (this.closed) {
            throw new IOException(StringDecoder.text(59, 33, 92));
        }
        DeflaterEngine deflaterEngine = this.compressor;
        // State 3 requests a flush. A step that returns 0 or less without finishing made no
        // progress, so the loop throws instead of spinning.
        deflaterEngine.strategy.state = 3;
        while (true) {
            if (deflaterEngine.strategy.isFinished()) {
                break;
            } else if (deflaterEngine.step() <= 0 && !deflaterEngine.strategy.isFinished()) {
                throw new ProtocolException(199, StringDecoder.message(24, 28, 20));
            }
        }
        DeflateStrategy deflateStrategy = deflaterEngine.strategy;
        byte[] outBuffer = deflaterEngine.outBuffer;
        int bytesAvailable = outBuffer.length;
        // emit an empty stored block to byte-align the output
        if (deflateStrategy.bitWriter.bitCount > 0) {
            // Three zero bits form a non-final stored-block header, flushBits pads to a byte
            // boundary, and LEN 0 is followed by its complement 65535.
            deflateStrategy.bitWriter.writeBits(0, 3);
            deflateStrategy.bitWriter.flushBits();
            deflateStrategy.bitWriter.writeBits(0, 16);
            deflateStrategy.bitWriter.writeBits(65535, 16);
        }
        // Reads at most outBuffer.length pending bytes.
        int bytesWritten = deflateStrategy.bitWriter.read(outBuffer, 0, bytesAvailable);
        if (bytesWritten > 0) {
            deflaterEngine.output.writeBytes(deflaterEngine.outBuffer, 0, bytesWritten);
        }
        deflaterEngine.output.flush();
        this.outputBuffer.flush();
    }

    public void writeHeader() throws IOException {
    }

    @Override
    public void write(int value) throws IOException {
        write(new byte[]{(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (this.closed) {
            throw new IOException(StringDecoder.text(0, 33, 127));
        } else if (offset < 0 || offset + length > buffer.length) {
            throw new ArrayIndexOutOfBoundsException(StringDecoder.text(33, 26, 115));
        } else {
            // The header is written once, before the first data reaches the compressor.
            if (!this.headerWritten) {
                writeHeader();
                this.headerWritten = true;
            }
            this.compressor.feed(buffer, offset, length);
        }
    }
}
