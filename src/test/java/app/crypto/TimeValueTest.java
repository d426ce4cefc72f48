package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TimeValueTest {

	static final String UTC_2049 = "170D3439313233313233353935395A";
	static final String UTC_1950 = "170D3530303130313030303030305A";
	static final String GEN_2024 = "180F32303234303130323033303430355A";

	static String normalized(String der) {
		TimeValue t = new TimeValue();
		t.decode(hex(der));
		return t.normalizedTime();
	}

	/** UTCTime gets its century (below 50 → 20xx, else 19xx), GeneralizedTime is kept, 'Z' is cut. */
	@Test
	public void normalizesTimes() {
		assertEquals("20491231235959", normalized(UTC_2049));
		assertEquals("19500101000000", normalized(UTC_1950));
		assertEquals("20240102030405", normalized(GEN_2024));
		try {
			normalized("0C0D3439313233313233353935395A"); // a UTF8String is not a time
			fail();
		} catch (ProtocolException expected) {
		}
	}

	/** A Validity SEQUENCE of a UTCTime and a GeneralizedTime decodes and writes back the same bytes. */
	@Test
	public void validityRoundTrip() {
		String der = "30" + String.format("%02X", (UTC_2049.length() + GEN_2024.length()) / 2) + UTC_2049 + GEN_2024;
		ValidityPeriod v = new ValidityPeriod();
		v.decode(hex(der));
		assertTrue(v.complete);
		assertEquals("20491231235959", v.notBefore.normalizedTime());
		assertEquals(24, v.notAfter.tag);
		DerNode out = new DerNode();
		v.writeTo(out);
		assertEquals(der, hex(out.getEncoded()));
	}
}
