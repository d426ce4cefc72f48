package app.crypto;

import java.util.Arrays;

/**
 * X.509 Certificate element; the SEQUENCE is kept whole. After a parse, record gives its parts under the names
 * the stores read: header = TBSCertificate (aliasBox.aliasName = subject, issuer.name = issuer, validity,
 * publicKey = SubjectPublicKeyInfo, serial, tbs.version, extensions), body.signer.keyBlock = the signature
 * AlgorithmIdentifier, trailer.signature = the signature value.
 */
public class CertificateHolder extends BaseStage {
	public CertRecord record = new CertRecord();

	public CertificateHolder() {
		tag = 48;
	}

	/** The certificate's DER. */
	public byte[] getDer() {
		return record.der != null ? record.der : contentBytes();
	}

	/** Parses a whole certificate; input that is not one throws ProtocolException. */
	public void parse(byte[] b) {
		decode(b);
		if (!complete) {
			throw new ProtocolException(447, "truncated certificate");
		}
	}

	@Override
	public void decodeValue() {
		record = CertRecord.read(content);
		DerNode whole = new DerNode();
		whole.writeTagged(content, 48);
		record.header.publicKey.certificate = whole.getEncoded();
	}

	/** The parts of a certificate. */
	public static class CertRecord {
		public Tbs header = new Tbs();
		public Signer body = new Signer();
		public Signature trailer = new Signature();
		/** The whole certificate, when the record was built rather than parsed. */
		public byte[] der;

		/** Splits the content of a Certificate SEQUENCE. */
		public static CertRecord read(byte[] c) {
			CertRecord r = new CertRecord();
			int[] tbs = tlv(c, 0);
			int[] alg = tlv(c, tbs[3]);
			int[] sig = tlv(c, alg[3]);
			r.header = Tbs.read(c, tbs);
			r.body.signer.keyBlock = Arrays.copyOfRange(c, alg[0], alg[3]);
			// BIT STRING: skip the unused-bits octet
			r.trailer.signature = Arrays.copyOfRange(c, sig[1] + 1, sig[2]);
			return r;
		}
	}

	/** TBSCertificate. */
	public static class Tbs {
		public VersionBox tbs = new VersionBox();
		public Serial serial = new Serial();
		public AliasBox aliasBox = new AliasBox();
		public NameBox issuer = new NameBox();
		public ValidityPeriod validity = new ValidityPeriod();
		public KeyInfo publicKey = new KeyInfo();
		/** [3] extensions: data is the Extensions SEQUENCE. */
		public Node extensions = new Node();
		public byte[] encoding = ClientContext.EMPTY_BYTES;

		public Tbs() {
			extensions.present = false;
		}

		/** The TBSCertificate DER (the signed bytes). */
		public byte[] getEncoding() {
			return encoding;
		}

		static Tbs read(byte[] c, int[] span) {
			Tbs t = new Tbs();
			t.encoding = Arrays.copyOfRange(c, span[0], span[3]);
			int pos = span[1];
			int[] e = tlv(c, pos);
			if (e[4] == 0xA0) {
				t.tbs.version.decode(Arrays.copyOfRange(c, e[1], e[2]));
				e = tlv(c, e[3]);
			}
			t.serial.bytes = Arrays.copyOfRange(c, e[1], e[2]);
			e = tlv(c, e[3]); // signature algorithm
			e = tlv(c, e[3]);
			t.issuer.name.encoded = Arrays.copyOfRange(c, e[0], e[3]);
			e = tlv(c, e[3]);
			t.validity.decode(Arrays.copyOfRange(c, e[0], e[3]));
			e = tlv(c, e[3]);
			t.aliasBox.aliasName.encoded = Arrays.copyOfRange(c, e[0], e[3]);
			e = tlv(c, e[3]);
			t.publicKey.encoded = Arrays.copyOfRange(c, e[0], e[3]);
			pos = e[3];
			while (pos < span[2]) {
				e = tlv(c, pos);
				if (e[4] == 0xA3) {
					t.extensions.present = true;
					t.extensions.data = t.extensions.content = Arrays.copyOfRange(c, e[1], e[2]);
				}
				pos = e[3];
			}
			return t;
		}
	}

	public static class VersionBox {
		/** INTEGER: 0 = v1 (absent), 1 = v2, 2 = v3. */
		public Node version = new VersionField();
	}

	public static class Serial {
		public byte[] bytes = ClientContext.EMPTY_BYTES;
	}

	public static class AliasBox {
		public Name aliasName = new Name();
	}

	public static class NameBox {
		public Name name = new Name();
	}

	/** An X.501 Name (DER). */
	public static class Name {
		public byte[] encoded = ClientContext.EMPTY_BYTES;
	}

	/** SubjectPublicKeyInfo (DER); certificate is the whole certificate it came from. */
	public static class KeyInfo {
		public byte[] encoded = ClientContext.EMPTY_BYTES;
		public byte[] certificate;
	}

	public static class Signer {
		public SignerKey signer = new SignerKey();
	}

	public static class SignerKey {
		/** The signature AlgorithmIdentifier (DER). */
		public byte[] keyBlock = ClientContext.EMPTY_BYTES;
	}

	public static class Signature {
		public byte[] signature = ClientContext.EMPTY_BYTES;
	}

	/** {element start, content start, content end, element end, tag} of the element at pos. */
	static int[] tlv(byte[] b, int pos) {
		int[] t = new int[1];
		int[] cs = new int[1];
		int[] ce = new int[1];
		int[] ss = new int[1];
		int[] se = new int[1];
		try {
			if (!DerNode.scanTlv(b, pos, b.length, t, cs, ce, ss, se)) {
				throw new ProtocolException(446, "bad certificate element");
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ProtocolException(447, "truncated certificate");
		}
		return new int[] { ss[0], cs[0], ce[0], se[0], t[0] };
	}
}
