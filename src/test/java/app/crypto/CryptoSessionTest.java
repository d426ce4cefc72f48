package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/**
 * JWE (RFC 7516) through CryptoSession. Content encryption always ends in StreamCipher, whose AES engine is
 * asked for by a hidden name (101 "unknown algorithm: IntTriples.formatTen(473,3,60)"), and the PBES2 PRF
 * name is hidden too, so these tests pin where each path stops and the checks before it.
 */
public class CryptoSessionTest {
	static CryptoSession session(int alg, int enc, int keyLength) {
		CryptoSession s = new CryptoSession(null, new Object());
		s.setAlgorithm(alg);
		s.setIterations(enc);
		byte[] key = new byte[keyLength];
		Arrays.fill(key, (byte) 1);
		if (keyLength > 0) {
			s.setKey(key);
		}
		s.setInput("hello".getBytes(StandardCharsets.US_ASCII));
		return s;
	}

	static ProtocolException error(Runnable r) {
		try {
			r.run();
		} catch (ProtocolException e) {
			return e;
		}
		fail("no exception");
		return null;
	}

	/** Job 1: run() for dir + A128GCM, A128KW + A128CBC-HS256, A128GCMKW, PBES2; decryption entry. */
	@Test
	public void jweStopsAtHiddenNames() {
		for (int[] ae : new int[][] {{6, 3}, {3, 0}, {11, 3}}) {
			ProtocolException e = error(session(ae[0], ae[1], 16)::run);
			assertEquals(101, e.code);
			assertTrue(e.getMessage(), e.getMessage().startsWith("unknown algorithm: "));
		}
		CryptoSession pbes2 = session(14, 0, 0);
		pbes2.password.setText("Thus from my lips, by yours, my sin is purged.");
		assertEquals(114, error(pbes2::run).code);

		// decryption: a message needs 5 parts (116 if it is JSON, 101 if not) and a header naming alg and enc (111)
		CryptoSession d = session(6, 3, 16);
		assertEquals(116, error(() -> d.processScript("{\"a\":1}", d.state)).code);
		assertEquals(1, d.checkState);
		assertEquals(101, error(() -> d.processScript("a.b", d.state)).code);
		assertEquals(111, error(() -> d.processScript("e30.." + "AAAAAAAAAAAAAAAA.AAAA.AAAAAAAAAAAAAAAAAAAAAA", d.state)).code);
	}

	/** A128KW: the wrapped content key run() leaves in the state unwraps (RFC 3394); processEncrypt unwraps it, 115 if changed. */
	@Test
	public void keyWrapLegRoundTrips() throws Exception {
		CryptoSession s = session(3, 0, 16);
		error(s::run);
		byte[] wrapped = s.state.inputBuffer.toBytes();
		javax.crypto.Cipher kw = javax.crypto.Cipher.getInstance("AESWrap");
		kw.init(javax.crypto.Cipher.UNWRAP_MODE, new javax.crypto.spec.SecretKeySpec(new KeyWrapTestKey().key, "AES"));
		assertEquals(32, kw.unwrap(wrapped, "AES", javax.crypto.Cipher.SECRET_KEY).getEncoded().length);

		for (int flip = 0; flip < 2; flip++) {
			CryptoSession d = session(3, 0, 16);
			d.state.sessionInfo.setAlgorithm(s.state.sessionInfo.header.toText());
			d.state.inputBuffer.setContent(wrapped.clone());
			d.state.inputBuffer.data[3] ^= flip;
			d.state.outputBuffer.setContent(new byte[16]);
			d.state.readBuffer.setContent(new byte[16]);
			d.state.writeBuffer.setContent(new byte[16]);
			d.openStreams();
			ProtocolException e = error(() -> d.processEncrypt(d.state));
			assertEquals(flip == 0 ? 101 : 115, e.code);
		}
	}

	static class KeyWrapTestKey {
		byte[] key = new byte[16];
		{
			Arrays.fill(key, (byte) 1);
		}
	}

	/** run()'s checks before any key work: missing certificate 110, key 109, password 108; key size 106. */
	@Test
	public void runChecksItsInputs() {
		assertEquals(110, error(session(1, 0, 16)::run).code);
		assertEquals(109, error(session(3, 0, 0)::run).code);
		assertEquals(108, error(session(15, 0, 0)::run).code);
		assertEquals(106, error(session(3, 0, 24)::run).code);
	}

	/** Job 2: processCommand reads (bare) and sets (name=value) the session options. */
	@Test
	public void processCommandReadsAndSetsOptions() {
		CryptoSession s = session(6, 3, 16);
		String iterations = StringTable.lookup(758, 10, 75);
		assertEquals("1000", s.processCommand(new ConfigEntry(iterations)));
		assertEquals("", s.processCommand(new ConfigEntry(iterations + "=5000")));
		assertEquals("5000", s.processCommand(new ConfigEntry(iterations)));
		assertEquals(5000, s.iterationCount);
		assertEquals("16", s.processCommand(new ConfigEntry(StringTable.lookup(768, 15, 105))));

		String zip = StringTable.lookup(840, 20, 123);
		assertEquals("0", s.processCommand(new ConfigEntry(zip)));
		s.processCommand(new ConfigEntry(zip + "=1"));
		assertEquals("1", s.processCommand(new ConfigEntry(zip)));
		assertEquals(102, error(() -> s.processCommand(new ConfigEntry(zip + "=2"))).code);

		String apu = StringTable.lookup(860, 10, 22);
		s.processCommand(new ConfigEntry(apu + "=Alice"));
		assertEquals("Alice", s.processCommand(new ConfigEntry(apu)));

		String header = s.processCommand(new ConfigEntry(StringTable.lookup(907, 9, 42)));
		assertTrue(header, header.startsWith("{") && header.contains(CryptoSettings.ALGO_6)
				&& header.contains(CryptoSettings.MODE_3) && header.contains(CodecConstants.OPTION_VALUE));
		JsonWriter json = new JsonWriter(null, new Object());
		json.source = header;
		json.parse();
		assertEquals("", s.processCommand(new ConfigEntry("unknown=1")));
	}
}
