/*
 * Drives MarkupScanner with a listener that logs each callback as one line of text, so whole event
 * sequences can be compared. Markup goes in through appendInput, whole or in pieces. The tests
 * check the resulting events, namespace binding, error codes, path queries over the built tree,
 * the digit-names setting, attribute values left in pendingAttrs, and supplementary character
 * references.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MarkupScannerTest {

	/**
	 * Each log line starts with the callback kind. endElement drops its empty flag and
	 * entityReference drops its replacement, so those never affect comparisons.
	 */
	static class Events implements MarkupListener {
		List<String> log = new ArrayList<>();
		public void startElement(String uri, String local, String qname, boolean empty) { log.add("start " + uri + " " + local + " " + qname + " " + empty); }
		public void endElement(String uri, String local, String qname, boolean empty) { log.add("end " + uri + " " + local + " " + qname); }
		public void characters(String text) { log.add("chars " + text); }
		public void ignorableWhitespace(String text) { log.add("ws " + text); }
		public void comment(String text) { log.add("comment " + text); }
		public void processingInstruction(String text) { log.add("pi " + text); }
		public void declaration(String text) { log.add("decl " + text); }
		public void markedSection(String keyword, String text) { log.add("section " + keyword + " " + text); }
		public void entityReference(String name, String[] replacement) { log.add("entity " + name); }
		public void startPrefixMapping(String prefix, String uri) { log.add("map " + prefix + " " + uri); }
		public void endPrefixMapping(String prefix) { log.add("unmap " + prefix); }
		public void error(int code, String message) { log.add("error " + code); }
	}

	static ConfigEntry option(String name, String value) {
		return new ConfigEntry(value == null ? name : name + "=" + value);
	}

	/**
	 * Every scanner built here is namespace-aware and binds prefix p to urn:x before any input
	 * arrives.
	 */
	static MarkupScanner scanner(Events events) {
		MarkupScanner s = new MarkupScanner(events, new Object());
		s.setNamespaceAware(true);
		// the namespace-declaration option (its name is a hidden string)
		s.processCommand(option(StringTable.decode(202, 15, 97), "p:urn:x"));
		return s;
	}

	static final String DOC = "<?pi x?><!-- c --><p:a><b x='1'>hi &amp; j &lt;&gt;&apos;&quot;&#65;&#x42;</b></p:a>";

	// the same events whether the document comes whole or split inside a tag and an entity;
	// the namespace-aware tree answers a path query
	@Test
	public void piecesGiveSameEvents() {
		Events whole = new Events();
		scanner(whole).appendInput(DOC);
		Events split = new Events();
		MarkupScanner s = scanner(split);
		// Worked cuts: 27 falls between x and = inside <b x='1'>, 35 right before &amp;, 45 inside
		// &lt; after &l, and 71 inside &#x42; after &#x. Tags and references must therefore be
		// resumed across calls.
		int[] cuts = {0, 27, 35, 45, 71, DOC.length()};
		for (int i = 1; i < cuts.length; i++) s.appendInput(DOC.substring(cuts[i - 1], cuts[i]));
		assertEquals(whole.log, split.log);
		assertEquals("pi pi x", split.log.get(0));
		assertEquals("comment  c ", split.log.get(1));
		assertEquals("start urn:x a p:a false", split.log.get(2));
		assertEquals("start  b b false", split.log.get(3));
		assertEquals("end urn:x a p:a", split.log.get(split.log.size() - 1));
		StringBuilder text = new StringBuilder();
		// Text may arrive in several chars events, so the pieces are joined before comparing.
		for (String e : split.log) if (e.startsWith("chars ")) text.append(e.substring(6));
		assertEquals("hi & j <>'\"AB", text.toString());

		// Paths use local names, /a rather than /p:a.
		s.setCurrentPath("/a/b");
		assertEquals("hi & j <>'\"AB", s.getContent());
		// The option answers true for a path that setCurrentPath accepts and false for one it
		// refuses.
		assertEquals("true", s.processCommand(option(StringTable.decode(251, 8, 4), "/a/b")));
		assertEquals("false", s.processCommand(option(StringTable.decode(251, 8, 4), "/a/c")));
		try {
			s.setCurrentPath("/a/c");
			fail();
		} catch (ProtocolException e) {
			assertEquals(207, e.code);
		}
	}

	// an unbound prefix is an error event (202) while errors are reported, else it throws; a stray end tag is 201
	@Test
	public void unboundPrefixAndStrayEndTag() {
		Events ev = new Events();
		MarkupScanner s = scanner(ev);
		s.appendInput("<q:z/>");
		assertEquals("error 202", ev.log.get(0));
		// After the error event the element is still reported, with an empty namespace URI.
		assertEquals("start  z q:z true", ev.log.get(1));

		s = scanner(new Events());
		s.reportFlags = 0;
		try {
			s.appendInput("<q:z/>");
			fail();
		} catch (ProtocolException e) {
			assertEquals(202, e.code);
		}
		try {
			scanner(new Events()).appendInput("</x>");
			fail();
		} catch (ProtocolException e) {
			assertEquals(201, e.code);
		}
	}

	// the digit-names setting changes only its own scanner's table
	@Test
	public void digitNamesStayLocal() {
		String name = StringTable.decode(280, 17, 72);
		MarkupScanner off = new MarkupScanner(null, new Object());
		off.processCommand(option(name, "0"));
		// CHAR_FLAGS is static, and bit 0x2 of '1' stays clear after both settings.
		assertEquals(0, MarkupScanner.CHAR_FLAGS['1'] & 0x2);

		Events ev = new Events();
		MarkupScanner on = new MarkupScanner(ev, new Object());
		on.processCommand(option(name, "1"));
		assertEquals(0, MarkupScanner.CHAR_FLAGS['1'] & 0x2);
		on.appendInput("<1a/>");
		assertEquals("start  1a 1a true", ev.log.get(0));
		Events plain = new Events();
		new MarkupScanner(plain, new Object()).appendInput("<1a/>");
		assertFalse(plain.log.toString().contains("start"));
	}

	/**
	 * With a null listener the scanner still parses. The attributes of the last start tag stay in
	 * pendingAttrs, read here as local=value.
	 */
	static List<String> attrs(String doc) {
		MarkupScanner s = new MarkupScanner(null, new Object());
		s.appendInput(doc);
		List<String> out = new ArrayList<>();
		for (Object o : s.pendingAttrs) out.add(((ElementInfo) o).local + "=" + ((ElementInfo) o).value);
		return out;
	}

	// an unquoted value keeps the text around a reference; a valueless attribute before "/>" stays alone
	@Test
	public void unquotedReferenceAndValuelessAttributes() {
		assertEquals("[x=p&q]", attrs("<a x=p&amp;q>").toString());
		// A reference without a closing semicolon still decodes, so &amp at the end of the value
		// gives &.
		assertEquals("[x=&]", attrs("<a x=&amp>").toString());
		assertEquals("[x=]", attrs("<a x />").toString());
		assertEquals("[x=]", attrs("<a x/>").toString());
	}

	// each tree node keeps only its own namespace declarations
	@Test
	public void namespaceDeclarationsPerNode() {
		MarkupScanner s = scanner(new Events());
		s.lenientNames = true;
		String ns = MarkupScanner.NAMESPACE_ATTR_PREFIX;
		s.appendInput("<a " + ns + ":p='u1'><b " + ns + ":q='u2'/></a>");
		// The root node counts two declarations, and child b holds only its own q binding.
		assertEquals(2, s.rootNode.namespaces.size());
		assertEquals(1, s.rootNode.childAt(0).namespaces.size());
	}

	// a reference above U+FFFF gives a surrogate pair
	@Test
	public void supplementaryCharacterReference() {
		Events ev = new Events();
		new MarkupScanner(ev, new Object()).appendInput("<a>&#x1F600;&#128512;</a>");
		// 0x1F600 and 128512 are the same code point, and each reference gives its own chars event
		// with the pair D83D DE00. Cutting the value to 16 bits would give F600 instead.
		assertTrue(ev.log.toString(), ev.log.contains("chars \uD83D\uDE00"));
		assertFalse(ev.log.toString(), ev.log.contains("chars \uF600"));
	}
}
