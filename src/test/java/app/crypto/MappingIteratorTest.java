/*
 * Checks MappingIterator through a subclass whose convert doubles each value: a read-only iterator
 * maps 1, null, 3 to 2, null, 6 and refuses remove, and a writable one passes remove through to
 * the source list.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MappingIteratorTest {

	static MappingIterator<Integer, Integer> doubling(List<Integer> source, boolean readOnly) {
		return new MappingIterator<Integer, Integer>(source.iterator(), readOnly) {
			@Override
			public Integer convert(Integer value) {
				return value * 2;
			}
		};
	}

	@Test
	public void convertsPassesNullAndRefusesRemoveWhenReadOnly() {
		List<Integer> out = new ArrayList<>();
		MappingIterator<Integer, Integer> it = doubling(Arrays.asList(1, null, 3), true);
		while (it.hasNext()) out.add(it.next());
		// Null comes out as null without reaching convert, whose unboxing of null would throw.
		assertEquals(Arrays.asList(2, null, 6), out);
		try {
			it.remove();
			fail();
		} catch (UnsupportedOperationException expected) {
		}

		List<Integer> source = new ArrayList<>(Arrays.asList(1, 2));
		MappingIterator<Integer, Integer> rw = doubling(source, false);
		rw.next();
		rw.remove();
		assertEquals(Arrays.asList(2), source);
	}
}
