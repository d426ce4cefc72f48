package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HexFormat;
import org.junit.Test;

public class StreamCodecTest {
	/** RFC 8032 §7.4, Ed448 "Blank": public key and the signature of the empty message. */
	static final byte[] ED448_PUBLIC = HexFormat.of().parseHex("5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778"
			+ "edf124769b46c7061bd6783df1e50f6cd1fa1abeafe8256180");
	static final byte[] ED448_SIGNATURE = HexFormat.of().parseHex("533a37f6bbe457251f023c0d88f976ae2dfb504a843e34d2074fd823d41a591f"
			+ "2b233f034f628281f2fd7a22ddd47d7828c59bd0a21bfd3980ff0d2028d4b18a9df63e006c5d1c2d345b925d8dc00b4104852db99ac5c7cd"
			+ "da8530a113a0f4dbb61149f05a7363268c71d95808ff2e652600");

	static StreamCodec verifier(byte[] signature) {
		StreamCodec c = new StreamCodec(null, new Object());
		c.publicKey.material.typeId = 4;
		c.publicKey.material.publicBytes = ED448_PUBLIC.clone();
		c.rawInput.setContent(signature);
		return c;
	}

	/** runCodec verifies an Ed448 signature; a changed signature does not verify. */
	@Test
	public void verifiesEd448Signature() {
		assertTrue(verifier(ED448_SIGNATURE).runCodec());
		byte[] changed = ED448_SIGNATURE.clone();
		changed[5] ^= 1;
		assertFalse(verifier(changed).runCodec());
		try {
			verifier(new byte[0]).runCodec();
			fail();
		} catch (ProtocolException e) {
			assertEquals(124, e.code);
		}
	}

	/** runCodec in strict mode: RFC 8032 §7.4 Ed448 "1 octet" verifies through a ProxyConnection; one changed bit does not. */
	@Test
	public void verifiesEd448SignatureInStrictMode() {
		HexFormat hex = HexFormat.of();
		ClientContext.strictMode = true;
		try {
			for (int bit : new int[] {0, 1}) {
				StreamCodec c = new StreamCodec(null, new Object());
				c.publicKey.material.typeId = 4;
				c.publicKey.material.publicBytes = hex.parseHex("43ba28f430cdff456ae531545f7ecd0ac834a55d9358c0372bfa0c6c"
						+ "6798c0866aea01eb00742802b8438ea4cb82169c235160627b4c3a9480");
				byte[] signature = hex.parseHex("26b8f91727bd62897af15e41eb43c377efb9c610d48f2335cb0bd0087810f4352541b143c4b9"
						+ "81b7e18f62de8ccdf633fc1bf037ab7cd779805e0dbcc0aae1cbcee1afb2e027df36bc04dcecbf154336c19f0af7e0a6472905e799"
						+ "f1953d2a0ff3348ab21aa4adafd1d234441cf807c03a00");
				signature[5] ^= bit;
				c.rawInput.setContent(signature);
				c.inputData.setContent(new byte[] {3});
				assertEquals(bit == 0, c.runCodec());
			}
		} finally {
			ClientContext.strictMode = false;
		}
	}

	/** processPayload("") makes an Ed448 pair; its signature verifies through runCodec. Key-bits query. */
	@Test
	public void generatesKeyThroughProcessPayload() throws Exception {
		StreamCodec c = new StreamCodec(null, new Object());
		String keyBits = CurveNameLookup.decode(184, 7, 100);
		c.setLevel(3);
		assertEquals("256", c.processCommand(new ConfigEntry(keyBits)));
		c.setLevel(4);
		c.processPayload("");
		assertEquals(57, c.publicKey.material.publicBytes.length);

		SignatureEngine signer = (SignatureEngine) c.codec.delegate;
		byte[] message = "The Eagle has landed".getBytes();
		c.inputData.setContent(message);
		c.rawInput.setContent(signer.signInternal(message));
		assertTrue(c.runCodec());
	}

	/** flushInput with no key queued and no inputKey: 102. */
	@Test
	public void flushInputWithoutKey() {
		try {
			new StreamCodec(null, new Object()).flushInput();
			fail();
		} catch (ProtocolException e) {
			assertEquals(102, e.code);
		}
	}

	/** An output file that cannot be created (306) leaves no input stream behind, in the stream path and the strict path. */
	@Test
	public void outputThatCannotBeCreatedClosesTheInput() {
		for (boolean strict : new boolean[] {false, true}) {
			ClientContext.strictMode = strict;
			try {
				StreamCodec c = verifier(ED448_SIGNATURE);
				c.codec.setPrehashed(true);
				c.inputData.setContent(new byte[] {3});
				c.outputPath.setText(new File(System.getProperty("java.io.tmpdir"), "no-such-dir/out").getPath());
				try {
					c.runCodec();
					fail();
				} catch (ProtocolException e) {
					assertEquals(306, e.code);
				}
				assertNull(c.inputStream);
			} finally {
				ClientContext.strictMode = false;
			}
		}
	}
}
