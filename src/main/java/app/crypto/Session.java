package app.crypto;

/**
 * A connection session. BigInt and RsaEngine hand it to CryptoFactory only as the random source
 * of a call; CryptoFactory draws from its own generator.
 */
public class Session {

	// HTTP/2 connection state (Http2Connection): RFC 9113 §6.5.2 defaults until the peer's SETTINGS.
	public int defaultWindowSize = 65535;
	public int initialWindowSize = 65535;
	/** Window of DATA the peer may still send on the connection. */
	public int sessionWindow = 65535;
	/** Window of DATA this side may still send on the connection. */
	public int connectionSendWindow = 65535;
	public int headerTableSize = 4096;
	public int enablePush = 1;
	public int maxConcurrentStreams = Integer.MAX_VALUE;
	public int maxFrameSize = 16384;
	public int maxHeaderListSize = Integer.MAX_VALUE;
	public LogSettings logger = new LogSettings();
	/** Where writeBytes sends encoded frames (the connection's socket stream). */
	public java.io.OutputStream output = null;

	/** Log switch: level >= 1 also dumps the headers sent. */
	public static class LogSettings {
		public int level = 0;
	}

	/** The peer's SETTINGS_MAX_HEADER_LIST_SIZE: the largest header list it accepts. */
	public void updateHeaderListLimit(int size) {
		maxHeaderListSize = size;
	}

	/** Sends encoded frames to output. */
	public void writeBytes(byte[] frame) {
		if (output == null) throw new ProtocolException(1, "no output stream");
		try {
			output.write(frame);
			output.flush();
		}
		catch (java.io.IOException e) {
			throw new ProtocolException(e);
		}
	}

	/**
	 * Event hook for subclasses: 0 = one header pair (Vector name, value), 1 = end of headers,
	 * 2 = DATA (byte[]), 3 = end of stream.
	 */
	public void dispatch(int code, Object arg) {
	}

	/** Log hooks for subclasses. */
	public void log(String message, String level) {
	}

	public void logDebug(String message, String level) {
	}
}
