/*
 * Decodes DER and BER samples into the package's node classes, writes them back through a DerNode,
 * and compares fields and bytes. The cases cover a JDK-generated RSA PKCS#8 key, INTEGER, OID and
 * OCTET STRING leaves, input cut short, PKCS#7 ContentInfo and SignedData, and a PKCS#12
 * SafeContents. They also check the error codes for values and types the decoders refuse.
 */
package app.crypto;

import static app.crypto.DerNodeTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import org.junit.Test;

public class NodeTest {

	/**
	 * Every round trip goes through this helper: writeTo fills a fresh DerNode, and getEncoded
	 * gives the bytes to compare.
	 */
	static byte[] encode(Node node) {
		DerNode out = new DerNode();
		node.writeTo(out);
		return out.getEncoded();
	}

	/** PKCS#8 PrivateKeyInfo and the RSAPrivateKey inside it decode and re-encode to the same bytes. */
	@Test
	public void rsaKeyStructuresRoundTrip() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
		byte[] pkcs8 = key.getEncoded();

		PrivateKeyInfo info = new PrivateKeyInfo();
		info.decode(pkcs8);
		assertTrue(info.complete);
		assertEquals(0, info.version.value);
		assertEquals(PkcsOids.RSA, info.privateKeyAlgorithm.oid.oidString);
		// Re-encoding must give the JDK's own PKCS#8 bytes, so field order and lengths all survive
		// the round trip.
		assertArrayEquals(pkcs8, encode(info));

