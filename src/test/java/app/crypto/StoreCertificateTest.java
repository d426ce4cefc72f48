package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;

public class StoreCertificateTest {

	/** Test certificates made once with openssl (leaf signed by ca; ca valid 2090-2099, old 2000-2001). */
	static byte[] read(String name) throws Exception {
		try (InputStream in = StoreCertificateTest.class.getResourceAsStream("/app/crypto/" + name)) {
			return in.readAllBytes();
		}
	}

	/** A DER certificate (type 9) read through the platform store (ClientContext.allowed). */
	@Test
	public void readsDerCertificate() throws Exception {
		byte[] der = read("leaf.der");
		StoreCertificate entry = new StoreCertificate(der);
		assertEquals("CN=leaf.example,O=Rina Test,C=DE", entry.getSubject());
		assertEquals("CN=Rina Test CA,O=Rina Test,C=DE", entry.getIssuer());
		assertArrayEquals(der, entry.getCertBytes());
		assertArrayEquals(IoUtil.toCertificate(der).getPublicKey().getEncoded(), entry.getPublicKey().getEncoded());
		// keyUsage digitalSignature + keyEncipherment
		assertEquals(0xA0, entry.getKeyUsageBits());
		assertEquals(Arrays.asList("http://crl.example/ca.crl"), entry.getCrlUrls());
		assertEquals(0, entry.compareValidity());
		assertEquals(-1, new StoreCertificate(read("ca.der")).compareValidity());
		assertEquals(1, new StoreCertificate(read("old.der")).compareValidity());
		// the subject name read back through PkcsParser's certificate view
		assertEquals("CN=leaf.example,O=Rina Test,C=DE", entry.getSubjectName());
		assertEquals("CN=Rina Test CA,O=Rina Test,C=DE", entry.getIssuerName());
	}

	/** In strict mode the same certificate goes through KeyBundleStore and reads the same. */
	@Test
	public void readsDerCertificateStrict() throws Exception {
		ClientContext.allowed = false;
		try {
			StoreCertificate entry = new StoreCertificate(read("leaf.der"));
			assertEquals(KeyBundleStore.class, entry.engine.getClass());
			assertEquals("CN=leaf.example,O=Rina Test,C=DE", entry.getSubject());
			assertEquals("CN=Rina Test CA,O=Rina Test,C=DE", entry.getIssuer());
			assertArrayEquals(read("leaf.der"), entry.getCertBytes());
			assertEquals(0xA0, entry.getKeyUsageBits());
			assertEquals(Arrays.asList("http://crl.example/ca.crl"), entry.getCrlUrls());
			assertEquals(0, entry.compareValidity());
		} finally {
			ClientContext.allowed = true;
		}
	}

	/** An entry of the platform store (types 4, 5, non-strict) has no attribute table of its own: an empty one. */
	@Test
	public void platformEntryHasEmptyAttributeTable() throws Exception {
		assertEquals(0, new StoreCertificate(read("leaf.der")).getAttributeTable().size());
	}

	/** The key-type names are hidden strings (tokens), so a real algorithm name maps to 255. */
	@Test
	public void keyTypeNamesAreTokens() throws Exception {
		assertEquals(255, new StoreCertificate(read("leaf.der")).getKeyType());
	}

	/** Type 99 detects the container with PkcsParser: a PKCS#7 file goes to Pkcs7Store. */
	@Test
	public void detectsPkcs7() throws Exception {
		StoreCertificate entry = new StoreCertificate(99, read("chain.p7b"), "", "leaf.example", new byte[0]);
		assertEquals(12, entry.type);
		assertArrayEquals(read("leaf.der"), entry.getCertBytes());
	}
}
