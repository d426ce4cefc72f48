package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TypedRecordTest {

	static String write(int type, String value) {
		TypedRecord r = new TypedRecord();
		r.type = type;
		r.value = value;
		DerNode out = new DerNode();
		r.writeTo(out);
		return hex(out.getEncoded());
	}

	/** GeneralName iPAddress reads as dotted text and writes back; otherName cannot be written. */
	@Test
	public void ipAddressRoundTrip() {
		TypedRecord r = new TypedRecord();
		r.parse(hex("8704C0A80001"), 0);
		assertEquals(7, r.kind);
		assertEquals("192.168.0.1", r.value);
		assertEquals("8704C0A80001", write(r.type, r.value));
		assertEquals("87040A000001", write(0x87, "10.0.0.1"));
		assertEquals("87042C010101", write(0x87, "300.1.1.1")); // only the low eight bits are kept
		try {
			write(0xA0, "x");
			fail();
		} catch (ProtocolException expected) {
		}
		try {
			write(0x87, "1.2.3");
			fail();
		} catch (ProtocolException expected) {
		}
	}

	/** Text kinds and an otherName user principal name. */
	@Test
	public void textAndOtherNames() {
		TypedRecord dns = new TypedRecord();
		dns.parse(hex("82036162630000"), 0);
		assertEquals("abc", dns.value);
		assertEquals("8203616263", write(dns.type, dns.value));

		TypedRecord upn = new TypedRecord();
		upn.parse(hex("A013060A2B060104018237140203A0050C03754078"), 0);
		assertEquals(0, upn.kind);
		assertEquals("u@x", upn.value);

		try {
			new TypedRecord().parse(hex("8703C0A800"), 0); // an address needs four bytes
			fail();
		} catch (ProtocolException e) {
			assertEquals(446, e.code);
		}
	}

	/** A kind without its own record type (here a directoryName) is read, not a null pointer. */
	@Test
	public void otherKindParses() {
		TypedRecord r = new TypedRecord();
		assertEquals(4, r.parse(hex("A4023000"), 0));
		assertEquals(4, r.kind);
	}
}
