/*
 * Pins the TEA-family ciphers against fixed expected outputs and checks that each forward and
 * inverse pair round-trips. The xxtea helper transforms a block with XteaCipher.decryptBlock and
 * then requires XxteaBlockCipher to restore the input, so one call checks both directions. Other
 * tests cross the static Xtea routine with TeaCipher and XteaBlockCipher for both variant flags,
 * and run mode 6 on lengths that are and are not multiples of the 8-byte block.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

public class XteaCipherTest {
	private static final HexFormat HEX = HexFormat.of();
	private static final byte[] KEY = HEX.parseHex("000102030405060708090a0b0c0d0e0f");

	/**
	 * Returns the hex of v after decryptBlock and asserts that XxteaBlockCipher's processBlock
	 * undoes it; block is set to a copy so processBlock does not work on v itself.
	 */
	private static String xxtea(byte[] key, String plain) {
		int[] k = new int[4];
		XteaCipher.loadKey(key, k);
		byte[] v = HEX.parseHex(plain);
		XteaCipher.decryptBlock(v, k);
		XxteaBlockCipher inverse = new XxteaBlockCipher(key, new byte[v.length], 2, 1, 64);
		inverse.block = v.clone();
		inverse.processBlock();
		assertEquals(plain, HEX.formatHex(inverse.block));
		return HEX.formatHex(v);
	}

	@Test
	public void xxteaVectorsAndSpecRoundTrip() throws Exception {
		assertEquals("053704ab575d8c80", xxtea(new byte[16], "0000000000000000"));
		assertEquals("db7112d13e9602bd", xxtea(KEY, "4142434445464748"));
		// A 16-byte input shows the block function handles inputs longer than one 8-byte block.
		assertEquals("04aa55a8ce3989ba2572970b8dee764f", xxtea(KEY, "00112233445566778899aabbccddeeff"));

		XteaCipher spec = new XteaCipher();
		// generateKey and generateIv must yield a 16-byte key and an 8-byte IV, which the
		// encryptor and decryptor then share.
		spec.generateKey();
		spec.generateIv();
		assertEquals(16, spec.key.length);
		assertEquals(8, spec.iv.length);
		// 24 bytes is exactly three 8-byte blocks.
		byte[] plain = "twenty-four bytes of it!".getBytes();
		byte[] c = spec.newEncryptor().doFinal(plain, 0, plain.length);
		assertArrayEquals(plain, spec.newDecryptor().doFinal(c, 0, c.length));
	}

	@Test
	public void xteaBothVariantsThroughTeaCipher() throws Exception {
		// Each row holds a key, an input, the variant flag passed to both xteaCrypt and TeaCipher,
		// and the expected output; TeaCipher built with the same flag must turn that output back
		// into the input.
		String[][] runs = { { "000102030405060708090a0b0c0d0e0f", "4142434445464748", "1", "497df3d072612cb5" },
				{ "00000000000000000000000000000000", "0000000000000000", "1", "dee9d4d8f7131ed9" },
				{ "000102030405060708090a0b0c0d0e0f", "4142434445464748", "0", "5af15e1c31bd062f" } };
		for (String[] run : runs) {
			int[] k = new int[4];
			Xtea.readKey(HEX.parseHex(run[0]), k);
			byte[] v = HEX.parseHex(run[1]);
			Xtea.xteaCrypt(v, k, 32, Integer.parseInt(run[2]));
			assertEquals(run[3], HEX.formatHex(v));
			TeaCipher tea = new TeaCipher(HEX.parseHex(run[0]), null, 2, 1, 32, Integer.parseInt(run[2]), 64);
			assertEquals(run[1], HEX.formatHex(tea.doFinal(v, 0, 8)));
		}
		XteaBlockCipher xtea = new XteaBlockCipher(KEY, null, 2, 1, 64);
		assertEquals("497df3d072612cb5", HEX.formatHex(xtea.doFinal(HEX.parseHex("4142434445464748"), 0, 8)));
	}

	@Test
	public void ctrModeRoundTripsForXxteaAndXtea() throws Exception {
		byte[] iv = HEX.parseHex("0102030405060708");
		// 24 is a whole number of blocks and 37 leaves a 5-byte tail, so both a full and a partial
		// final block go through mode 6.
		for (int length : new int[] { 24, 37 }) {
			byte[] plain = new byte[length];
			for (int i = 0; i < length; i++) {
				plain[i] = (byte) (i * 7 + 1);
			}
			XteaCipher spec = new XteaCipher();
			spec.modeIndex = 6;
			spec.key = KEY;
			spec.iv = iv.clone();
			byte[] c = spec.newEncryptor().doFinal(plain, 0, length);
			// Each side gets its own copy of the IV, so the decryptor starts from the same value
			// the encryptor did.
			spec.iv = iv.clone();
			assertArrayEquals(plain, spec.newDecryptor().doFinal(c, 0, c.length));

			// XteaBlockCipher output must come back through TeaCipher with variant flag 1, tying
			// the two classes to the same cipher.
			c = new XteaBlockCipher(KEY, iv.clone(), 6, 1, 64).doFinal(plain, 0, length);
			assertArrayEquals(plain, new TeaCipher(KEY, iv.clone(), 6, 1, 32, 1, 64).doFinal(c, 0, c.length));
		}
	}

	@Test
	public void teaEncipher() {
		int[] k = new int[4];
		byte[] v = new byte[8];
		Tea.encipher(v, k, 32);
		assertEquals("41ea3a0a94baa940", HEX.formatHex(v));
		// readKey fills the same int array in place, replacing the values used for the first
		// vector.
		Tea.readKey(KEY, k);
		v = HEX.parseHex("4142434445464748");
		Tea.encipher(v, k, 32);
		assertEquals("df25fc4279b8f929", HEX.formatHex(v));
	}
}
