package app.crypto;

/**
 * Engine of a transfer connection (FileTarget's base; PendingCall and DelegatingListener hand
 * events to it): the lock, the current request, the last error and the data hand-over. The event
 * methods are hooks for subclasses; no wire protocol is spoken here.
 */
public class FtpConnection extends BaseChannel {

	/** The current request; token is its identity, a completion for another token is stale. */
	public static class RequestState {
		public Object token = new Object();
	}

	public Object owner;
	public RequestState state = new RequestState();
	public ProtocolException lastError = null;
	public boolean transferEnabled = false;
	public boolean reconnecting = false;
	public boolean active = false;
	public int timeout = 0;
	public int pasvAttempts = 0;
	public int configuredPasvAttempts = 0;
	public int port = 0;
	public int level = 0;
	/** While non-null, data is not handed to the writer (FileTarget.writeChunk). */
	public Object notify = null;

	public FtpConnection(Object owner, Object unused, Object context) {
		super(context);
		this.owner = owner;
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public boolean isClosed() {
		synchronized (lock) {
			return !active;
		}
	}

	public void setActive(boolean enable) {
		synchronized (lock) {
			active = enable;
		}
	}

	/** Ends the connection; a request still running becomes stale. */
	public void disconnect(boolean force, boolean notifyOwner) {
		synchronized (lock) {
			active = false;
			reconnecting = false;
			state.token = new Object();
		}
	}

	/** Starts a new request: its token replaces the old one, the last error is dropped. */
	public void reset() {
		synchronized (lock) {
			state.token = new Object();
			lastError = null;
			level = 0;
		}
	}

	/** Hands data on in chunks of at most chunkSize bytes, each through onTransferred. */
	public void sendData(byte[] data, int offset, int length, int flags, int chunkSize) {
		for (int pos = offset; pos < offset + length; pos += chunkSize) {
			int n = Math.min(chunkSize, offset + length - pos);
			onTransferred(n, java.util.Arrays.copyOfRange(data, pos, pos + n));
			afterTransfer();
		}
	}

	public void setError(ProtocolException error) {
		lastError = error;
	}

	// Hooks for subclasses.
	public void fastOpen() {
	}

	/** Data of the given length was transferred. */
	public void onTransferred(int length, byte[] data) {
	}

	public void onDataLine(ProtocolException error) {
	}

	public void postMessage(String message) {
	}

	public void finishWithError(ProtocolException error) {
	}

	public void bytesRead(String label, ProtocolException error) {
	}

	public void getPendingLine(ProtocolException error, Object result, Object extra, boolean done) {
	}

	public void onProxyLine(byte[] data, String alias, String subject, String message, boolean[] flags) {
	}

	public void getRequestBody(ProtocolException error) {
	}

	public void reportError(ProtocolException error) {
	}

	public void onData(byte[] data, String senderIp, String localIp, String localPort, boolean[] flags) {
	}

	public void onError(ProtocolException error, Object channelId, Object routingInfo) {
	}

	public void onName(String name) {
	}
}
