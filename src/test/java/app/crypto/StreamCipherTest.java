/*
 * Tests StreamCipher with an engine the test supplies, so its own code runs without the factory
 * lookup. A subclass overrides createEngine to install KeyedRecord, and the GCM cases replace
 * engine with GcmCipherSpec. Helpers set cipherType, mode and key, then setScratchBytes supplies
 * the IV before setInput and encryptAll or decryptAll. Results are compared with the JDK's Cipher,
 * with AES-CBC, GCM and XTS vectors, with the ProtocolException codes of refused input, and with
 * streaming through transformChunk and settings read and written through processCommand.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * StreamCipher picks its engine with CryptoFactory.byName(hidden name), which the tokens cannot match: the
 * constructor then fails with 101. These tests hand it the engine that lookup stands for (AES for algorithm
 * 0, the GCM spec for cipherType 6) and run the rest of its own path.
 */
public class StreamCipherTest {
	private static final HexFormat HEX = HexFormat.of();
	/**
	 * The AES-128 key and IV of the SP 800-38A examples, shared by every helper-built cipher.
	 */
	private static final byte[] KEY = HEX.parseHex("2b7e151628aed2a6abf7158809cf4f3c");
	private static final byte[] IV = HEX.parseHex("000102030405060708090a0b0c0d0e0f");

	private static StreamCipher aes(int cipherType, int mode) {
		// Overriding createEngine skips the lookup that fails with 101 in the constructor test.
		StreamCipher sc = new StreamCipher(null, new Object()) {
			@Override
			public void createEngine() {
				engine = new KeyedRecord();
			}
		};
		sc.cipherType = cipherType;
		sc.mode = mode;
		sc.keyBytes.append(KEY);
		return sc;
	}

	/**
	 * One whole input and one full pass; the output bytes are returned.
	 */
	private static byte[] run(StreamCipher sc, byte[] in, boolean encrypt) {
		sc.setInput(in);
		if (encrypt) {
			sc.encryptAll();
		} else {
			sc.decryptAll();
		}
		return sc.getOutputBytes();
	}

	@Test
	public void engineLookupByHiddenNameFails() {
		assertEquals(101, assertThrows(ProtocolException.class, () -> new StreamCipher(null, new Object())).code);
	}

