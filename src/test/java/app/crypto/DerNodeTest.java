/*
 * Tests DerNode both ways. It writes DER, including OIDs, signed and unsigned integers, nested
 * SEQUENCEs, long-form lengths and wrapped children. It reads BER, including indefinite lengths,
 * BIT STRINGs and an element that follows an indefinite one. It also covers the well-formedness
 * check and the child tree. Errors are ProtocolExceptions: 445 for writes that are refused and 447
 * for input that is too short. The two hex helpers turn vectors into bytes and encoded output into
 * upper-case text.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.junit.Test;

public class DerNodeTest {

	/**
	 * Takes two hex digits per byte and ignores a trailing odd digit; for example "0A1" gives the
	 * single byte 0x0A.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Masking with 0xFF stops a negative byte from printing as a sign-extended value, so
			// 0xFF prints as FF.
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** DER writing — OID, integers, a SEQUENCE, long-form lengths. */
	@Test
	public void writesDer() {
		DerNode oid = new DerNode();
		oid.writeOid("1.2.840.113549.1.1.1");
		// The first two arcs 1.2 pack into one byte, 1*40+2 = 0x2A. 840 becomes 86 48 and 113549
		// becomes 86 F7 0D, in base-128 groups with the high bit set on every group but the last.
		assertEquals("06092A864886F70D010101", hex(oid.getEncoded()));

		DerNode ints = new DerNode();
		ints.writeInt(128);
		ints.writeInt(-1);
		ints.writeInt(0);
		ints.writeInt(65535);
		// 128 needs a leading 00 to stay positive (02 02 00 80). -1 is FF, and 0 is 00. 65535 is
		// 00 FF FF, also with a 00 so it stays positive.
		assertEquals("020200800201FF020100020300FFFF", hex(ints.getEncoded()));

		DerNode seq = new DerNode();
		seq.startSequence();
		seq.writeInt(1);
		seq.writeOctetString(hex("010203"));
		seq.endConstructed();
		// The SEQUENCE holds 3 bytes for the integer and 5 for the octet string, so its length
		// byte is 08.
		assertEquals("30080201010403010203", hex(seq.getEncoded()));

		DerNode big = new DerNode();
		big.startSequence();
		big.writeOctetString(new byte[200]);
		big.endConstructed();
		byte[] out = big.getEncoded();
		assertEquals(206, out.length);
		// 200 is over 127, so the octet string length takes the long form 81 C8. The SEQUENCE then
		// holds 3 + 200 = 203 bytes (81 CB), and the whole output is 3 + 203 = 206 bytes.
		assertEquals("3081CB0481C8", hex(Arrays.copyOf(out, 6)));
	}

	/** The wrapped form, the unsigned/signed writers and their refusals. */
	@Test
	public void wrapsAndChecksWrittenValues() {
		DerNode child = new DerNode();
		child.writeInt(5);
		// With wrapTag set, encode() wraps the child's content in a SEQUENCE, so the parent gets
		// 30 03 02 01 05.
		child.wrapTag = 0x30;
		DerNode parent = new DerNode();
		parent.appendEncoded(child.encode());
		assertEquals("3003020105", hex(parent.getEncoded()));

		DerNode n = new DerNode();
		n.writeInteger(hex("8001"));
		n.writeUnsignedBytes(hex("FF"), 2);
		n.writeTaggedChecked(hex("00AA"), 3);
		// 80 01 gets a leading 00. The unsigned FF gets a 00 under tag 2, and 00 AA is written
		// under tag 3 with its first byte, 00, as the unused-bit count.
		assertEquals("0203008001020200FF030200AA", hex(n.getEncoded()));

		try {
			// The unused-bit count 08 is over 7, so the value is refused with 445.
			n.writeTaggedChecked(hex("08AA"), 3); // more than 7 unused bits
			fail();
		} catch (ProtocolException e) {
			assertEquals(445, e.code);
		}
		try {
			new DerNode().endConstructed(); // nothing open
			fail();
		} catch (ProtocolException e) {
			assertEquals(445, e.code);
		}
	}

	/** DER/BER reading — OID text, integers, indefinite constructed octets, BIT STRING, short buffer. */
	@Test
	public void readsBer() {
		// seekNode(0) gives the contents of the outer SEQUENCE, and the OID read from it leaves
		// the NULL still to read.
		DerNode alg = new DerNode(hex("300D06092A864886F70D0101010500"));
		DerNode body = alg.seekNode(0);
		assertEquals("1.2.840.113549.1.1.1", body.oidToString());
		assertTrue(body.hasMore());

		// readSubNode enters the SEQUENCE, whose three integers read as 1, 255 (00 FF) and -1
		// (FF).
		DerNode ints = new DerNode(hex("300A020101020200FF0201FF")).readSubNode();
		assertEquals(1, ints.readInt());
		assertEquals(255, ints.readInt());
		assertEquals(-1, ints.readInt());
		assertTrue(ints.atEnd());

		// An indefinite constructed OCTET STRING (24 80) holds two segments ending in 00 00, and
		// readContent joins them to 01 02 03.
		assertEquals("010203", hex(new DerNode(hex("2480040201020401030000")).readContent()));
		// The leading unused-bit count 00 is dropped, leaving 02 FF.
		assertEquals("02FF", hex(new DerNode(hex("03030002FF")).readBitString()));

		try {
			// The length 5 asks for more than the 2 bytes that follow, so the read fails with 447.
			new DerNode(hex("0405AABB")).readContent();
			fail();
		} catch (ProtocolException e) {
			assertEquals(447, e.code);
		}
	}

	/** Well-formedness checks and the TLV tree. */
	@Test
	public void checksWellFormednessAndTree() {
		assertTrue(DerNode.isWellFormed(hex("3003020101")));
		// The declared length of 4 runs past the end of the buffer.
		assertFalse(DerNode.isWellFormed(hex("30040201")));
		assertTrue(DerNode.isWellFormed(hex("30800201010000")));
		// The element itself is complete, but a byte follows it, so the buffer as a whole is not
		// well-formed.
		assertFalse(DerNode.isWellFormed(hex("300302010100"))); // trailing byte

		// The indefinite SEQUENCE holds an INTEGER and an OCTET STRING, which parseTree turns into
		// two children.
		DerNode tree = new DerNode(hex("3080020101040200FF0000"));
		tree.parseTree();
		assertEquals(2, tree.childCount());
		assertEquals(2, tree.getChild(0).tag);
		assertEquals(4, tree.getChild(1).tag);
		assertEquals(4, tree.findChildByTag(4).tag);
	}

	/** Empty or cut-short input is not well-formed; the check answers false. */
	@Test
	public void shortInputIsNotWellFormed() {
		assertFalse(DerNode.isWellFormed(new byte[0]));
		assertFalse(DerNode.isWellFormed(hex("30")));
		// 82 announces two length bytes, and none follow.
		assertFalse(DerNode.isWellFormed(hex("3082")));
	}

	/** A one-byte integer with its high bit set gets the leading zero, as longer ones do. */
	@Test
	public void padsOneByteInteger() {
		DerNode n = new DerNode();
		n.writeInteger(hex("80"));
		// A lone 80 would read as negative, so writeInteger adds the 00.
		assertEquals("02020080", hex(n.getEncoded()));
	}

	/** An element after an indefinite-length one is read with its own length. */
	@Test
	public void readsElementAfterIndefinite() {
		// The first element has an indefinite length and ends at 00 00, so the second element, 04
		// 01 BB, starts right after that marker and is read with its own definite length.
		DerNode n = new DerNode(hex("24800401AA00000401BB"));
		assertEquals("AA", hex(n.readContent()));
		assertEquals("BB", hex(n.readContent()));
	}
}
