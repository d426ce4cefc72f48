package app.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

// GZIP output stream: writes gzip header, deflate body, and trailer
public class GzipOutputStream extends CompressingOutputStream {
    // Optional modification time
    public long mtime = 0L;
    // Gzip comment field (optional)
    public String comment = "";
    // Gzip filename field (optional)
    public String fileName = "";
    // Charset used when encoding filename/comment
    public String charset = "";

    // Uncompressed data CRC32 for gzip footer
    public Crc32 crc = new Crc32();
    // Uncompressed byte count
    public long size;
    // Standard gzip magic bytes
    public static byte[] MAGIC = new byte[]{31, -117};

    // Create gzip output stream
    public GzipOutputStream(OutputStream stream) {
        this.outputBuffer = new BufferedOutput(stream);
        this.compressor = new DeflaterEngine(this.outputBuffer);
        this.headerWritten = false;
        this.size = 0L;
        this.charset = "";
    }

    // Gzip footer includes CRC32 and input size (mod 2^32)
    @Override
    public void writeFooter()
            throws IOException {
        // Masking with -1L keeps the low 32 bits, so a size of 2^32 + 5 writes 5.
        int word = (int)(this.crc.getValue() & -1L);
        this.writeInt32(word);
        word = (int)(this.size & -1L);
        this.writeInt32(word);
    }

    // Write gzip file header with optional comment/filename
    @Override
    public void writeHeader()
            throws IOException {
        // Gzip fixes the header order: magic, method 8 (deflate), flags, mtime, extra flags, OS
        // 255, then name, then comment.
        this.outputBuffer.writeBytes(MAGIC, 0, 2);
        this.outputBuffer.writeByte(8);
        int flags = 0;
        if (this.comment.length() > 0) {
            // Flag 16 announces a comment and flag 8 a file name. Each field is written,
            // zero-terminated, only when its flag is set.
            flags |= 16;
        }

        if (this.fileName.length() > 0) {
            flags |= 8;
        }

        this.outputBuffer.writeByte(flags);
        // A zero mtime is replaced by the current time in seconds and stored, so later headers
        // reuse it.
        if (this.mtime == 0L) {
            this.mtime = (new Date()).getTime() / 1000L;
        }

        this.writeInt32((int)(this.mtime & -1L));
        this.outputBuffer.writeByte(0);
        this.outputBuffer.writeByte(255);

        byte[] bytes;
        if (this.fileName.length() > 0) {
            if (CodecUtil.isNullOrEmpty(this.charset)) {
                // An empty charset falls back to the platform default.
                bytes = this.fileName.getBytes();
            } else {
                bytes = CodecUtil.encodeWithCharset(this.fileName, this.charset);
            }

            this.outputBuffer.writeBytes(bytes, 0, bytes.length);
            this.outputBuffer.writeByte(0);
        }

        if (this.comment.length() > 0) {
            if (CodecUtil.isNullOrEmpty(this.charset)) {
                bytes = this.comment.getBytes();
            } else {
                bytes = CodecUtil.encodeWithCharset(this.comment, this.charset);
            }

            this.outputBuffer.writeBytes(bytes, 0, bytes.length);
            this.outputBuffer.writeByte(0);
        }

    }

    @Override
    public void write(byte[] buffer, int offset, int length)
            throws IOException {
        super.write(buffer, offset, length);
        // CRC and size count the uncompressed bytes the caller passed, updated after they go to
        // the compressor.
        this.crc.update(buffer, offset, length);
        this.size += (long)length;
    }
}
