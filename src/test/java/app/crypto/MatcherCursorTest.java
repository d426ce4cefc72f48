package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;
import org.junit.Test;

public class MatcherCursorTest {

	/** The cursor finds the first match at once, then steps through the rest. */
	@Test
	public void stepsThroughMatches() {
		MatcherCursor c = new MatcherCursor("a1b22", Pattern.compile("\\d+").matcher("a1b22"));
		assertTrue(c.found);
		assertEquals("1", c.group(0));
		assertEquals(2, c.end);
		assertTrue(c.find());
		assertEquals("22", c.group(0));
		assertFalse(c.find());
		assertFalse(new MatcherCursor("", null).found);
	}
}
