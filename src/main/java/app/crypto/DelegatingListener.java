/*
 * Passes each overridden listener callback to the owning FtpConnection with its arguments
 * unchanged. handleBlock and handleMessage both go to onData, so the delegate cannot tell which of
 * them fired.
 */
package app.crypto;

public final class DelegatingListener extends ListenerBase
{
	/**
	 * This is set once in the constructor and receives every forwarded call.
	 */
	public final FtpConnection delegate;

	public DelegatingListener(BaseChannel port, Object channelId, FtpConnection owner)
	{
		super(port, channelId);

		delegate = owner;
	}

	@Override
	public void handleBlock(byte[] data, String senderIp, String localIp, String localPort, boolean[] wasBroadcast)
	{
		delegate.onData(data, senderIp, localIp, localPort, wasBroadcast);
	}

	@Override
	public void handleError(ProtocolException exception, Object channelId, Object routingInfo)
	{
		delegate.onError(exception, channelId, routingInfo);
	}

	@Override
	public void handleName(String packetData)
	{
		delegate.onName(packetData);
	}

	@Override
	public void handleMessage(byte[] message, String senderIp, String localIp, String localPort, boolean[] broadcastFlag)
	{
		delegate.onData(message, senderIp, localIp, localPort, broadcastFlag);
	}
}
