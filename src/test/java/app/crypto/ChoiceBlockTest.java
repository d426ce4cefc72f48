package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ChoiceBlockTest {

	/** A value cut short by the first chunk is finished by the next call. */
	@Test
	public void resumesPartlyParsedValue() {
		byte[] der = hex("301306072A8648CE3D020106082A8648CE3D030107");
		ChoiceBlock c = new ChoiceBlock();
		assertEquals(13, c.parse(Arrays.copyOf(der, 15), 0));
		assertEquals(der.length, c.parse(der, 13));
		assertTrue(c.complete);
		assertEquals("1.2.840.10045.3.1.7", ((ObjectIdNode) c.selected).oidString);
	}
}
