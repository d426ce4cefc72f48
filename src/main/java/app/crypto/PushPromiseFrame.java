/*
 * Parses an HTTP/2 PUSH_PROMISE payload into the promised stream ID and decoded header list, using
 * the owning connection's session for header decoding.
 */
package app.crypto;

import java.util.Vector;

/** PUSH_PROMISE frame (type 5): promised stream ID and a header block (HeaderField list). */
public class PushPromiseFrame extends BaseRecord {
	public Http2Connection owner;
	public int promisedStreamId = 0;
	public Vector headers = new Vector();

	public PushPromiseFrame(Http2Connection owner) {
		this.owner = owner;
	}

	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		// With PADDED (flag 8), byte 0 holds the pad length, so fields start at 1 and the padding
		// is cut from the end.
		int start = (flags & 8) != 0 ? 1 : 0;
		int end = length - padLength();
		if (start + 4 > end) throw new ProtocolException(1, "PUSH_PROMISE too short");
		promisedStreamId = CodecUtil.readUnsignedBE(payload, start, 4) & 0x7FFFFFFF;
		start += 4;
		HeadersFrame.startBlock(owner.session);
		headers = HeadersFrame.decode(payload, start, end - start, owner);
	}
}
