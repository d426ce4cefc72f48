package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA key transport of a content key: PKCS #1 v1.5 (oaep false) or OAEP (oaep true, hash by hashId, MGF hash
 * in mgfName, label text in labelText). Encrypts with publicKeyEntry's public key, decrypts with privateKeyEntry's
 * private key.
 */
public class CodecTask extends ClientContext {
	public Object listener;
	public boolean oaep;
	public int hashId;
	public boolean swapBuffers;
	public StoreCertificate privateKeyEntry = null;
	public StoreCertificate publicKeyEntry = null;
	public ByteAccumulator labelText = new ByteAccumulator();
	public ByteAccumulator mgfName = new ByteAccumulator();
	public ByteAccumulator outputData = new ByteAccumulator();
	public ByteAccumulator inputData = new ByteAccumulator();
	public OutputStream outputStream = null;
	public RsaEngine engine = new RsaEngine();

	public CodecTask(Object listener, Object owner) {
		super(owner);
		this.listener = listener;
	}

	public void setMgfName(String name) {
		mgfName.setText(name);
	}

	public void setInputBytes(byte[] data) {
		inputData.setContent(data);
	}

	/** Loads the public key (encrypt) or the private key (decrypt) into the engine. */
	public void loadKey(boolean encrypt) {
		StoreCertificate entry = encrypt ? publicKeyEntry : privateKeyEntry;
		if (entry == null) {
			throw new ProtocolException(110, "RSA: no certificate");
		}
		Binding b = new Binding();
		if (encrypt) {
			if (!(entry.getPublicKey() instanceof RSAPublicKey)) {
				throw new ProtocolException(110, "RSA: not an RSA key");
			}
			RSAPublicKey k = (RSAPublicKey) entry.getPublicKey();
			b.modulus = k.getModulus().toByteArray();
			// RsaEngine applies privateExponent in its public transformation.
			b.privateExponent = k.getPublicExponent().toByteArray();
		} else {
			if (!(entry.getPrivateKey() instanceof RSAPrivateKey)) {
				throw new ProtocolException(110, "RSA: not an RSA key");
			}
			RSAPrivateKey k = (RSAPrivateKey) entry.getPrivateKey();
			b.modulus = k.getModulus().toByteArray();
			b.publicExponent = k.getPrivateExponent().toByteArray();
			if (k instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey c = (RSAPrivateCrtKey) k;
				b.privateExponent = c.getPublicExponent().toByteArray();
				b.p = c.getPrimeP().toByteArray();
				b.q = c.getPrimeQ().toByteArray();
				b.dP = c.getPrimeExponentP().toByteArray();
				b.dQ = c.getPrimeExponentQ().toByteArray();
				b.qInv = c.getCrtCoefficient().toByteArray();
			}
		}
		engine.initKey(b);
	}

	public void openStreams() {
		if (outputStream == null) {
			outputStream = new ByteArrayOutputStream();
		}
	}

	public void copyInput(ByteAccumulator out) {
		out.append(inputData.toBytes());
	}

	/** Copies what was written to the in-memory output into outputData. */
	public void closeStreams() {
		if (outputStream instanceof ByteArrayOutputStream) {
			outputData.setContent(((ByteArrayOutputStream) outputStream).toByteArray());
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			throw new ProtocolException(304, ProtocolException.describe(e));
		}
		outputStream = null;
	}

	/** Decrypts the input with the private key into outputData; any failure is ProtocolException 115. */
	public void decrypt() {
		loadKey(false);
		byte[] label = null;
		if (oaep && labelText.length() > 0) {
			ByteAccumulator l = new ByteAccumulator();
			app.io.IoUtil.labelBytes(labelText.toText(), l);
			label = l.toBytes();
		}
		try {
			outputData.setContent(engine.unpad(inputData.toBytes(), oaep, label,
					oaep ? app.io.IoUtil.nameForId(hashId) : null, mgfName.toText()));
		} catch (Exception e) {
			throw new ProtocolException(115, "RSA: decryption failed: " + ProtocolException.describe(e));
		}
	}
}
