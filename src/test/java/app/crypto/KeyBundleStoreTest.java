package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Base64;
import org.junit.Test;

public class KeyBundleStoreTest {

	static KeyBundleStore loadPair() throws Exception {
		KeyBundleStore store = new KeyBundleStore();
		store.load(9, Base64.getEncoder().encode(StoreCertificateTest.read("leaf.der")), "");
		store.load(9, StoreCertificateTest.read("ca.der"), "");
		return store;
	}

	/** Base64 and DER certificates; lookup by "*", by issuer+serial, by SHA-1 hex; chain building. */
	@Test
	public void findsEntriesAndBuildsChain() throws Exception {
		byte[] leaf = StoreCertificateTest.read("leaf.der");
		byte[] ca = StoreCertificateTest.read("ca.der");
		KeyBundleStore store = loadPair();
		assertEquals(2, store.entries.size());
		ResultData any = store.findEntry("*", new byte[0]);
		assertArrayEquals(leaf, any.data);
		assertEquals("CN=leaf.example,O=Rina Test,C=DE", any.entryAlias);
		assertEquals("20200101000000", any.notBefore);
		assertEquals("20991231235959", any.notAfter);
		assertArrayEquals(leaf, store.getCertificate().getEncoded());
		// lookup by issuer name and serial; the serial is the padded hex
		ResultData bySerial = store.resolveEntry("CN=Rina Test CA,O=Rina Test,C=DE", "0a1b2c", "", null, null);
		assertArrayEquals(leaf, bySerial.data);
		// the digest names are hidden strings: no SHA-1 is computed, so no entry matches
		try {
			store.resolveEntry("", "", "", null, "d81499a005fed8dd68be7f003d094218863eac7c");
			fail();
		} catch (ProtocolException e) {
			assertEquals(272, e.code);
		}
		StoreCertificate[] chain = store.getChain("CN=leaf.example,O=Rina Test,C=DE");
		assertEquals(2, chain.length);
		assertArrayEquals(leaf, chain[0].getCertBytes());
		assertArrayEquals(ca, chain[1].getCertBytes());
	}

	/** A key of the store verifies nothing else: the CA's chain stops at itself; no match gives no key. */
	@Test
	public void selfSignedChainAndNoMatch() throws Exception {
		KeyBundleStore store = loadPair();
		assertEquals(1, store.getChain("CN=Rina Test CA,O=Rina Test,C=DE").length);
		assertNull(store.getPublicKey("nobody", new byte[0]));
		assertEquals(-1, store.getKeyType());
	}

	@Test
	public void rejectsBadInput() {
		try {
			new KeyBundleStore().load(9, new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }, "");
			fail();
		} catch (ProtocolException e) {
			assertEquals(271, e.code);
		}
		try {
			new KeyBundleStore().findEntry("*", new byte[0]);
			fail();
		} catch (ProtocolException e) {
			assertEquals(272, e.code);
		}
	}
}
