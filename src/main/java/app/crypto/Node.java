package app.crypto;

import java.util.Arrays;

/**
 * ASN.1 node: an incremental BER parser into typed nodes and a DER encoder through DerNode.
 * A plain Node is the generic (ANY) node: it keeps its content octets and writes them back under its tag.
 * Subclasses read their parts in a content hook and write them in writeTo.
 */
public class Node {
	/** Expected tag, under the names the subclasses use; each class reads its own name. A node whose tag is 0
	 * (the generic node) takes the tag it reads. */
	public int tag;
	public int tagNumber;
	public int type;
	public int typeTag;
	/** Tag read by the last header (flags also for each segment header). */
	public int defaultTag;
	public int flags;
	/** Content octets (both names hold the same array). */
	public byte[] data = ClientContext.EMPTY_BYTES;
	public byte[] content = ClientContext.EMPTY_BYTES;
	/** Content length, header length and start of the element; segmentLength per segment header. */
	public int length;
	public int headerLength;
	public int offset;
	public int segmentLength;
	public boolean indefinite;
	public boolean indefiniteLength;
	public boolean headerParsed;
	public boolean hasSegment;
	/** Parsing is done (complete, valid and parsed are set together); done = end-of-contents segment read. */
	public boolean complete;
	public boolean valid;
	public boolean parsed;
	public boolean done;
	public boolean present = true;
	public boolean mandatory = true;
	public boolean constructed;

	// this node's own header, kept apart from the public fields that segment reads overwrite
	private int ownOffset = -1;
	private int ownHeaderLength;
	private int ownLength;
	private boolean ownIndefinite;
	private int endPos;
	private byte[] source;

	public Node() {
	}

	// ---- parse

	/** Parses one element at pos; returns the position reached (unchanged, or mid-way, when the bytes run short). */
	public int parse(byte[] b, int pos) {
		if (complete) {
			return pos;
		}
		if (!headerParsed) {
			int start = pos;
			int[] header = readHeader(b, pos);
			if (header == null) {
				return pos;
			}
			pos = header[2];
			source = b;
			ownOffset = offset = start;
			ownHeaderLength = headerLength = pos - start;
			ownLength = length = segmentLength = header[1];
			ownIndefinite = indefinite = indefiniteLength = header[3] != 0;
			defaultTag = flags = header[0];
			if (tag == 0) {
				tag = header[0];
			}
			headerParsed = hasSegment = true;
			// an empty constructed element has nothing for the content hook to read
			if ((header[0] & 0x20) != 0 && !ownIndefinite && ownLength == 0) {
				return finish(b, pos);
			}
		}
		int reached = parseContent(b, pos);
		if (!complete && !ownIndefinite && ownOffset >= 0 && reached == ownOffset + ownHeaderLength + ownLength) {
			// a hook that consumed exactly its content is done even if it did not call finish
			return finish(b, reached);
		}
		if (complete) {
			valid = parsed = true;
			if (endPos < reached) {
				endPos = reached;
			}
		}
		return reached;
	}

	public int read(byte[] b, int pos) {
		return parse(b, pos);
	}

	public int parseAt(byte[] b, int pos) {
		return parse(b, pos);
	}

	/** Parses the whole buffer as this element. */
	public void decode(byte[] b) {
		parse(b, 0);
	}

	/** Content hooks, called by parse in this order until a subclass overrides one. */
	public int parseContent(byte[] b, int pos) {
		return parseContents(b, pos);
	}

	public int parseContents(byte[] b, int pos) {
		return decode(b, pos);
	}

	public int decode(byte[] b, int pos) {
		return decodeFrom(b, pos);
	}

	public int decodeFrom(byte[] b, int pos) {
		return parseLength(b, pos);
	}

	/** Default content: keep the raw content octets, then decodeValue. */
	public int parseLength(byte[] b, int pos) {
		int end;
		if (!ownIndefinite) {
			end = pos + ownLength;
			if (end > b.length) {
				return pos;
			}
		} else {
			end = findEndOfContents(b, pos);
			if (end < 0) {
				return pos;
			}
		}
		data = content = Arrays.copyOfRange(b, pos, end);
		decodeValue();
		return finish(b, end);
	}

	/** Value hooks: decodeValue (IntegerField, ObjectIdNode) → unpack (TimeValue). */
	public void decodeValue() {
		unpack();
	}

	public void unpack() {
	}

	public void resolve() {
	}

	/** Ends this element at pos: an indefinite one needs its 00 00 there, which is skipped. */
	public int finish(byte[] b, int pos) {
		if (ownIndefinite) {
			if (pos + 1 >= b.length || b[pos] != 0 || b[pos + 1] != 0) {
				return pos;
			}
			pos += 2;
		}
		complete = valid = parsed = true;
		endPos = pos;
		return pos;
	}

