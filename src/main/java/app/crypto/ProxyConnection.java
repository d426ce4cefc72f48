package app.crypto;

/**
 * The strict-mode counterpart of SignatureEngine behind ProtocolWrapper: keys, verification and
 * key agreement run on an engine of its own, whose key type is keyType.
 */
public class ProxyConnection extends Channel {
	public int keyType = 0;
	public Object session = null;
	public Object cache = null;
	public SignatureEngine engine = new SignatureEngine();

	/** The key pair of type keyType, generated when none is complete. */
	public Object fetch(boolean resetKeys) {
		engine.keys.typeId = keyType;
		return engine.generateKeyPair(resetKeys);
	}

	public void send(CurveKey packet) throws CryptoException {
		engine.importKeys(packet);
		keyType = engine.keys.typeId;
	}

	public boolean verify(byte[] data, String digest, byte[] signature, boolean flag) throws CryptoException {
		return engine.verify(data, signature);
	}

	/** Shared secret with peer, as ProtocolWrapper.processCipher derives it. */
	public byte[] process(CurveKey peer, int flags, byte[] info, byte[] payload, byte[] prefix) throws CryptoException {
		byte[] z = secret(peer);
		if (flags == 12) {
			byte[] seed = new byte[info.length + payload.length];
			System.arraycopy(info, 0, seed, 0, info.length);
			System.arraycopy(payload, 0, seed, info.length, payload.length);
			return TlsPrf.derive(z, seed, 48);
		}
		return flags == 99 ? z : SignatureEngine.applyCipher(flags, info, z, payload, prefix);
	}

	/** Counter-mode hash of the shared secret, as ProtocolWrapper.processMac derives it. */
	public byte[] mac(CurveKey peer, String label, byte[] data, byte[] payload, byte[] err, byte[] prefix,
			byte[] suffix) throws CryptoException {
		byte[] z = secret(peer);
		byte[] msg = SignatureEngine.concatFive(data, payload, err, prefix, suffix);
		DigestEngine hash = CryptoFactory.create(label);
		int block = CryptoFactory.blockSize(hash) / 8;
		int len = hash.blockBits / 8;
		int rounds = Math.max(1, len / block);
		byte[] out = new byte[len];
		for (int pass = 1; pass <= rounds; pass++) {
			hash.reset();
			hash.update(CodecUtil.intToBytes(pass, 4), 0, 4);
			hash.update(z, 0, z.length);
			hash.finish(msg, 0, msg.length);
			System.arraycopy(hash.output, 0, out, block * (pass - 1), block);
		}
		return out;
	}

	byte[] secret(CurveKey peer) throws CryptoException {
		engine.validateKeys();
		engine.checkKeyMatch(peer);
		CurveKey own = engine.keys;
		return SignatureEngine.scalarMult(own.isStandardType() ? own.inputBytes : own.privateBytes, peer, false);
	}
	// ---- streamed verification (StreamCodec strict mode)
	public java.io.ByteArrayOutputStream pending = null;

	/** Starts a streamed verification; the message then arrives through write. */
	public void open(String algorithm, boolean sign, boolean prehashed, int length) throws CryptoException {
		pending = new java.io.ByteArrayOutputStream();
	}

	public void write(byte[] b, int off, int len) throws CryptoException {
		pending.write(b, off, len);
	}

	/** Verifies the signature over the message written since open; EdDSA keys through verifyRaw, as the plain path. */
	public boolean verify(byte[] signature) throws CryptoException {
		return engine.keys.hasSeed() ? engine.verifyRaw(pending.toByteArray(), signature)
				: engine.verify(pending.toByteArray(), signature);
	}
}
