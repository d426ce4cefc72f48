package app.crypto;

/** Base of the channel components (JsonWriter): context object, text settings and the option hook. */
public class BaseChannel {
	public Object context;
	public ChannelSettings settings = new ChannelSettings();

	public BaseChannel(Object context) {
		this.context = context;
	}

	/** Option hook: a bare entry reads a setting, "name=value" sets it; no option is known here. */
	public String dispatch(ConfigEntry config) {
		return "";
	}

	/** Ends the current work; nothing is held here. */
	public void finish(boolean force) {
	}

	// Members of the transport channels (UdpChannel, FtpConnection).
	/** Guards a channel's state; its receive thread waits on it. */
	public Object lock = new Object();
	/** Whether a channel's receive thread is a daemon thread. */
	public boolean daemon = true;
	/** Socket operations of this channel. */
	public SocketFactory socketOps = new SocketFactoryImpl();
	/** File operations of all channels (resume opens the file cut back to the resume offset). */
	public static SocketFactory fileSystem = new IoFactory();

	/** Releases the channel; nothing is held here. */
	public void close() {
	}

	/** Error event hook. */
	public void onError(int code, String text) {
	}

	/** Hook run after each datagram or block sent or received. */
	public void afterTransfer() {
	}

	/** Time-to-live of the channel's packets; channels that have one override both. */
	public void setTtl(int ttl) {
		throw new UnsupportedOperationException();
	}

	public int getTtl() {
		throw new UnsupportedOperationException();
	}
}
