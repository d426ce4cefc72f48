package app.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA through the platform's JCA provider. The Binding is read as RsaEngine reads it:
 * privateExponent drives the public operation (key) and publicExponent the private one (params),
 * so both engines give the same results for one Binding.
 */
public class NativeHandle extends Handle {
	public Key key = null;
	public Key params = null;
	public Binding binding = null;

	public NativeHandle() {
		keySizes = new SizeRange[] {new SizeRange(384, 4096, 8)};
		keySize = 1024;
	}

	public void initKey(Binding k) throws CryptoException {
		try {
			BigInteger n = new BigInteger(1, k.modulus);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			key = k.privateExponent == null ? null
					: factory.generatePublic(new RSAPublicKeySpec(n, new BigInteger(1, k.privateExponent)));
			params = k.publicExponent == null ? null
					: factory.generatePrivate(new RSAPrivateKeySpec(n, new BigInteger(1, k.publicExponent)));
			keySize = n.bitLength();
			binding = k;
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/** PKCS #1 v1.5 (DigestInfo of digest, then hash) or PSS verification of a precomputed hash. */
	public boolean verify(byte[] hash, String digest, byte[] signature, boolean pss) throws CryptoException {
		if (pss) {
			// The JCA signs messages, not hashes, for PSS; the encoding check runs in RsaEngine.
			RsaEngine rsa = new RsaEngine();
			rsa.initKey(binding);
			return rsa.verifyPkcs1(hash, digest, signature, true, digest, -1, false);
		}
		try {
			byte[] info = RsaEngine.getDigestInfo(digest);
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initVerify((java.security.PublicKey) key);
			if (info != RsaEngine.emptyLabel) {
				s.update(info);
			}
			s.update(hash);
			return s.verify(signature);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	public byte[] pad(byte[] data, boolean oaep, byte[] label, Object digest, String mgfName) throws CryptoException {
		return run(Cipher.ENCRYPT_MODE, key, data, oaep, label, digest, mgfName);
	}

	public byte[] unpad(byte[] data, boolean oaep, byte[] label, Object digest, String mgfName) throws CryptoException {
		return run(Cipher.DECRYPT_MODE, params, data, oaep, label, digest, mgfName);
	}

	byte[] run(int mode, Key k, byte[] data, boolean oaep, byte[] label, Object digest, String mgfName)
			throws CryptoException {
		try {
			Cipher c;
			if (oaep) {
				String md = digest instanceof String ? (String) digest : "SHA-1";
				String mgf = CodecUtil.isNullOrEmpty(mgfName) ? md : mgfName;
				c = Cipher.getInstance("RSA/ECB/OAEPPadding");
				c.init(mode, k, new OAEPParameterSpec(md, "MGF1", new MGF1ParameterSpec(mgf),
						new PSource.PSpecified(label == null ? new byte[0] : label)));
			} else {
				c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(mode, k);
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
