package app.crypto;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;
import com.twitter.hpack.HeaderListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * HEADERS frame (type 1) with its HPACK header block (RFC 7541, com.twitter:hpack). The
 * compression contexts (one encoder, one decoder) belong to the connection, owner.session.
 */
public class HeadersFrame extends BaseRecord {
	/** Connection-specific header names that HTTP/2 forbids (RFC 9113 §8.2.2). */
	public static String[] connectionHeaders = {"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"};

	private static final Map<Session, Encoder> ENCODERS = Collections.synchronizedMap(new WeakHashMap<Session, Encoder>());
	private static final Map<Session, Decoder> DECODERS = Collections.synchronizedMap(new WeakHashMap<Session, Decoder>());
	/** Start of a representation that the last fragment cut off. */
	private static final Map<Session, byte[]> PENDING = Collections.synchronizedMap(new WeakHashMap<Session, byte[]>());

	public Http2Connection owner;
	public boolean complete = false;
	/** HeaderField list of a parsed frame. */
	public Vector headers = new Vector();

	public HeadersFrame(Http2Connection owner) {
		this.owner = owner;
	}

	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		int start = (flags & 8) != 0 ? 1 : 0;
		int end = length - padLength();
		// PRIORITY: stream dependency (4) and weight (1) precede the block
		if ((flags & 0x20) != 0) start += 5;
		if (start > end) throw new ProtocolException(1, "HEADERS padding exceeds the frame");
		// A HEADERS frame starts a new header block; CONTINUATION frames go on with it
		startBlock(owner.session);
		headers = decode(payload, start, end - start, owner);
		complete = (flags & 4) != 0;
	}

	/** HPACK-encodes owner.pendingHeaders (names in lower case) as the payload. */
	@Override
	public byte[] encode() {
		Encoder encoder = encoderOf(owner.session);
		int tableSize = owner.session.headerTableSize;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// the peer's SETTINGS_HEADER_TABLE_SIZE bounds the encoder's table (size update in the block)
			if (tableSize >= 0 && tableSize != encoder.getMaxHeaderTableSize()) encoder.setMaxHeaderTableSize(out, tableSize);
			for (Object o : owner.pendingHeaders) {
				HeaderField h = (HeaderField) o;
				encoder.encodeHeader(out, h.name.toLowerCase().getBytes(StandardCharsets.UTF_8), h.value.getBytes(StandardCharsets.UTF_8), false);
			}
		}
		catch (IOException e) {
			throw new ProtocolException(e);
		}
		type = 1;
		payload = out.toByteArray();
		return super.encode();
	}

	public static Encoder encoderOf(Session session) {
		synchronized (ENCODERS) {
			Encoder e = ENCODERS.get(session);
			if (e == null) ENCODERS.put(session, e = new Encoder(4096));
			return e;
		}
	}

	/** The header list size is not limited on receipt; 4096 = the default SETTINGS_HEADER_TABLE_SIZE. */
	public static Decoder decoderOf(Session session) {
		synchronized (DECODERS) {
			Decoder d = DECODERS.get(session);
			if (d == null) DECODERS.put(session, d = new Decoder(Integer.MAX_VALUE, 4096));
			return d;
		}
	}

	/**
	 * Decodes a header block fragment with the connection's dynamic table; HeaderField list. The
	 * decoder is given whole representations only: a representation cut by a frame boundary waits
	 * for the next fragment (the HPACK decoder loses a representation split across two calls).
	 */
	public static Vector decode(byte[] block, int offset, int length, Http2Connection owner) {
		final Vector list = new Vector();
		byte[] held = PENDING.remove(owner.session);
		byte[] data = new byte[(held == null ? 0 : held.length) + length];
		if (held != null) System.arraycopy(held, 0, data, 0, held.length);
		System.arraycopy(block, offset, data, data.length - length, length);
		int whole = 0;
		while (whole < data.length) {
			int end = representationEnd(data, whole);
			if (end < 0) break;
			whole = end;
		}
		if (whole < data.length) PENDING.put(owner.session, java.util.Arrays.copyOfRange(data, whole, data.length));
		try {
			decoderOf(owner.session).decode(new ByteArrayInputStream(data, 0, whole), new HeaderListener() {
				@Override
				public void addHeader(byte[] name, byte[] value, boolean sensitive) {
					list.add(new HeaderField(new String(name, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8)));
				}
			});
		}
		catch (IOException e) {
			// COMPRESSION_ERROR (RFC 9113 §7)
			throw new ProtocolException(e, 9, "HPACK: " + e.getMessage());
		}
		return list;
	}

	/** A new header block begins (HEADERS, PUSH_PROMISE): nothing of an earlier one is carried on. */
	public static void startBlock(Session session) {
		PENDING.remove(session);
		decoderOf(session).endHeaderBlock();
	}

	/** End of the representation at pos (RFC 7541 §6), or -1 if it is not complete in b. */
	static int representationEnd(byte[] b, int pos) {
		int first = b[pos] & 0xFF;
		if ((first & 0x80) != 0) return integerEnd(b, pos, 7, null);
		if ((first & 0xE0) == 0x20) return integerEnd(b, pos, 5, null);
		int prefix = (first & 0x40) != 0 ? 6 : 4;
		int p = integerEnd(b, pos, prefix, null);
		// index 0: a literal name precedes the value
		if (p > 0 && (first & ((1 << prefix) - 1)) == 0) p = stringEnd(b, p);
		return p > 0 ? stringEnd(b, p) : -1;
	}

	static int stringEnd(byte[] b, int pos) {
		long[] len = new long[1];
		int p = integerEnd(b, pos, 7, len);
		return p > 0 && b.length - p >= len[0] ? p + (int) len[0] : -1;
	}

	/** End of a prefixed integer (RFC 7541 §5.1) at pos; its value goes to value[0]. */
	static int integerEnd(byte[] b, int pos, int prefix, long[] value) {
		if (pos >= b.length) return -1;
		int max = (1 << prefix) - 1;
		long v = b[pos++] & max;
		if (v == max) {
			int c, shift = 0;
			do {
				if (pos >= b.length) return -1;
				c = b[pos++] & 0xFF;
				v += (long) (c & 0x7F) << shift;
				shift += 7;
			} while ((c & 0x80) != 0 && shift < 63);
		}
		if (value != null) value[0] = v;
		return pos;
	}
}
