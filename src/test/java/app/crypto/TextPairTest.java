/*
 * Checks TextPair.appendWord, which joins words with one space and gives an empty pair just the
 * word. It also checks IssuerSubjectPair.equals, which holds for equal issuer and subject texts
 * and fails once version differs.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPairTest {

	/** Words are appended with one space between them. */
	@Test
	public void appendsWords() {
		TextPair p = new TextPair("n", "a");
		p.appendWord("b");
		assertEquals("a b", p.value);
		TextPair empty = new TextPair();
		empty.appendWord("b");
		assertEquals("b", empty.value);
	}

	/** IssuerSubjectPair compares its bytes and version. */
	@Test
	public void valueHoldersCompare() {
		IssuerSubjectPair a = new IssuerSubjectPair();
		a.issuer.setText("CN=ca");
		a.subject.setText("CN=leaf");
		IssuerSubjectPair b = new IssuerSubjectPair();
		b.issuer.setText("CN=ca");
		b.subject.setText("CN=leaf");
		assertTrue(a.equals(b));
		b.version = 3;
		assertFalse(a.equals(b));
	}
}
