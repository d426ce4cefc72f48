package app.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.XECKey;
import java.security.spec.NamedParameterSpec;

/** Reads the key of a certificate entry as CurveKey. */
public final class KeyReader {
	private KeyReader() {
	}

	/**
	 * The entry's public key (and private key when it has one) as CurveKey: NIST curves by field size
	 * (typeId 0/1/2, x and y in firstPart/secondPart, d in inputBytes); EdDSA and XDH keys (typeId 3-6) as the
	 * raw encodings at the end of their X.509 / PKCS #8 forms.
	 */
	public static Object readKey(StoreCertificate entry) throws CryptoException {
		PublicKey pub = entry.getPublicKey();
		PrivateKey priv = entry.hasPrivateKey() ? entry.getPrivateKey() : null;
		Key any = pub != null ? pub : priv;
		if (any == null) {
			throw new CryptoException("no key");
		}
		CurveKey m = new CurveKey();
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
		String curve;
		if (any instanceof EdECKey) {
			curve = ((EdECKey) any).getParams().getName();
		} else if (any instanceof XECKey && ((XECKey) any).getParams() instanceof NamedParameterSpec) {
			curve = ((NamedParameterSpec) ((XECKey) any).getParams()).getName();
		} else {
			throw new CryptoException("unsupported key " + any.getAlgorithm());
		}
		m.typeId = curve.equalsIgnoreCase("Ed25519") ? 3 : curve.equalsIgnoreCase("Ed448") ? 4
				: curve.equalsIgnoreCase("X25519") ? 5 : 6;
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
