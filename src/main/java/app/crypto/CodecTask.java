package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA key transport of a content key: PKCS #1 v1.5 (useKey false) or OAEP (useKey true, hash by mode, MGF hash
 * in commandArgs, label text in keyArgs). Encrypts with trailerHandle's public key, decrypts with inputHandle's
 * private key.
 */
public class CodecTask extends ClientContext {
	public Object listener;
	public boolean useKey;
	public int mode;
	public boolean swapBuffers;
	public CertificateEntry2 inputHandle = null;
	public CertificateEntry2 trailerHandle = null;
	public ByteAccumulator keyArgs = new ByteAccumulator();
	public ByteAccumulator commandArgs = new ByteAccumulator();
	public ByteAccumulator outputData = new ByteAccumulator();
	public ByteAccumulator inputData = new ByteAccumulator();
	public OutputStream outputStream = null;
	public RsaEngine engine = new RsaEngine();

	public CodecTask(Object listener, Object owner) {
		super(owner);
		this.listener = listener;
	}

	public void addArgument(String name) {
		commandArgs.setText(name);
	}

	public void setInputBytes(byte[] data) {
		inputData.setContent(data);
	}

	/** Loads the public key (encrypt) or the private key (decrypt) into the engine. */
	public void prepareHeaders(boolean encrypt) {
		CertificateEntry2 entry = encrypt ? trailerHandle : inputHandle;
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
	public void writeOutput() {
		prepareHeaders(false);
		byte[] label = null;
		if (useKey && keyArgs.length() > 0) {
			ByteAccumulator l = new ByteAccumulator();
			app.io.IoUtil.labelBytes(keyArgs.toText(), l);
			label = l.toBytes();
		}
		try {
			outputData.setContent(engine.unpad(inputData.toBytes(), useKey, label,
					useKey ? app.io.IoUtil.nameForId(mode) : null, commandArgs.toText()));
		} catch (Exception e) {
			throw new ProtocolException(115, "RSA: decryption failed: " + ProtocolException.describe(e));
		}
	}
}
