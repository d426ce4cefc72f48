package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HexFormat;


import org.junit.Test;

/**
 * CipherSession asks CryptoFactory for its engines by hidden names, which the tokens cannot match (the
 * constructor then fails with 101), and HmacEngine names its JCA provider the same way. The session here
 * is handed the engines those names stand for; the rest is its own path.
 */
public class CipherSessionTest {
	private static final HexFormat HEX = HexFormat.of();

	private static CipherSession session() {
		return new CipherSession(null, new Object()) {
			@Override
			public void rebuildEngine() {
				primaryEngine = null;
				macEngine = null;
				if (mode == 13) {
					macEngine = HmacEngineTest.jdkBacked("HmacSHA256");
					state = 1;
				} else {
					primaryEngine = CryptoFactory.create("SHA-256", 1);
					state = 0;
				}
			}
		};
	}

	@Test
	public void engineLookupByHiddenNameFails() {
		assertEquals(101, assertThrows(ProtocolException.class, () -> new CipherSession(null, new Object())).code);
	}

	@Test
	public void digestAndHmacResultOnlyOnTheLastChunk() {
		CipherSession s = session();
		assertEquals(0, s.transform("ab".getBytes(), false).length);
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HEX.formatHex(s.transform("c".getBytes(), true)));

		s.setMode(13);
		byte[] key = new byte[20];
		Arrays.fill(key, (byte) 0x0b);
		s.macKey.append(key);
		for (int run = 0; run < 2; run++) {
			assertEquals(0, s.transform("Hi ".getBytes(), false).length);
			assertEquals("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7",
					HEX.formatHex(s.transform("There".getBytes(), true)));
		}
	}
}
