/*
 * Drives two loopback UDP channels, a receiver and a sender, through their setters and overridden
 * hooks, and checks what arrives. Recorder turns onReceive and onError into strings on a blocking
 * queue and releases a semaphore after each transfer, so tests can wait with a timeout instead of
 * sleeping. connect must run before any send: it activates the receiver first so its local port
 * can be read, then aims the sender at that port. Both channels are closed after every test.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class UdpChannelTest {

	/** The channel's event hooks are for subclasses: this one records them. */
	static class Recorder extends UdpChannel {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		final Semaphore transfers = new Semaphore(0);
		/** A receive-buffer size set right after the next transfer, as another thread might. */
		int growTo;

		Recorder() {
			super(null, null);
			setLocalHost("127.0.0.1");
		}

		@Override
		public void onReceive(byte[] content, String host, int port) {
			got.add(new String(content) + "@" + host + ":" + port);
		}

		@Override
		public void afterTransfer() {
			// Applies the pending size once, from the hook that runs after a transfer, and clears
			// it so later transfers leave the buffer alone.
			if (growTo > 0) {
				setReceiveBufferSize(growTo);
				growTo = 0;
			}
			// Released after every transfer, including one whose datagram is held back, which is
			// how the held-datagram test knows the read happened.
			transfers.release();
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

	/**
	 * Runs r and returns the code of the ProtocolException it throws, or -1 when it returns
	 * normally, so an unexpected success fails the code comparison; other exceptions propagate.
	 */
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
		connect();
		sender.sendData("ping".getBytes(), 0, 4);
		// Sends the 4 bytes from offset 1 of "xpongx", so only "pong" may arrive, which checks
		// that offset and length are honoured.
		sender.sendData("xpongx".getBytes(), 1, 4);
		String from = "@127.0.0.1:" + sender.getLocalPort();
		assertEquals("ping" + from, receiver.got.poll(5, TimeUnit.SECONDS));
		assertEquals("pong" + from, receiver.got.poll(5, TimeUnit.SECONDS));

		// Activating an already active channel is expected to fail with 104, and changing the
		// local port while active with 106.
		assertEquals(104, code(() -> receiver.setActive(true)));
		assertEquals(106, code(() -> receiver.setLocalPort(1)));

		// Captured before deactivating so the test can join the thread afterwards.
		Thread thread = receiver.receiveThread;
		receiver.setActive(false);
		thread.join(2000);
		assertFalse(thread.isAlive());
		// Once inactive, sending must fail with 109, and no further datagram may have been
		// delivered.
		assertEquals(109, code(() -> receiver.sendData("x".getBytes(), 0, 1)));
		assertNull(receiver.got.poll());
	}

	void connect() {
		receiver.setActive(true);
		sender.setRemoteHost("127.0.0.1");
		sender.setRemotePort(receiver.getLocalPort());
		sender.setActive(true);
	}

	@Test
	public void datagramHeldWhileNotReadyIsNotDeliveredAfterDeactivate() throws Exception {
		// With ready false, the datagram is read (the transfer semaphore proves it) but held;
		// deactivating must then drop it rather than deliver it.
		receiver.setReady(false);
		connect();
		sender.sendData("held".getBytes(), 0, 4);
		assertTrue(receiver.transfers.tryAcquire(5, TimeUnit.SECONDS));
		Thread thread = receiver.receiveThread;
		receiver.setActive(false);
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertNull(receiver.got.poll());
	}

	@Test
	public void receiveBufferGrownWhileADatagramIsReceived() throws Exception {
		// Makes afterTransfer resize the buffer right after the first datagram, so the second one
		// is received through the resized buffer.
		receiver.growTo = 4096;
		connect();
		String from = "@127.0.0.1:" + sender.getLocalPort();
		sender.sendData("one".getBytes(), 0, 3);
		assertEquals("one" + from, receiver.got.poll(5, TimeUnit.SECONDS));
		sender.sendData("two".getBytes(), 0, 3);
		assertEquals("two" + from, receiver.got.poll(5, TimeUnit.SECONDS));
	}
}
