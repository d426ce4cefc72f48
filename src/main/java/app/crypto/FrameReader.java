package app.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/** Reads the key of a certificate entry as KeyMaterial2. */
public final class FrameReader {
	private FrameReader() {
	}

	/**
	 * The entry's public key (and private key when it has one) as KeyMaterial2: NIST curves by field size
	 * (typeId 0/1/2, x and y in firstPart/secondPart, d in inputBytes); EdDSA and XDH keys (typeId 3-6) as the
	 * raw encodings at the end of their X.509 / PKCS #8 forms.
	 */
	public static Object readFrame(CertificateEntry2 entry) throws CryptoException {
		PublicKey pub = entry.getPublicKey();
		PrivateKey priv = entry.hasPrivateKey() ? entry.getPrivateKey() : null;
		Key any = pub != null ? pub : priv;
		if (any == null) {
			throw new CryptoException("no key");
		}
		KeyMaterial2 m = new KeyMaterial2();
		if (any instanceof ECKey) {
			int bits = ((ECKey) any).getParams().getCurve().getField().getFieldSize();
			m.typeId = bits <= 256 ? 0 : (bits <= 384 ? 1 : 2);
			int len = m.getLength();
			if (pub != null) {
				m.firstPart = fixed(((ECPublicKey) pub).getW().getAffineX(), len);
				m.secondPart = fixed(((ECPublicKey) pub).getW().getAffineY(), len);
			}
			if (priv instanceof ECPrivateKey) {
				m.inputBytes = fixed(((ECPrivateKey) priv).getS(), len);
			}
			return m;
		}
		String alg = any.getAlgorithm();
		if (alg.equals("Ed25519")) {
			m.typeId = 3;
		} else if (alg.equals("Ed448")) {
			m.typeId = 4;
		} else if (alg.equals("X25519")) {
			m.typeId = 5;
		} else if (alg.equals("X448")) {
			m.typeId = 6;
		} else if (alg.equals("EdDSA") || alg.equals("XDH")) {
			int n = (pub != null ? pub.getEncoded().length : priv.getEncoded().length);
			boolean ed = alg.equals("EdDSA");
			m.typeId = pub != null ? (n == 44 ? (ed ? 3 : 5) : (ed ? 4 : 6)) : (n == 48 ? (ed ? 3 : 5) : (ed ? 4 : 6));
		} else {
			throw new CryptoException("unsupported key " + alg);
		}
		int len = m.getLength();
		if (pub != null) {
			m.publicBytes = tail(pub.getEncoded(), len);
		}
		if (priv != null) {
			m.privateBytes = tail(priv.getEncoded(), len);
		}
		return m;
	}

	static byte[] fixed(BigInteger v, int len) {
		byte[] b = v.toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

	static byte[] tail(byte[] b, int len) {
		byte[] out = new byte[len];
		System.arraycopy(b, b.length - len, out, 0, len);
		return out;
	}
}
