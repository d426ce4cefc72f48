package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.HexFormat;
import javax.crypto.interfaces.DHPrivateKey;
import org.junit.Test;

public class Pkcs12KeyStoreTest {

	/** An unencrypted .p12 (openssl pkcs12 -export -certpbe NONE -keypbe NONE -nomac). */
	@Test
	public void loadsUnencryptedFile() throws Exception {
		Pkcs12KeyStore store = new Pkcs12KeyStore();
		store.load(3, StoreCertificateTest.read("leaf-plain.p12"), "");
		assertEquals(1, store.entries.size());
		CertificateEntry entry = (CertificateEntry) store.entries.get(0);
		assertArrayEquals(StoreCertificateTest.read("leaf.der"), store.getDerBytes(entry.holder));
		// one plain key bag (EC) under the same localKeyId
		assertEquals(1, store.keyBags.size());
		assertEquals(4, store.getKeyType());
		assertEquals(true, store.hasPrivateKey(entry.alias));
		assertEquals("", store.getPublicKeyText("nobody", new byte[0]));
	}

	/** An encrypted .p12: the PKCS#12 KDF's digest name is a hidden string, so decryption ends in 271. */
	@Test
	public void encryptedFileEndsAtHiddenDigestName() throws Exception {
		try {
			new Pkcs12KeyStore().load(3, StoreCertificateTest.read("leaf-enc.p12"), "secret");
			fail();
		} catch (ProtocolException e) {
			assertEquals(271, e.code);
		}
	}

	/** A plain key bag with an X9.42 DH key (p 23, g 4, q 11, x 6) gives that key. */
	@Test
	public void readsPlainDhKeyBag() throws Exception {
		Pkcs12KeyStore store = new Pkcs12KeyStore();
		store.loadSafeBags(HexFormat.of().parseHex("3031302f060b2a864886f70d010c0a0101a020301e020100301406072a8648ce3e0201"
				+ "300902011702010402010b0403020106"));
		assertEquals(3, store.getKeyType());
		assertEquals(BigInteger.valueOf(6), ((DHPrivateKey) store.getPrivateKey("")).getX());
	}

	/** The EC key of a plain key bag is not read into a key (HandshakeState has no EC slot): 289. */
	@Test
	public void ecKeyIsNotRead() throws Exception {
		Pkcs12KeyStore store = new Pkcs12KeyStore();
		store.load(3, StoreCertificateTest.read("leaf-plain.p12"), "");
		try {
			store.getPrivateKey(((CertificateEntry) store.entries.get(0)).alias);
			fail();
		} catch (ProtocolException e) {
			assertEquals(289, e.code);
		}
	}
}
