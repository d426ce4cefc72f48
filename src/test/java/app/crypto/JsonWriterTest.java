/*
 * Drives JsonWriter through its token calls and checks the text it builds, including escaping and
 * pretty layout, into its buffer, a file path or a stream. Tokens out of order, a malformed number
 * and an unfinished document are refused with 10232. The same object also parses a source string
 * or input stream. contains then walks a path of names, one-based [n] indexes and "..", leaving
 * the match for getValue, getName and getLevel. Malformed text raises 204, and a missing path
 * given to selectPath raises 207.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class JsonWriterTest {

	static JsonWriter writer() {
		return new JsonWriter(null, new Object());
	}

	// objects, arrays, nesting, escaping and pretty output, to the buffer, a file and a stream
	@Test
	public void writes() throws Exception {
		JsonWriter w = writer();
		w.beginObject();
		// In these calls kind 3 writes the text bare as a number and kind 2 quotes it as a string.
		w.writeNamedValue("a", "1", 3);
		w.writeNamedValue("b", "x", 2);
		w.endObject();
		w.end();
		assertEquals("{\"a\":1,\"b\":\"x\"}", w.getOutput());

		w = writer();
		w.beginArray();
		w.writeValue("x", 2);
		w.writeValue("1", 3);
		w.endArray();
		assertEquals("[\"x\",1]", w.getOutput());

		w = writer();
		w.beginObject();
		// Inside an object, writeString supplies a member name and the next token is its value.
		w.writeString("o");
		w.beginObject();
		w.writeString("k");
		w.beginArray();
		w.writeValue("1", 3);
		w.beginArray();
		w.endArray();
		w.writeValue("a/b \"q\"\n\u00e9", 2);
		w.endArray();
		w.endObject();
		w.endObject();
		assertEquals("{\"o\":{\"k\":[1,[],\"a\\/b \\\"q\\\"\\n\\u00e9\"]}}", w.getOutput());

		w = writer();
		// With both options off, the slash and é go out unescaped.
		w.escapeSlash = false;
		w.asciiOnly = false;
		w.beginArray();
		w.writeValue("a/b\u00e9", 2);
		w.endArray();
		assertEquals("[\"a/b\u00e9\"]", w.getOutput());

		w = writer();
		w.pretty = true;
		w.beginObject();
		w.writeNamedValue("a", "1", 3);
		w.endObject();
		// Pretty output uses CRLF line ends, a two-space indent and a space after the colon.
		assertEquals("{\r\n  \"a\": 1\r\n}", w.getOutput());

		File f = File.createTempFile("jsonw", ".json");
		w = writer();
		w.outputPath = f.getPath();
		w.beginArray();
		w.writeValue("1", 3);
		w.endArray();
		// The file already holds the full text once the top-level array closes, without a call to
		// end.
		assertEquals("[1]", new String(Files.readAllBytes(f.toPath())));
		f.delete();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w = writer();
		w.output = out;
		w.beginObject();
		w.endObject();
		w.end();
		assertEquals("{}", out.toString());
	}

	// tokens out of place, a bad number and an unfinished document are refused with 10232
	@Test
	public void refusesBadSequences() {
		JsonWriter w = writer();
		try {
			// Closing an object when none is open is refused.
			w.endObject();
			fail();
		} catch (ProtocolException e) {
			assertEquals(10232, e.code);
		}
		w.beginObject();
		// Inside an object, a value with no name before it and an endArray that does not match are
		// both refused.
		for (Runnable r : new Runnable[] {() -> w.writeValue("1", 3), () -> w.endArray()}) {
			try {
				r.run();
				fail();
			} catch (ProtocolException e) {
				assertEquals(10232, e.code);
			}
		}
		w.writeString("n");
		try {
			// "1." has no digit after the point, so it is not a valid number.
			w.writeValue("1.", 3);
			fail();
		} catch (ProtocolException e) {
			assertEquals(10232, e.code);
		}
		try {
			// end with the object still open is refused.
			w.end();
			fail();
		} catch (ProtocolException e) {
			assertEquals(10232, e.code);
		}
	}

	// parse, select a's second element by path, read its value; malformed text fails
	@Test
	public void parsesAndSelects() throws Exception {
		JsonWriter w = writer();
		w.source = "{\"a\":[1,2],\"s\":\"x\\u0041\\n\"}";
		w.parse();
		String root = "/" + w.state.rootName;
		// Indexes are one-based: [2] is a's second element, value 2, at level 2.
		assertTrue(w.contains(root + "/a/[2]"));
		assertEquals("2", w.getValue());
		assertEquals(2, w.getLevel());
		// Paths are relative to the current match: "../[1]" moves to the first sibling.
		assertTrue(w.contains("../[1]"));
		assertEquals("1", w.getValue());
		// [1] directly under the root is the first member, named a; its value is the raw array
		// text.
		assertTrue(w.contains(root + "/[1]"));
		assertEquals("a", w.getName());
		assertEquals("[1,2]", w.getValue());
		assertTrue(w.contains(root + "/s"));
		assertEquals("xA\n", w.getValue());
		// A two-element array has no [3], so contains returns false, whereas selectPath throws for
		// a missing path.
		assertFalse(w.contains(root + "/a/[3]"));
		try {
			w.selectPath(root + "/b");
			fail();
		} catch (ProtocolException e) {
			assertEquals(207, e.code);
		}

		// from a stream with a byte-order mark
		w = writer();
		// The byte-order mark is skipped, and the number keeps its source text -1.5e3.
		w.input = new ByteArrayInputStream("\uFEFF[true, null, -1.5e3]".getBytes("UTF-8"));
		w.parse();
		assertTrue(w.contains("/" + w.state.rootName + "/[3]"));
		assertEquals("-1.5e3", w.getValue());

		// The cases are a comma before a closing bracket, a missing colon, trailing data, a
		// missing value, a leading zero and a broken literal.
		for (String bad : new String[] {"{\"a\":[1,}", "{\"a\" 1}", "[1] 2", "{\"a\":", "[01]", "[tru]"}) {
			w = writer();
			w.source = bad;
			try {
				w.parse();
				fail(bad);
			} catch (ProtocolException e) {
				assertEquals(bad, 204, e.code);
			}
		}
	}
}
