package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiStageFilterTest {

	/** The optional trailer that write puts out is found again by decode. */
	@Test
	public void trailerRoundTrip() {
		MultiStageFilter key = new MultiStageFilter();
		key.header.value = 1;
		Token[] tokens = { key.token1, key.token2, key.token3, key.token4, key.token5, key.token6, key.token7, key.token8 };
		for (int i = 0; i < tokens.length; i++) {
			tokens[i].data = new byte[] { (byte) (i + 1) };
		}
		key.trailer.present = true;
		key.trailer.data = hex("3003020107");
		MultiStageFilter read = new MultiStageFilter();
		read.decode(key.encode());
		assertEquals(8, read.token8.data[0]);
		assertTrue(read.trailer.present);
		assertEquals("3003020107", hex(read.trailer.data));
	}
}
