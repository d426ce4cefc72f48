package app.crypto;

import java.io.ByteArrayOutputStream;

/** Records the byte arrays written to it. */
public class ProgressTracker {
	public ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void reset() {
		data.reset();
	}

	public void write(byte[] bytes) {
		data.write(bytes, 0, bytes.length);
	}

	public byte[] result() {
		return data.toByteArray();
	}
}
