package app.crypto;

/** Receiver of a channel's events: blocks, names, messages and errors for one channel ID. */
public abstract class ListenerBase implements Sink {
	public BaseChannel port;
	public Object channelId;

	public ListenerBase(BaseChannel port, Object channelId) {
		this.port = port;
		this.channelId = channelId;
	}

	public abstract void handleError(ProtocolException error, Object channelId, Object routingInfo);

	public abstract void handleMessage(byte[] message, String senderIp, String localIp, String localPort, boolean[] flags);
}
