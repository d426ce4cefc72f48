/*
 * Applies socket buffer sizes, binds and connects datagram sockets, and opens files pre-sized for
 * reading and writing. Buffer requests of 2048 bytes or less are ignored, so the socket keeps its
 * current size. Any failure while opening a file is passed on unchanged as an unchecked throw.
 */
package app.crypto;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketFactoryImpl implements SocketFactory {
	@Override
	public boolean getReuse(DatagramSocket socket) { return false; }

	@Override
	public void setUdpReceiveBuffer(DatagramSocket socket, int size) throws SocketException {
		// Example: 2048 is skipped, while 2049 is applied.
		if (size > 2048) {
			socket.setReceiveBufferSize(size);
		}	}
	@Override
	public void setUdpSendBuffer(DatagramSocket socket, int size) throws SocketException {
		if (size > 2048) {
			socket.setSendBufferSize(size);
		}	}
	@Override
	public void setTcpReceiveBuffer(Socket socket, int size) throws SocketException {
		if (size > 2048) {
			socket.setReceiveBufferSize(size);
		}	}
	@Override
	public void setTcpSendBuffer(Socket socket, int size) throws SocketException {
		if (size > 2048) {
			socket.setSendBufferSize(size);
		}	}
	@Override
	public void setPacketData(DatagramPacket packet, byte[] b, int offset, int length) {
		packet.setData(b, offset, length);
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress bindAddress, int port, boolean filterOutLocal) throws SocketException {
		// filterOutLocal is not used; the socket is bound only to the given port and address.
		return new DatagramSocket(port, bindAddress);
	}
	
	@Override
	public RandomAccessFile openFile(String path, long size)  {
		try {
			RandomAccessFile ra = new RandomAccessFile(path, "rw");
			// After seeking to size and setting the length to size, the file is exactly size bytes
			// long and the pointer sits at its end.
			ra.seek(size);
			ra.setLength(size);
			return ra;
		} catch (Throwable c) {
			// Checked IOExceptions come out here without the method declaring them. The throw
			// keyword lets the compiler treat this path as ending.
			throw rethrow(c);
		}
	}
	
	@Override
	public void connectDatagram(DatagramSocket socket, InetAddress peerAddress, int peerPort) {

		socket.connect(peerAddress, peerPort);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At the call site T is inferred as an unchecked type, so the cast is not checked and the
		// original throwable is thrown as it is.
		throw (T) thrown;
	}
}
