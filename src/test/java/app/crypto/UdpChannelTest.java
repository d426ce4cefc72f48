package app.crypto;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class UdpChannelTest {

	/** The channel's event hooks are for subclasses: this one records them. */
	static class Recorder extends UdpChannel {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();

		Recorder() {
			super(null, null);
			setLocalHost("127.0.0.1");
		}

		@Override
		public void onReceive(byte[] content, String host, int port) {
			got.add(new String(content) + "@" + host + ":" + port);
		}

		@Override
		public void onError(int code, String text) {
			got.add("error " + code);
		}
	}

	Recorder receiver = new Recorder(), sender = new Recorder();

	@After
	public void closeBoth() {
		receiver.close();
		sender.close();
	}

	static int code(Runnable r) {
		try {
			r.run();
		} catch (ProtocolException e) {
			return e.code;
		}
		return -1;
	}

	@Test
	public void datagramsArriveWithSenderAddressAndDeactivateStopsTheThread() throws Exception {
		receiver.setActive(true);
		sender.setRemoteHost("127.0.0.1");
		sender.setRemotePort(receiver.getLocalPort());
		sender.setActive(true);
		sender.sendData("ping".getBytes(), 0, 4);
		sender.sendData("xpongx".getBytes(), 1, 4);
		String from = "@127.0.0.1:" + sender.getLocalPort();
		assertEquals("ping" + from, receiver.got.poll(5, TimeUnit.SECONDS));
		assertEquals("pong" + from, receiver.got.poll(5, TimeUnit.SECONDS));

		assertEquals(104, code(() -> receiver.setActive(true)));
		assertEquals(106, code(() -> receiver.setLocalPort(1)));

		Thread thread = receiver.receiveThread;
		receiver.setActive(false);
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals(109, code(() -> receiver.sendData("x".getBytes(), 0, 1)));
		assertNull(receiver.got.poll());
	}
}
