/*
 * Connects two Http2Connection instances back to back through Peer sessions, whose writeBytes
 * feeds each frame straight into the other connection's receiveBytes. Every send is therefore
 * parsed and dispatched on the other side before the call returns. Tests compare the dispatched
 * code:argument events, the connection state numbers, and exact frame bytes against the standard
 * 9-byte HTTP/2 frame header (3 length bytes, type, flags, 4-byte stream id). One test cuts a
 * header block at every position between a HEADERS and a CONTINUATION frame. Another unlinks the
 * peer so frames can be fed in by hand and replies inspected.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

public class Http2ConnectionTest {

	/** A session whose frames go straight into the other side's receiveBytes. */
	static class Peer extends Session {
		Http2Connection other;
		final List<String> events = new ArrayList<>();
		final List<byte[]> written = new ArrayList<>();

		@Override
		public void writeBytes(byte[] frame) {
			written.add(frame);
			// With other set to null, replies are only collected in written, not sent back.
			if (other != null) other.receiveBytes(frame, frame.length);
		}

		@Override
		public void dispatch(int code, Object arg) {
			// byte[] arguments are turned into strings so data payloads compare as text.
			events.add(code + ":" + (arg instanceof byte[] ? new String((byte[]) arg) : arg));
		}
	}

	static Vector<String> pairs(String... s) {
		return new Vector<>(Arrays.asList(s));
	}

	static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	/**
	 * JUnit creates a new test instance for each test, so each test starts with a fresh pair,
	 * cross-linked by the initializer block below.
	 */
	Peer a = new Peer(), b = new Peer();
	Http2Connection ca = new Http2Connection(a), cb = new Http2Connection(b);
	{
		a.other = cb;
		b.other = ca;
	}

	@Test
	public void headersDataPingAndFrameBodiesCrossBackToBack() {
		ca.sendHeaders(pairs(":method", "GET", "x-key", "v1"), false);
		// Each header pair is dispatched as its own 0 event, followed by a 1 event; without
		// end-stream, no further event follows.
		assertEquals(Arrays.asList("0:[:method, GET]", "0:[x-key, v1]", "1:"), b.events);
		assertEquals(1, ca.state);
		assertEquals(1, cb.state);

		ca.sendPing();
		byte[] ping = a.written.get(a.written.size() - 1);
		byte[] ack = b.written.get(b.written.size() - 1);
		// Byte 3 of the reply is the type (6, PING) and byte 4 the flags (1, ACK); the 8 bytes
		// after the 9-byte header must echo the ping's.
		assertEquals(6, ack[3]);
		assertEquals(1, ack[4]);
		assertArrayEquals(Arrays.copyOfRange(ping, 9, 17), Arrays.copyOfRange(ack, 9, 17));

		DataFrame data = new DataFrame();
		data.streamId = 1;
		data.flags = 1;
		data.payload = "hello".getBytes();
		ca.sendFrame(data);
		// Indexes 3 and 4 come after the three header events; flag 1 ends the stream, so the data
		// event is followed by a 3 event and the receiver's state becomes 4.
		assertEquals(Arrays.asList("2:hello", "3:"), b.events.subList(3, 5));
		assertEquals(4, cb.state);

		IntegerPacket rst = new IntegerPacket();
		rst.streamId = 1;
		rst.value = 8;
		// Length 4, type 3 (RST_STREAM), flags 0, stream 1, then the 32-bit value 8.
		assertArrayEquals(hex("00 00 04 03 00 00 00 00 01 00 00 00 08"), rst.encode());
		IntegerPacket rst2 = new IntegerPacket();
		rst2.parse(hex("00 00 04 03 00 00 00 00 01 00 00 00 08"));
		assertEquals(8, rst2.value);

		VersionedRecord pri = new VersionedRecord();
		pri.streamId = 3;
		pri.version = 0x80000001;
		pri.flags = 16;
		// Length 5, type 2, stream 3; version goes out as the four bytes 80 00 00 01 and flags as
		// the single byte 10, which parse reads back unchanged.
		byte[] priBytes = hex("00 00 05 02 00 00 00 00 03 80 00 00 01 10");
		assertArrayEquals(priBytes, pri.encode());
		VersionedRecord pri2 = new VersionedRecord();
		pri2.parse(priBytes);
		assertEquals(0x80000001, pri2.version);
		assertEquals(16, pri2.flags);
		assertEquals(3, pri2.streamId);
	}

	@Test
	public void trailersCarryOnlyNewHeadersAndFinalEndStreamClosesTheStream() {
		ca.sendHeaders(pairs("x-a", "1", "connection", "close"), false);
		// The connection pair never reaches the peer, and this second call delivers only x-t; its
		// end-stream flag adds the 3 event.
		ca.sendHeaders(pairs("x-t", "2"), true);
		assertEquals(Arrays.asList("0:[x-a, 1]", "1:", "0:[x-t, 2]", "1:", "3:"), b.events);
		// The side that ended its stream is at 5 and the receiver at 4; once cb replies with
		// end-stream, both read 6.
		assertEquals(5, ca.state);
		assertEquals(4, cb.state);

		cb.sendHeaders(pairs(":status", "200"), true);
		assertEquals(6, cb.state);
		assertEquals(Arrays.asList("0:[:status, 200]", "1:", "3:"), a.events);
		assertEquals(6, ca.state);
		// headers already sent are not sent twice: a second stream would only send the new ones
		assertEquals(0, ca.pendingHeaders.size());
	}

	@Test
	public void headerBlockSplitAnywhereBetweenHeadersAndContinuation() {
		// A separate connection's pendingHeaders supply the fields that HeadersFrame encodes.
		HeadersFrame h = new HeadersFrame(new Http2Connection(new Peer()));
		h.owner.pendingHeaders.add(new HeaderField("x-long", "a value long enough to split"));
		h.owner.pendingHeaders.add(new HeaderField("x-b", "c"));
		// Skipping the 9-byte frame header leaves only the encoded header block, length bytes
		// long.
		byte[] block = Arrays.copyOfRange(h.encode(), 9, h.length + 9);
		// Cuts from 1 to block.length-1 leave bytes in both frames, so the split falls both
		// between fields and inside a name or a value.
		for (int cut = 1; cut < block.length; cut++) {
			Peer p = new Peer();
			Http2Connection c = new Http2Connection(p);
			BaseRecord first = new BaseRecord();
			// Type 1 is HEADERS; the receiver must hold the partial block until the following
			// frame's flag 4 (END_HEADERS) completes it, and then dispatch as if it had come in
			// one piece.
			first.type = 1;
			first.streamId = 1;
			first.payload = Arrays.copyOf(block, cut);
			c.receiveBytes(first.encode(), cut + 9);
			RecordBlock rest = new RecordBlock(c);
			rest.streamId = 1;
			rest.flags = 4;
			rest.encoded = Arrays.copyOfRange(block, cut, block.length);
			c.receiveBytes(rest.encode(), block.length - cut + 9);
			assertEquals("cut " + cut, Arrays.asList("0:[x-long, a value long enough to split]", "0:[x-b, c]", "1:"), p.events);
		}
	}

	@Test
	public void settingsWindowUpdatesAndReset() {
		a.other = null;
		ca.sendHeaders(pairs("a", "b"), false);
		// SETTINGS with one 6-byte entry: identifier 4 and value 0x0000ffff = 65535; the reply
		// checked next is an empty SETTINGS frame with flag 1 (ACK).
		ca.receiveBytes(hex("00 00 06 04 00 00 00 00 00 00 04 00 00 ff ff"), 15);
		assertEquals(65535, a.initialWindowSize);
		assertArrayEquals(hex("00 00 00 04 01 00 00 00 00"), a.written.get(a.written.size() - 1));

		byte[] frame = new byte[9 + 40000];
		// The header declares length 0x9c40 = 40000, type 0 (DATA), flags 0, stream 1.
		System.arraycopy(hex("00 9c 40 00 00 00 00 00 01"), 0, frame, 0, 9);
		// split across two reads: the rest stays buffered until it is complete
		ca.receiveBytes(Arrays.copyOf(frame, 100), 100);
		assertEquals(0, a.events.size());
		ca.receiveBytes(Arrays.copyOfRange(frame, 100, frame.length), frame.length - 100);
		assertEquals("2:" + new String(new byte[40000]), a.events.get(0));
		int n = a.written.size();
		// After the data is consumed, two WINDOW_UPDATE frames (type 8) return 0x9c40 = 40000
		// bytes of credit, first for stream 1 and then for stream 0.
		assertArrayEquals(hex("00 00 04 08 00 00 00 00 01 00 00 9c 40"), a.written.get(n - 2));
		assertArrayEquals(hex("00 00 04 08 00 00 00 00 00 00 00 9c 40"), a.written.get(n - 1));

		try {
			// An RST_STREAM for stream 1 raises code 162, and the state then reads 6.
			ca.receiveBytes(hex("00 00 04 03 00 00 00 00 01 00 00 00 08"), 13);
			fail();
		} catch (ProtocolException e) {
			assertEquals(162, e.code);
		}
		assertEquals(6, ca.state);
		assertEquals("OK", Http2Connection.statusText(200));
	}
}
