/*
 * Builds minimal certificates and a certs-only PKCS#7 SignedData by hand with a small DER writer.
 * It then checks that MessageChain puts them in leaf, intermediate, root order although they
 * arrive as intermediate, root, leaf.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import org.junit.Test;

public class MessageChainTest {

	/**
	 * The length is written in short form up to 127, then as 0x81 with one length byte up to 255,
	 * then as 0x82 with two. For example, 300 content bytes give 82 01 2C.
	 */
	static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		int n = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (n > 255) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n > 127) {
			out.write(0x81);
		}
		out.write(n & 0xFF);
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}

	/**
	 * A Name with one RDN holding a single CN attribute as a UTF8String.
	 */
	static byte[] name(String cn) {
		return der(0x30, der(0x31, der(0x30, HexFormat.of().parseHex("0603550403"), der(0x0C, cn.getBytes()))));
	}

	/** A certificate with only names and validity filled in (serial 1, empty algorithm, key and signature). */
	static byte[] cert(String issuer, String subject) {
		byte[] validity = der(0x30, der(0x17, "200101000000Z".getBytes()), der(0x17, "991231235959Z".getBytes()));
		// Root's issuer equals its subject, and each other certificate's issuer is the subject of
		// the one above it. Because keys and signatures are empty, only the names link the
		// certificates.
		byte[] tbs = der(0x30, der(0x02, new byte[] { 1 }), der(0x30), name(issuer), validity, name(subject), der(0x30));
		return der(0x30, tbs, der(0x30), der(0x03, new byte[] { 0 }));
	}

	/** A PKCS#7 SignedData holding only the certificates, in the given order. */
	static byte[] signedData(byte[]... certs) {
		HexFormat hex = HexFormat.of();
		byte[] content = der(0x30, der(0x02, new byte[] { 1 }), der(0x31), der(0x30, hex.parseHex("06092a864886f70d010701")),
				der(0xA0, certs), der(0x31));
		return der(0x30, hex.parseHex("06092a864886f70d010702"), der(0xA0, content));
	}

	/** Intermediate first, then root, then leaf: the chain runs leaf, intermediate, root. */
	@Test
	public void ordersChainGivenIntermediateFirst() {
		byte[] root = cert("Root", "Root");
		byte[] intermediate = cert("Root", "Inter");
		byte[] leaf = cert("Inter", "Leaf");
		MessageChain chain = new MessageChain();
		chain.parse(signedData(intermediate, root, leaf));
		assertEquals(3, chain.items.size());
		assertArrayEquals(leaf, chain.head.holder.getDer());
		assertArrayEquals(intermediate, ((CertificateHolder) chain.items.get(1)).getDer());
		assertArrayEquals(root, ((CertificateHolder) chain.items.get(2)).getDer());
	}
}