	@Test
	public void aesModesMatchTheJdkAndRoundTrip() throws Exception {
		// Type 0 with mode 2 acts as CBC without padding, so one block must give the first SP
		// 800-38A CBC ciphertext block.
		StreamCipher sp800 = aes(0, 2);
		sp800.setScratchBytes(IV);
		assertEquals("7649abac8119b246cee98e9b12e9197d", HEX.formatHex(run(sp800, HEX.parseHex("6bc1bee22e409f96e93d7e117393172a"), true)));

		// The index is the cipherType, and slot 6 is null because type 6 is GCM, tested on its own
		// and left out of the loop.
		String[] jdk = { "CBC", "ECB", "CFB", "OFB", "CTS", "CFB8", null, "OFB8", "CTR" };
		byte[] plain = new byte[77];
		Arrays.fill(plain, (byte) 0x5a);
		for (int type : new int[] { 0, 1, 2, 3, 4, 5, 7, 8 }) {
			for (int mode : new int[] { 0, 2 }) {
				// Without padding, CBC and ECB need whole blocks, so 77 bytes are cut to 64; mode
				// 0 is compared with PKCS5Padding and mode 2 with NoPadding.
				byte[] p = mode == 2 && (type <= 1) ? Arrays.copyOf(plain, 64) : plain;
				StreamCipher enc = aes(type, mode);
				enc.setScratchBytes(IV);
				byte[] c = run(enc, p, true);
				// In mode 0, types 4 and 8 are only round-tripped, not compared with the JDK.
				if (mode == 2 || type != 4 && type != 8) {
					Cipher ref = Cipher.getInstance("AES/" + jdk[type] + (mode == 0 ? "/PKCS5Padding" : "/NoPadding"));
					// ECB takes no IV, so the JDK gets null.
					ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), type == 1 ? null : new IvParameterSpec(IV));
					assertArrayEquals(type + "/" + mode, ref.doFinal(p), c);
				}
				StreamCipher dec = aes(type, mode);
				dec.setScratchBytes(IV);
				assertArrayEquals(type + "/" + mode, p, run(dec, c, false));
			}
		}
	}

	@Test
	public void ivPrefixSplitAcrossDecryptCalls() {
		StreamCipher enc = aes(0, 0);
		enc.useIv = true;
		byte[] sealed = run(enc, "split IV".getBytes(), true);
		// 8 bytes of text padded to one 16-byte block, plus the 16-byte IV prefix, make 32.
		assertEquals(32, sealed.length);
		StreamCipher dec = aes(0, 0);
		dec.useIv = true;
		// Five bytes do not complete the IV, so no output yet; the cipher must hold them for the
		// next call.
		assertEquals(0, dec.transformChunk(false, sealed, 5, false).length);
		byte[] rest = Arrays.copyOfRange(sealed, 5, sealed.length);
		byte[] a = dec.transformChunk(false, rest, rest.length, false);
		byte[] b = dec.transformChunk(false, new byte[0], 0, true);
		// The test does not fix how output splits between the middle call and the final flush, so
		// only the joined text is checked.
		assertEquals("split IV", new String(a) + new String(b));
	}

	@Test
	public void gcmTestCase2AndWrongTag() {
		StreamCipher enc = aes(6, 0);
		enc.engine = new GcmCipherSpec();
		enc.keyBytes.setBytes(new byte[16]);
		enc.setScratchBytes(new byte[12]);
		assertEquals("0388dace60b6a392f328c2b971b2fe78", HEX.formatHex(run(enc, new byte[16], true)));
		byte[] tag = enc.tagBuffer.toBytes();
		assertEquals("ab6e47d42cec13bdf53a67b21257bddf", HEX.formatHex(tag));

		for (int flip : new int[] { 0, 1 }) {
			StreamCipher dec = aes(6, 0);
			dec.engine = new GcmCipherSpec();
			dec.keyBytes.setBytes(new byte[16]);
			dec.setScratchBytes(new byte[12]);
			// Flip 1 changes the low bit of the tag's first byte, and decryption must then fail
			// with 128.
			tag[0] ^= flip;
			dec.tagBuffer.setBytes(tag);
			if (flip == 0) {
				assertArrayEquals(new byte[16], run(dec, HEX.parseHex("0388dace60b6a392f328c2b971b2fe78"), false));
			} else {
				assertEquals(128, assertThrows(ProtocolException.class,
						() -> run(dec, HEX.parseHex("0388dace60b6a392f328c2b971b2fe78"), false)).code);
			}
		}
	}

	@Test
	public void xtsThroughCipherType9() {
		StreamCipher sc = aes(9, 2);
		// XTS takes a double-length key, 32 bytes for AES-128.
		sc.keyBytes.setBytes(new byte[32]);
		assertEquals("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e", HEX.formatHex(run(sc, new byte[32], true)));
	}

	@Test
	public void refusals() {
		StreamCipher enc = aes(0, 0);
		enc.setScratchBytes(IV);
		byte[] c = run(enc, "sixteen byte msg".getBytes(), true);
		StreamCipher wrongKey = aes(0, 0);
		// With the IV bytes as key, decryption of this ciphertext ends in code 700.
		wrongKey.keyBytes.setBytes(IV);
		wrongKey.setScratchBytes(IV);
		assertEquals(700, assertThrows(ProtocolException.class, () -> run(wrongKey, c, false)).code);

		StreamCipher partial = aes(0, 2);
		partial.setScratchBytes(IV);
		// 20 bytes is not a whole number of blocks for CBC without padding, so it is refused with
		// 700.
		assertEquals(700, assertThrows(ProtocolException.class, () -> run(partial, new byte[20], true)).code);
		// A cipher given no setScratchBytes refuses to decrypt with 103.
		assertEquals(103, assertThrows(ProtocolException.class, () -> run(aes(0, 0), c, false)).code);
		StreamCipher shortInput = aes(0, 0);
		shortInput.useIv = true;
		// With useIv, 10 bytes cannot hold the 16-byte IV prefix, so the result is 112.
		assertEquals(112, assertThrows(ProtocolException.class, () -> run(shortInput, new byte[10], false)).code);
		StreamCipher badTag = aes(6, 0);
		badTag.engine = new GcmCipherSpec();
		badTag.keyBytes.setBytes(new byte[16]);
		// A 40-bit GCM tag length is refused with 125.
		badTag.tagBits = 40;
		assertEquals(125, assertThrows(ProtocolException.class, () -> run(badTag, new byte[16], true)).code);
	}

	@Test
	public void tagSettingReadsTheCurrentTag() {
		StreamCipher sc = aes(0, 0);
		// formatTen builds a setting name from three numbers; "name=value" writes it, the bare
		// name reads it, and the second write must replace the first.
		String tag = IntTriples.formatTen(348, 7, 28);
		sc.processCommand(new ConfigEntry(tag + "=0a0b"));
		assertEquals("0a0b", sc.processCommand(new ConfigEntry(tag)));
		sc.processCommand(new ConfigEntry(tag + "=0c0d"));
		assertEquals("0c0d", sc.processCommand(new ConfigEntry(tag)));
	}

	/** Reading the additional-data setting leaves a later setAuthData in force. */
	@Test
	public void aadReadKeepsALaterAad() {
		byte[][] tags = new byte[2][];
		for (int read : new int[] { 0, 1 }) {
			StreamCipher enc = aes(6, 0);
			enc.engine = new GcmCipherSpec();
			enc.setScratchBytes(new byte[12]);
			enc.setAuthData("old".getBytes());
			if (read == 1) {
				// Reading this setting between the two setAuthData calls must not pin the old
				// data, so both runs must produce the same tag.
				enc.processCommand(new ConfigEntry(IntTriples.formatTen(330, 18, 99)));
			}
			enc.setAuthData("new".getBytes());
			run(enc, new byte[16], true);
			tags[read] = enc.tagBuffer.toBytes();
		}
		assertArrayEquals(tags[0], tags[1]);
	}
}
