/*
 * Collects single bytes in a 1000-byte buffer and passes them, along with whole arrays, to an
 * optional OutputStream. Whenever an array is written or the object is flushed, the buffered bytes
 * are sent first, so the output keeps its order. When out is null, data is dropped.
 */
package app.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedOutput {
	public boolean closed;
	public boolean ownsStream;
	public boolean useHeader;
	public OutputStream out;
	public int count;
	public byte buffer[];
	public void flush() throws IOException {
		// With a length of 0, writeBytes only drains the buffer and never touches the null array.
		writeBytes(null, 0, 0);
		if (null != out)
			out.flush();
	}
	
	public BufferedOutput(OutputStream out) {
		new Vector<>();
		new Vector<>();
		closed = false;
		buffer = new byte[1000];
		count = 0;
		this.out = out;
	}

	/**
	 * A full buffer is written out before the byte is stored, so the buffer holds at most
	 * buffer.length bytes.
	 */
	public void writeByte(int i) throws IOException {
		
		if (count == buffer.length) {

			if (null != out)
				out.write(buffer, 0, buffer.length);

			count = 0;
		}

		buffer[count++] = (byte) i;
	}

	/**
	 * Any pending buffered bytes go out before the array so that earlier writeByte calls stay in
	 * order.
	 */
	public void writeBytes(byte[] byteArray, int off, int len) throws IOException {
		if (count != 0) {
			if (null != out)
				out.write(buffer, 0, count);
			count = 0;
		}
		if (len == 0)
			return;
		if (null != out)
			out.write(byteArray, off, len);
	}
	
}
