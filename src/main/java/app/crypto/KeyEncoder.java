/*
 * Builds the DER bytes of an EC private key. encode nests tag-length-value items made by write,
 * from the inside out: the version, the scalar, the optional curve OID that oidBytes encodes, and
 * the public point each go into the body, and the body is wrapped in a SEQUENCE.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;

/**
 * DER encoding of an EC private key (SEC 1, ECPrivateKey): version 1, the private scalar, [0] the
 * curve OID from material.getTypeName() (left out when the name is empty) and [1] the public point
 * 04 || X || Y.
 */
public class KeyEncoder {
	/**
	 * Must be set before encode; a null value throws NullPointerException there.
	 */
	public CurveKey material = null;

	public byte[] encode() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(body, 0x02, new byte[] {1});
		write(body, 0x04, material.inputBytes);
		String oid = material.getTypeName();
		if (oid.length() > 0) {
			ByteArrayOutputStream param = new ByteArrayOutputStream();
			write(param, 0x06, oidBytes(oid));
			write(body, 0xA0, param.toByteArray());
		}
		// With 32-byte coordinates the point is 1 + 32 + 32 = 65 bytes.
		byte[] point = new byte[1 + material.firstPart.length + material.secondPart.length];
		point[0] = 4;
		System.arraycopy(material.firstPart, 0, point, 1, material.firstPart.length);
		System.arraycopy(material.secondPart, 0, point, 1 + material.firstPart.length, material.secondPart.length);
		ByteArrayOutputStream bits = new ByteArrayOutputStream();
		// The BIT STRING's first content byte counts the unused bits, which is zero here.
		bits.write(0);
		bits.write(point, 0, point.length);
		ByteArrayOutputStream pub = new ByteArrayOutputStream();
		write(pub, 0x03, bits.toByteArray());
		write(body, 0xA1, pub.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, 0x30, body.toByteArray());
		return out.toByteArray();
	}

	/** Dotted OID text as DER contents; anything else throws ProtocolException. */
	static byte[] oidBytes(String oid) {
		try {
			String[] arcs = oid.split("\\.");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The first two arcs share one byte; for example, "1.2" gives 1*40+2 = 42.
			out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
			for (int i = 2; i < arcs.length; i++) {
				long v = Long.parseLong(arcs[i]);
				int n = 0;
				// n counts the 7-bit groups after the first; for example, 840 gives n = 1 and the
				// bytes 0x86 0x48.
				for (long t = v; t >= 0x80; t >>>= 7) {
					n++;
				}
				for (int k = n; k >= 0; k--) {
					out.write((int) ((v >>> (7 * k)) & 0x7F) | (k > 0 ? 0x80 : 0));
				}
			}
			return out.toByteArray();
		} catch (RuntimeException e) {
			throw new ProtocolException(e);
		}
	}

	static void write(ByteArrayOutputStream out, int tag, byte[] contents) {
		out.write(tag);
		int len = contents.length;
		// Below 128 the length is one byte. From 128 to 255 it is 0x81 and then one byte. Above
		// 255 it is 0x82 and then two bytes, so 300 gives 0x82 0x01 0x2C.
		if (len >= 0x80) {
			out.write(len > 0xFF ? 0x82 : 0x81);
			if (len > 0xFF) {
				out.write(len >> 8);
			}
		}
		out.write(len);
		out.write(contents, 0, contents.length);
	}
}
