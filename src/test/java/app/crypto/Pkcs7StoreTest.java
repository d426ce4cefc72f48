/*
 * Loads a certs-only PKCS#7 file from the test resources into Pkcs7Store and checks that entries
 * keep file order, CA first. It finds the leaf by name, returning its DER and subject DN alias,
 * and checks the error codes for bad input and for an empty store.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Pkcs7StoreTest {

	/** PKCS#7 certs-only (openssl crl2pkcs7 -nocrl -certfile leaf+ca.pem -outform DER). */
	@Test
	public void loadsCertsOnlyRootFirst() throws Exception {
		Pkcs7Store store = new Pkcs7Store();
		store.load(12, StoreCertificateTest.read("chain.p7b"), "");
		assertEquals(2, store.entries.size());
		assertArrayEquals(StoreCertificateTest.read("ca.der"), store.getDerBytes(((CertificateEntry) store.entries.get(0)).holder));
		assertArrayEquals(StoreCertificateTest.read("leaf.der"), store.getDerBytes(((CertificateEntry) store.entries.get(1)).holder));
		ResultData found = store.findEntry("leaf.example", new byte[0]);
		assertArrayEquals(StoreCertificateTest.read("leaf.der"), found.data);
		assertEquals("CN=leaf.example,O=Rina Test,C=DE", found.entryAlias);
	}

	@Test
	public void rejectsOtherContent() throws Exception {
		try {
			// The bytes are a path string, not PKCS#7 content.
			new Pkcs7Store().load(11, "/nonexistent/x.p7b".getBytes(), "");
			fail();
		} catch (ProtocolException e) {
			assertEquals(303, e.code);
		}
		try {
			// Nothing was loaded, so there is no entry to find.
			new Pkcs7Store().findEntry("nobody", new byte[0]);
			fail();
		} catch (ProtocolException e) {
			assertEquals(272, e.code);
		}
	}
}
