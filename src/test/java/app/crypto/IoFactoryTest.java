/*
 * Creates a UDP socket through SocketFactoryImpl, bound to loopback on a port picked by the
 * system, and checks that a receive-buffer request of 1000 leaves the size unchanged. It then
 * opens a 10000-byte file through IoFactory and through SocketFactoryImpl with various start
 * offsets and checks the resulting length and file pointer.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loopbackSocketBufferSizingAndFileResumeOrPreallocation() throws Exception {
		SocketFactoryImpl sockets = new SocketFactoryImpl();
		try (DatagramSocket s = sockets.createDatagramSocket(InetAddress.getByName("127.0.0.1"), 0, false)) {
			assertEquals("127.0.0.1", s.getLocalAddress().getHostAddress());
			assertTrue(s.getLocalPort() > 0);
			int before = s.getReceiveBufferSize();
			sockets.setUdpReceiveBuffer(s, 1000);
			assertEquals(before, s.getReceiveBufferSize());
		}

		File f = tmp.newFile("data.bin");
		Files.write(f.toPath(), new byte[10000]);
		// A nonzero offset cuts the 10000-byte file to that length and leaves the pointer at its
		// end, ready to append.
		try (RandomAccessFile raf = new IoFactory().openFile(f.getPath(), 5000)) {
			assertEquals(5000, raf.length());
			assertEquals(5000, raf.getFilePointer());
		}
		// Offset 0 empties the file.
		new IoFactory().openFile(f.getPath(), 0).close();
		assertEquals(0, f.length());

		// The file is empty by now, so reaching length 3000 shows that the same call also extends
		// a file up to the offset.
		try (RandomAccessFile raf = sockets.openFile(f.getPath(), 3000)) {
			assertEquals(3000, raf.length());
			assertEquals(3000, raf.getFilePointer());
		}
	}
}
