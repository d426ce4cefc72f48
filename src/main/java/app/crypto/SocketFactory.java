/*
 * Groups the socket and file calls the channels need behind one interface: creating and connecting
 * datagram sockets, setting UDP and TCP buffer sizes, filling packet data and opening a file at a
 * given write position.
 */
package app.crypto;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/** Socket and file operations of the channels (UdpChannel.socketOps, BaseChannel.fileSystem). */
public interface SocketFactory {
	DatagramSocket createDatagramSocket(InetAddress address, int port, boolean flag) throws SocketException;

	boolean getReuse(DatagramSocket socket);

	void connectDatagram(DatagramSocket socket, InetAddress address, int port);

	void setUdpSendBuffer(DatagramSocket socket, int size) throws SocketException;

	void setUdpReceiveBuffer(DatagramSocket socket, int size) throws SocketException;

	void setTcpSendBuffer(Socket socket, int size) throws SocketException;

	void setTcpReceiveBuffer(Socket socket, int size) throws SocketException;

	/**
	 * Points the packet at length bytes of data, starting at offset.
	 */
	void setPacketData(DatagramPacket packet, byte[] data, int offset, int length);

	/** Opens a file for writing at position (resume / preallocation). */
	RandomAccessFile openFile(String path, long position) throws IOException;
}