	public int finishParse(byte[] b, int pos) {
		return finish(b, pos);
	}

	public int parseTail(byte[] b, int pos) {
		return finish(b, pos);
	}

	public int parseEnd(byte[] b, int pos) {
		return finish(b, pos);
	}

	public int parseRest(byte[] b, int pos) {
		return finish(b, pos);
	}

	public int advance(byte[] b, int pos) {
		return finish(b, pos);
	}

	public int decodeRest(byte[] b, int pos) {
		return finish(b, pos);
	}

	/** True when pos is at the end of this element's content (before the 00 00 of an indefinite one). */
	public boolean atContentEnd(byte[] b, int pos) {
		if (ownIndefinite) {
			return pos + 1 < b.length && b[pos] == 0 && b[pos + 1] == 0;
		}
		return pos >= ownOffset + ownHeaderLength + ownLength;
	}

	/** The length value of the length octets at off (-1 when the bytes run short). */
	public int readLength(byte[] b, int off) {
		int[] header = off >= 1 ? readHeader(b, off - 1) : null;
		return header == null ? -1 : header[1];
	}

	/** Reads one segment header into flags/segmentLength/indefinite/hasSegment; 00 00 sets done. */
	public int readSegmentLength(byte[] b, int pos) {
		if (pos + 1 < b.length && b[pos] == 0 && b[pos + 1] == 0) {
			done = true;
			return pos + 2;
		}
		int[] header = readHeader(b, pos);
		if (header == null) {
			return pos;
		}
		flags = header[0];
		segmentLength = header[1];
		indefinite = header[3] != 0;
		hasSegment = true;
		return header[2];
	}

	public int byteAt(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	/** Resets headerLength/length so that headerLength + length = the bytes this element took. */
	public void computeSizes() {
		if (ownOffset >= 0 && complete) {
			headerLength = ownHeaderLength;
			length = endPos - ownOffset - ownHeaderLength;
		}
	}

	/** The whole element (tag, length and content) as parsed, or as encoded when it was built. */
	public byte[] contentBytes() {
		if (source != null && complete) {
			return Arrays.copyOfRange(source, ownOffset, endPos);
		}
		return encode();
	}

	// ---- encode

	/** Writes this element into out; the generic node writes its content under its tag. */
	public void writeTo(DerNode out) {
		out.writeTagged(data, tag);
	}

	public final void encode(DerNode out) {
		writeTo(out);
	}

	public final void encodeTo(DerNode out) {
		writeTo(out);
	}

	public final void encodeContent(DerNode out) {
		writeTo(out);
	}

	public final void write(DerNode out) {
		writeTo(out);
	}

	/** The full DER of this element. */
	public byte[] encode() {
		DerNode out = new DerNode();
		writeTo(out);
		return out.getEncoded();
	}

	// ---- helpers

	/** {tag, length, position after the header, indefinite ? 1 : 0}, or null when the bytes run short. */
	private static int[] readHeader(byte[] b, int pos) {
		if (pos < 0 || pos + 2 > b.length) {
			return null;
		}
		int t = b[pos] & 0xFF;
		int lengthByte = b[pos + 1] & 0xFF;
		int p = pos + 2;
		int len = 0;
		int indef = 0;
		if (lengthByte == 0x80) {
			indef = 1;
		} else if (lengthByte > 0x80) {
			int n = lengthByte & 0x7F;
			if (n > 4) {
				throw new ProtocolException(446, CurveNameLookup.lookup(272, 15, 89));
			}
			if (p + n > b.length) {
				return null;
			}
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (b[p++] & 0xFF);
			}
			if (len < 0) {
				throw new ProtocolException(446, CurveNameLookup.lookup(287, 15, 46));
			}
		} else {
			len = lengthByte;
		}
		return new int[] { t, len, p, indef };
	}

	/** Position of the 00 00 that closes the indefinite content starting at pos, or -1. */
	private static int findEndOfContents(byte[] b, int pos) {
		int[] t = new int[1];
		int[] cs = new int[1];
		int[] ce = new int[1];
		int[] ss = new int[1];
		int[] se = new int[1];
		try {
			while (pos + 1 < b.length) {
				if (b[pos] == 0 && b[pos + 1] == 0) {
					return pos;
				}
				if (!DerNode.scanTlv(b, pos, b.length, t, cs, ce, ss, se)) {
					return -1;
				}
				pos = se[0];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// the bytes run short
		}
		return -1;
	}
}
