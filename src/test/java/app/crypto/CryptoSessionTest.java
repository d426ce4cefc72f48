/*
 * Drives CryptoSession's JWE encryption and decryption until each path stops, and checks the codes
 * of the ProtocolExceptions it throws. Each test builds a session with session(), which sets the
 * algorithm, encryption, key and the input "hello". Each run() is wrapped in error(). Where run()
 * stops after key wrapping or key transport, the tests read the result it left in
 * state.inputBuffer and check it with the JCA. The last tests cover the input checks done before
 * any key work and the option commands.
 */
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
	/**
	 * A keyLength of 0 leaves the key unset, for the cases that check a missing key or that use a
	 * password or certificate.
	 */
	static CryptoSession session(int alg, int enc, int keyLength) {
		CryptoSession s = new CryptoSession(null, new Object());
		s.setAlgorithm(alg);
		s.setEncryption(enc);
		if (keyLength > 0) {
			s.setKey(key(keyLength));
		}
		s.setInput("hello".getBytes(StandardCharsets.US_ASCII));
		return s;
	}

	/**
	 * The key bytes are all 1, so a test that must check the same key with the JCA can rebuild it.
	 */
	static byte[] key(int n) {
		byte[] key = new byte[n];
		Arrays.fill(key, (byte) 1);
		return key;
	}

	/**
	 * Returns the ProtocolException that r throws. If nothing is thrown, fail throws
	 * AssertionError, so the null return is never reached.
	 */
	static ProtocolException error(Runnable r) {
		try {
			r.run();
		} catch (ProtocolException e) {
			return e;
		}
		fail("no exception");
		return null;
	}

	/** run() for dir + A128GCM, A128KW + A128CBC-HS256, A128GCMKW, PBES2; decryption entry. */
	@Test
	public void jweStopsAtHiddenNames() {
		// Each pair of algorithm and encryption ids, with a 16-byte key, gets as far as content
		// encryption and stops there with 101.
		for (int[] ae : new int[][] {{6, 3}, {3, 0}, {11, 3}}) {
			ProtocolException e = error(session(ae[0], ae[1], 16)::run);
			assertEquals(101, e.code);
			assertTrue(e.getMessage(), e.getMessage().startsWith("unknown algorithm: "));
		}
		// A session with no key, using a password instead, fails with 114.
		CryptoSession pbes2 = session(14, 0, 0);
		pbes2.password.setText("Thus from my lips, by yours, my sin is purged.");
		assertEquals(114, error(pbes2::run).code);

		// decryption: a message needs 5 parts (116 if it is JSON, 101 if not) and a header naming alg and enc (111)
		CryptoSession d = session(6, 3, 16);
		// JSON input that is not a five-part message fails with 116 and sets checkState to 1.
		assertEquals(116, error(() -> d.processScript("{\"a\":1}", d.state)).code);
		assertEquals(1, d.checkState);
		// "a.b" has two parts and is not JSON, so it fails with 101.
		assertEquals(101, error(() -> d.processScript("a.b", d.state)).code);
		// A five-part message whose header names neither alg nor enc fails with 111.
		assertEquals(111, error(() -> d.processScript("e30.." + "AAAAAAAAAAAAAAAA.AAAA.AAAAAAAAAAAAAAAAAAAAAA", d.state)).code);
	}

	/** A128KW: the wrapped content key run() leaves in the state unwraps (RFC 3394); processDecrypt unwraps it, 115 if changed. */
	@Test
	public void keyWrapLegRoundTrips() throws Exception {
		CryptoSession s = session(3, 0, 16);
		// run() fails with 101 after the key wrap, and the wrapped content key is left in
		// inputBuffer.
		error(s::run);
		byte[] wrapped = s.state.inputBuffer.toBytes();
		javax.crypto.Cipher kw = javax.crypto.Cipher.getInstance("AESWrap");
		kw.init(javax.crypto.Cipher.UNWRAP_MODE, new javax.crypto.spec.SecretKeySpec(key(16), "AES"));
		// The JDK's AESWrap, given the same all-1 key, unwraps a 32-byte content key, which shows
		// that the wrap is standard RFC 3394.
		assertEquals(32, kw.unwrap(wrapped, "AES", javax.crypto.Cipher.SECRET_KEY).getEncoded().length);

		// Pass 0 keeps the wrapped key intact, so the unwrap succeeds and the path stops at
		// content decryption with 101. Pass 1 flips a bit in byte 3, so the unwrap integrity check
		// fails with 115.
		for (int flip = 0; flip < 2; flip++) {
			CryptoSession d = session(3, 0, 16);
			// The header text that s produced is copied into d, so d decrypts with the same
			// algorithm settings.
			d.state.sessionInfo.setAlgorithm(s.state.sessionInfo.header.toText());
			d.state.inputBuffer.setContent(wrapped.clone());
			d.state.inputBuffer.data[3] ^= flip;
			d.state.outputBuffer.setContent(new byte[16]);
			d.state.readBuffer.setContent(new byte[16]);
			d.state.writeBuffer.setContent(new byte[16]);
			// openStreams is called before processDecrypt reads from the prepared buffers.
			d.openStreams();
			ProtocolException e = error(() -> d.processDecrypt(d.state));
			assertEquals(flip == 0 ? 101 : 115, e.code);
			assertTrue(e.getMessage(), flip == 1 || e.getMessage().startsWith("unknown algorithm: "));
		}
	}

	/** PKCS #12 with a 1024-bit RSA key and its certificate (keytool, store password "secret"). */
	static final String RSA_P12 = "MIIGigIBAzCCBjQGCSqGSIb3DQEHAaCCBiUEggYhMIIGHTCCA1QGCSqGSIb3DQEHAaCCA0UEggNBMIIDPTCCAzkGCyqGSIb3DQEMCgECoIIC8D"
			+ "CCAuwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFCfqvCat32p9JP3jXYQZobUZ+if3AgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCG"
			+ "SAFlAwQBKgQQEMpytBYLCD1Q5hsNgfWX6gSCAoAKPCJrkyXQik57MoPh5avxl1B41lAQCFRFUaH3/+wRRFsId2tBfkrC8JPpT8Y7snzpV4dQG5"
			+ "kxWxQGX+3Lei5ZBlMqTaaAH+Ho6+MlueptHmh/pCSNZhPaBzRFMVYPPUfLs4DOToHj2rs02dWTDAgNsQgGAitOjgD+hmS/LthH9Bsz0JanCl+h"
			+ "3jmgmNh1CFf4j2uJgnREwkOdGrZC7Wk9EaKvnXTJDtF419X7+rEZhkBGuHaU+EHwt4hLY5kEAWpiQ1QzAey/dfhV2RSarjdhacSuTzoaHrBcOQ"
			+ "URJmAGl7r6sVwL+YkRJt22B3HgoW3VOcxbI8kXK0UvEa5Hf7AMEI5hmsOyMVm+CrKxrcVzz+8oh+w+cI2UqbqzSNG9AsggRwqZ6yl7ESQbeYgh"
			+ "Zy2e+2B+c7cdMsOV+oAmPqioBc7Rcj+iF+nKRSKDLSqLso27EZPuWKJ27weMbwXB6xVBGqPV2xDqsPJx4J7EDzJRpTku+J6hXIPtRaEuA1Wc8Q"
			+ "I0uHFHuM95r32ehEwDgw9FddSefSGwPMI3Jr9mMUkHL/GvUtmIfMwJz5fOlX0GbGPAul1hbTKtfpg15DZpU+D6j6Gu1r/n2X/xBHhklXhkVzML"
			+ "JUlM+rnEmvLruYFuqKPLkKVjgbe2x99Nwp8pDdZvO6crYsvrTLi3z+tJSKEwT8/7T+WAk7P/m3C6fsF+AXFrcZri/z07O5yZTu927sgruqf/le"
			+ "zVsnABUtr5PF1LBW9aL12k/n4pRM+WUnOosP60nPrtl6KLtjNp6+YP5iaCb8EUAL/gm/j4huj13zFUvVCg2ZHG0oIX+wepyj2/e1qVZLTHQGDY"
			+ "8rIxN6liqzpWMTYwEQYJKoZIhvcNAQkUMQQeAgBrMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc2NDA3ODUyNjMwggLBBgkqhkiG9w0BBwaggg"
			+ "KyMIICrgIBADCCAqcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUef/7Xsu6KxVKWPidSPiqXDzlDEkCAicQAgEg"
			+ "MAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBCMayheqI1vSmgoNoABiWr7gIICMDOGBKiP+a+K2JXZERRmHXkYiUimWjO83QfVYZsulvhyXt"
			+ "lHiq7Wn15T9s5Ft5d+AVDeSlJXbxC7Ped3zoC45XGlBDvV/netaeBFmcQkHNhhgRE2IweL2Q+izKZeGepVQHpey+09A6128XDgRpvqSUAkBko/"
			+ "a8ONI2XzI1kchoGbrYNU89P94zCIAKegUE1wzFzNZUwJuU5U0ydCNf7CiklwkuVk0XWinKNWMTweu6H4AogM3pve4eHMb2IRWSyRcSKtHM2soO"
			+ "YgE3fiyX4wu927nGv4u6OIs1t1xOJSjdI6+IMEtFMiNmeT31s41zx8hhkECkQDeGK4K6gTfzN7Pbl0p8RwoJUJ9r9xyDd1ZYBwUCRjwHxylvxn"
			+ "uxZoVrGaHVY5NCRJURmbLyzJe3WJZazMfENxAJxJWWqAm6L1WAsz5czID7q+Pr/n1+e6ades6fSZfOdhjSjqKYvILhK8wJjqV4d2beuNwt7G4f"
			+ "oC21NKGabRjV1fn1FIFBA5C8y7gQXd/287uO6kLHJUnAjiQEYM+Rhg1pv9MyjbgyhEY1uENHjZobpOp3GE3z3hcvV8jE8fnm5T3vt9iy2gwCGD"
			+ "kzxSdoerh3Ds9Jwc6uwPZ8/SfliR4cs0EaHDjFFhYA+xHMgr5G2dpQTW7wWDtR1spQmMjtWxQEk5885H+FYNhOKp4H25d186+VPE3+f9MNvoXX"
			+ "AK/z+xWHG1fE3ffJGYCqoGSCSrtVjUMqIBmFD09oScME0wMTANBglghkgBZQMEAgEFAAQgCWL3GEkQsvp0kiWeKqiyPDw/iEr5LL6yMsmoiNik"
			+ "nOcEFP+XJON07j7iTSCPeViRFgkh/jPCAgInEA==";

	/** RSA1_5: run() encrypts the content key with the certificate's public key (PKCS #1 v1.5, checked with the JCA). */
	@Test
	public void rsaKeyTransport() throws Exception {
		byte[] p12 = java.util.Base64.getDecoder().decode(RSA_P12);
		CryptoSession s = session(0, 3, 0);
		// The certificate and key come from the PKCS #12 store, opened with password "secret".
		s.keyInfo = new StoreCertificate(0, p12, "secret", "*", ClientContext.EMPTY_BYTES);
		// run() fails with 101 at content encryption, after the content key has been encrypted
		// into inputBuffer.
		assertEquals(101, error(s::run).code);
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(new java.io.ByteArrayInputStream(p12), "secret".toCharArray());
		javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The private key, stored under alias "k", decrypts with PKCS #1 v1.5 padding.
		rsa.init(javax.crypto.Cipher.DECRYPT_MODE, ks.getKey("k", "secret".toCharArray()));
		// The recovered content key is 16 bytes long.
		assertEquals(16, rsa.doFinal(s.state.inputBuffer.toBytes()).length);
	}

	/** run()'s checks before any key work: missing certificate 110, key 109, password 108; key size 106. */
	@Test
	public void runChecksItsInputs() {
		// Each case leaves out the one input its algorithm needs, or, in the last case, gives a
		// 24-byte key, and gets the matching code.
		assertEquals(110, error(session(1, 0, 16)::run).code);
		assertEquals(109, error(session(3, 0, 0)::run).code);
		assertEquals(108, error(session(15, 0, 0)::run).code);
		assertEquals(106, error(session(3, 0, 24)::run).code);
	}

	/** processCommand reads (bare) and sets (name=value) the session options. */
	@Test
	public void processCommandReadsAndSetsOptions() {
		CryptoSession s = session(6, 3, 16);
		String iterations = StringTable.lookup(758, 10, 75);
		// A bare name returns the option's current value as text, and the iteration count starts
		// at 1000.
		assertEquals("1000", s.processCommand(new ConfigEntry(iterations)));
		// name=value sets the option and returns the empty string, as the read back below and
		// iterationCount both confirm.
		assertEquals("", s.processCommand(new ConfigEntry(iterations + "=5000")));
		assertEquals("5000", s.processCommand(new ConfigEntry(iterations)));
		assertEquals(5000, s.iterationCount);
		assertEquals("16", s.processCommand(new ConfigEntry(StringTable.lookup(768, 15, 105))));

		String zip = StringTable.lookup(840, 20, 123);
		assertEquals("0", s.processCommand(new ConfigEntry(zip)));
		s.processCommand(new ConfigEntry(zip + "=1"));
		assertEquals("1", s.processCommand(new ConfigEntry(zip)));
		// This option takes only 0 or 1, so 2 fails with 102.
		assertEquals(102, error(() -> s.processCommand(new ConfigEntry(zip + "=2"))).code);

		String apu = StringTable.lookup(860, 10, 22);
		s.processCommand(new ConfigEntry(apu + "=Alice"));
		assertEquals("Alice", s.processCommand(new ConfigEntry(apu)));

		// This option returns the header as JSON text that holds the algorithm and mode names and
		// CodecConstants.OPTION_VALUE.
		String header = s.processCommand(new ConfigEntry(StringTable.lookup(907, 9, 42)));
		assertTrue(header, header.startsWith("{") && header.contains(CryptoSettings.ALGO_6)
				&& header.contains(CryptoSettings.MODE_3) && header.contains(CodecConstants.OPTION_VALUE));
		JsonWriter json = new JsonWriter(null, new Object());
		json.source = header;
		// Parsing the header with JsonWriter shows that it is well-formed JSON, since any error
		// would be thrown.
		json.parse();
		// An unknown option name returns the empty string instead of throwing.
		assertEquals("", s.processCommand(new ConfigEntry("unknown=1")));
	}
}
