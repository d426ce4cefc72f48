/*
 * Tests how ConnectionProvider picks its static current provider. The choice can be made from an
 * id, an Integer, an empty string or a file path, and create maps ids to provider classes.
 */
package app.crypto;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionProviderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * current is static, so it is reset to the default after each test to keep the tests
	 * independent.
	 */
	@After
	public void restore() {
		ConnectionProvider.setCurrent(new DefaultProvider());
	}

	@Test
	public void selectionByIdNameOrObject() throws Exception {
		assertTrue(ConnectionProvider.create(2) instanceof NativeProvider);
		assertTrue(ConnectionProvider.create(3) instanceof AltProvider);
		assertEquals(DefaultProvider.class, ConnectionProvider.create(0).getClass());

		ConnectionProvider.setCurrent(new NativeProvider());
		assertTrue(ConnectionProvider.isNative());
		// An Integer is handled like an id: 3 selects AltProvider, which also reports as native.
		ConnectionProvider.setCurrent(Integer.valueOf(3));
		assertTrue(ConnectionProvider.isNative());
		// An empty string falls back to DefaultProvider.
		ConnectionProvider.setCurrent("");
		assertEquals(DefaultProvider.class, ConnectionProvider.current.getClass());

		String path = tmp.newFile("provider.cfg").getPath();
		// An existing file path gives a provider named by that path; a path that does not exist
		// fails with CodecException 202.
		ConnectionProvider.setCurrent(path);
		assertEquals(path, ConnectionProvider.current.getName());
		try {
			ConnectionProvider.setCurrent(path + ".missing");
			fail();
		} catch (CodecException e) {
			assertEquals(202, e.code);
		}
	}
}
