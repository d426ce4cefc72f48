/*
 * Tests FileTarget through a subclass that records its callbacks as strings. The first test covers
 * stream writes, chunked writes with running positions, file length, and a resumed random-access
 * write with a suffix. The second test covers how PendingCall dispatches: a call runs only once, a
 * completion whose token went stale through reset produces no callback, and a current one stores
 * its error and reports done. DelegatingListener is shown forwarding a name to onName.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTargetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** writeChunk is a hook for subclasses: this one records (position, length). */
	static class Target extends FileTarget {
		final List<String> events = new ArrayList<>();

		Target() {
			super(null, null);
		}

		@Override
		public void writeChunk(int index, long position, byte[] data) {
			// Recording position and length lets the test see how write splits data and how it
			// advances the position.
			events.add(position + "/" + data.length);
		}

		@Override
		public void bytesRead(String label, ProtocolException error) {
			events.add("bytesRead " + label + " " + (error == null ? "-" : error.code));
		}

		@Override
		public void getPendingLine(ProtocolException error, Object result, Object extra, boolean done) {
			// result == state.token shows whether the completion carried the target's current
			// token.
			events.add("pending " + (result == state.token) + " " + extra + " " + done);
		}

		@Override
		public void onName(String name) {
			events.add("password " + name);
		}
	}

	@Test
	public void writesToStreamAndResumesFileAtOffset() throws Exception {
		Target t = new Target();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.writeTo("abc".getBytes(), 0, 3, 0, out);
		t.writeTo("de".getBytes(), 0, 2, 1, out);
		assertEquals("abcde", out.toString());
		// Positions are recorded as the running end offset: 3 after "abc", then 70000 bytes arrive
		// as a 65536-byte chunk and a 4464-byte rest, at 3+65536=65539 and 65539+4464=70003.
		t.write(new byte[70000], 0);
		assertEquals(Arrays.asList("3/3", "65539/65536", "70003/4464"), t.events);

		File f = tmp.newFile("part.bin");
		Files.write(f.toPath(), "0123456789".getBytes());
		t.filePath = f.getPath();
		assertEquals(10, t.getLength());
		t.setFileName(f.getPath());
		// Writing starts at offset 4: the expected content shows "xy" plus CRLF replacing
		// everything from "4" on, with none of the old tail left.
		t.openRandomAccess(4);
		t.writeWithSuffix("xy".getBytes(), 0, 2, "\r\n".getBytes());
		t.closeStreams();
		assertEquals("0123xy\r\n", new String(Files.readAllBytes(f.toPath())));

		// For a missing file, getLength throws code 303 instead of returning a length.
		t.filePath = new File(tmp.getRoot(), "missing").getPath();
		try {
			t.getLength();
			fail();
		} catch (ProtocolException e) {
			assertEquals(303, e.code);
		}
	}

	@Test
	public void queuedCallRunsOnceAndStaleCompletionIsDropped() {
		Target t = new Target();
		PendingCall call = new PendingCall(t);
		call.operation = 7;
		call.name = "n";
		call.run();
		// This second run adds no event, so the first run consumed the call.
		call.run();
		assertEquals(Arrays.asList("bytesRead n -"), t.events);

		t.events.clear();
		call.operation = 6;
		call.firstArg = t.state.token;
		// After reset the captured token no longer matches the state, so the run below yields no
		// callback at all.
		t.reset();
		call.run();
		assertEquals(0, t.events.size());

		ProtocolException err = new ProtocolException(5, "x");
		call.operation = 6;
		call.firstArg = t.state.token;
		call.secondArg = "extra";
		call.error = err;
		// With a current token and an error, the run stores the error as lastError and fires two
		// callbacks; the second is getPendingLine with done true.
		call.run();
		assertSame(err, t.lastError);
		assertEquals(2, t.events.size());
		assertEquals("pending true extra true", t.events.get(1));

		t.events.clear();
		// handleName reaches the target's onName.
		new DelegatingListener(t, "id", t).handleName("x");
		assertEquals(Arrays.asList("password x"), t.events);
	}
}
