package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ListNodeTest {

	/** The last item, cut short by the first chunk, is finished by the next call. */
	@Test
	public void resumesPartlyParsedItem() {
		byte[] der = hex("31060401AA0401BB");
		ListNode list = new ListNode() {
			@Override
			public BaseStage newItem() {
				return new BaseStage();
			}
		};
		assertEquals(7, list.parse(Arrays.copyOf(der, 7), 0));
		assertEquals(8, list.parse(der, 7));
		assertTrue(list.complete);
		assertEquals("BB", hex(list.itemAt(1).data));
	}
}