		RsaPrivateKeyNode rsa = new RsaPrivateKeyNode();
		// The OCTET STRING body of PrivateKeyInfo is itself the DER RSAPrivateKey, decoded on its
		// own here.
		rsa.decode(info.privateKey.data);
		assertTrue(rsa.complete);
		// BigInteger(1, ...) reads the bytes as unsigned, so a leading zero byte in the field
		// makes no difference.
		assertEquals(key.getModulus(), new BigInteger(1, rsa.modulus.data));
		assertEquals(key.getPrivateExponent(), new BigInteger(1, rsa.privateExponent.data));
		assertEquals(key.getCrtCoefficient(), new BigInteger(1, rsa.crtCoefficient.data));
		assertFalse(rsa.trailer.present);
		assertArrayEquals(info.privateKey.data, encode(rsa));
	}

	/** INTEGER, OID and BER OCTET STRING nodes. */
	@Test
	public void leafNodesDecodeAndEncode() {
		IntegerField i = new IntegerField();
		// The leading 00 keeps FF positive, so the value is 255 and the same bytes are written
		// back.
		i.decode(hex("020200FF"));
		assertEquals(255, i.value);
		assertEquals("020200FF", hex(encode(i)));
		IntegerField m = new IntegerField();
		// A single FF byte is -1 in two's complement.
		m.decode(hex("0201FF"));
		assertEquals(-1, m.value);
		try {
			// Five content bytes, 01 followed by four zeros, are refused with code 446.
			new IntegerField().decode(hex("02050100000000"));
			fail();
		} catch (ProtocolException e) {
			assertEquals(446, e.code);
		}

		ObjectIdNode oid = new ObjectIdNode();
		oid.decode(hex("06092A864886F70D010101"));
		assertEquals("1.2.840.113549.1.1.1", oid.oidString);
		assertEquals("06092A864886F70D010101", hex(encode(oid)));

		BerOctetString indefinite = new BerOctetString();
		// A constructed OCTET STRING with indefinite length: segments 0102 and 03, then the 0000
		// end marker. The data is joined and re-encoded as one primitive 04 03 010203.
		indefinite.decode(hex("2480040201020401030000"));
		assertTrue(indefinite.complete);
		assertEquals("010203", hex(indefinite.data));
		assertEquals("0403010203", hex(encode(indefinite)));
		BerOctetString definite = new BerOctetString();
		definite.decode(hex("240704020102040103"));
		assertTrue(definite.complete);
		assertEquals("010203", hex(definite.data));
		// With no data, the node writes the constructed indefinite form holding only its end
		// marker.
		assertEquals("24800000", hex(encode(new BerOctetString())));
	}

	/** A node stops incomplete on short input, also inside a SEQUENCE (the present/complete mend). */
	@Test
	public void shortInputLeavesNodesIncomplete() {
		byte[] whole = hex("30080201010403010203");
		SequenceBlock block = new SequenceBlock();
		block.decode(whole);
		assertTrue(block.complete);
		assertEquals(1, block.header.value);
		assertEquals("010203", hex(block.body.data));
		assertEquals("30080201010403010203", hex(encode(block)));

		SequenceBlock cut = new SequenceBlock();
		// Eight of the ten bytes cut the body OCTET STRING short, so the outer SEQUENCE stays
		// incomplete too.
		cut.decode(java.util.Arrays.copyOf(whole, 8));
		assertFalse(cut.complete);

		// EncryptedPrivateKeyInfo cut inside its AlgorithmIdentifier
		CompoundElement epki = new CompoundElement();
		epki.decode(hex("300F300B06092A864886F70D0101010400"));
		assertTrue(epki.complete);
		CompoundElement cutEpki = new CompoundElement();
		// The input ends inside the OID, two levels below the outer SEQUENCE.
		cutEpki.decode(hex("300F300B06092A864886"));
		assertFalse(cutEpki.complete);
	}

	/** PKCS#7: a ContentInfo holding SignedData; the SEQUENCE header is written back. */
	@Test
	public void contentInfoRoundTrip() {
		// ContentInfo{ data, [0] OCTET STRING 0102 }
		byte[] data = hex("3011" + "06092A864886F70D010701" + "A004" + "04020102");
		ContentInfo info = new ContentInfo();
		info.decode(data);
		assertTrue(info.complete);
		assertTrue(info.content.inner instanceof BerOctetString);
		assertEquals("0102", hex(info.content.inner.data));
		assertArrayEquals(data, encode(info));

		// the same in BER indefinite lengths with a segmented OCTET STRING is written back as DER
		ContentInfo ber = new ContentInfo();
		// Three indefinite lengths, for ContentInfo, [0] and the segmented OCTET STRING, so three
		// 0000 end markers close the input.
		ber.decode(hex("308006092A864886F70D010701A0802480040101040102000000000000"));
		assertTrue(ber.complete);
		assertEquals("0102", hex(ber.content.inner.data));
		assertArrayEquals(data, encode(ber));

		// SignedData (certs-only): the certificates are read in order and everything is written back
		String cert2 = "3014300D020102300030003000300030003000030100";
		// SignedData holds version 1, an empty digestAlgorithms SET, the data content type, [0]
		// with two certificates, no crls and an empty signerInfos SET.
		byte[] signed = hex("305106092A864886F70D010702A04430420201013100300B06092A864886F70D010701"
				+ "A02C3014300D020101300030003000300030003000030100" + cert2 + "3100");
		ContentInfo p7 = new ContentInfo();
		p7.decode(signed);
		assertTrue(p7.complete);
		SignedData sd = (SignedData) p7.content.inner;
		assertEquals(2, sd.certificates.count());
		assertTrue(sd.certificates.itemAt(1) instanceof CertificateHolder);
		assertEquals(cert2, hex(((CertificateHolder) sd.certificates.itemAt(1)).getDer()));
		assertFalse(sd.crls.present);
		assertArrayEquals(signed, encode(p7));

		// unknown content type → ProtocolException 224
		try {
			new ContentInfo().decode(hex("3009" + "0603550403" + "A002" + "0500"));
			fail();
		} catch (ProtocolException e) {
			assertEquals(224, e.code);
		}
	}

	/** PKCS#12 SafeContents: a certBag with a localKeyId attribute. */
	@Test
	public void safeContentsRoundTrip() {
		// One certBag: its [0] holds the cert type and an [0] OCTET STRING AA. Its attribute SET
		// holds a localKeyId whose value SET contains one OCTET STRING 07.
		byte[] der = hex("30383036060B2A864886F70D010C0A0103A0133011060A2A864886F70D01091601A0030401AA"
				+ "3112301006092A864886F70D0109153103040107");
		SafeContents contents = new SafeContents();
		contents.decode(der);
		assertTrue(contents.complete);
		assertEquals(1, contents.count());
		SafeBag bag = (SafeBag) contents.itemAt(0);
		assertEquals("AA", hex(((IdentifierSequence) bag.value.inner).parameters.inner.data));
		Attribute attribute = (Attribute) bag.attributes.items.get(0);
		assertEquals(PkcsOids.LOCAL_KEY_ID, attribute.type.value);
		assertEquals(4, attribute.values.itemAt(0).tag);
		assertEquals("07", hex(attribute.values.itemAt(0).data));
		assertArrayEquals(der, encode(contents));
	}

	/** Certificate-shaped EncodedRecord (the trailer is written from its data and type) and SequenceEncoder
	 * (it reads its parts inside its own SEQUENCE header). */
	@Test
	public void recordAndPairRoundTrip() {
		// The middle part is an AlgorithmIdentifier whose parameters are an OID, so body.selected
		// is that ObjectIdNode. The trailer 03 02 00 00 is a BIT STRING with no unused bits and
		// one zero byte.
		byte[] cert = hex("301E3003020101301306072A8648CE3D020106082A8648CE3D03010703020000");
		EncodedRecord record = new EncodedRecord();
		record.decode(cert);
		assertTrue(record.complete);
		assertTrue(record.body.selected instanceof ObjectIdNode);
		assertEquals("1.2.840.10045.3.1.7", ((ObjectIdNode) record.body.selected).oidString);
		assertArrayEquals(cert, encode(record));

		// Two INTEGERs, 1 and 2, inside one SEQUENCE header of length 6; second holds the content
		// byte 02.
		byte[] pair = hex("3006020101020102");
		SequenceEncoder encoder = new SequenceEncoder();
		encoder.decode(pair);
		assertTrue(encoder.complete);
		assertEquals("02", hex(encoder.second.data));
		assertArrayEquals(pair, encode(encoder));
	}

	/** IdentifierSequence (CertBag): an unknown cert type is refused. */
	@Test
	public void certBagRefusesUnknownType() {
		byte[] bag = hex("3011" + "060A2A864886F70D01091601" + "A003" + "0401AA");
		IdentifierSequence ok = new IdentifierSequence();
		ok.decode(bag);
		assertTrue(ok.complete);
		assertEquals("AA", hex(ok.parameters.inner.data));
		assertArrayEquals(bag, encode(ok));
		try {
			// A cert type of 0603550403 is not one the bag accepts, and it gives the same 224 as
			// an unknown content type.
			new IdentifierSequence().decode(hex("3009" + "0603550403" + "A002" + "0400"));
			fail();
		} catch (ProtocolException e) {
			assertEquals(224, e.code);
		}
	}
}
