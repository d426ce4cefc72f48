package app.crypto;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The registry the code asks for engines by name. Real algorithm names give real engines: the project's own
 * where it has one (Sha1Digest, DigestState, Shake256Digest, HashState), else the JDK's behind DigestEngine. Any other
 * name fails with CryptoException.
 */
public final class CryptoFactory {

	private CryptoFactory() {
	}

	/** The digest engine for a name; an unknown name throws CryptoException (not declared, as HmacEngine does). */
	public static DigestEngine createEngine(String name) {
		String n = name == null ? "" : name.toUpperCase(Locale.ROOT);
		switch (n) {
			case "SHA-1":
			case "SHA1":
			case "SHA":
				return new Sha1Digest();
			case "SHA3-224":
				return new DigestState();
			case "SHAKE128":
				return ready(new SpongeDigest());
			case "SHAKE256":
				return ready(new Shake256Digest());
			case "BLAKE2B-512":
				return new HashState();
			case "MD5":
			case "SHA-224":
			case "SHA-256":
			case "SHA-512/224":
			case "SHA-512/256":
				return jca(n, 512);
			case "SHA-384":
			case "SHA-512":
				return jca(n, 1024);
			case "SHA3-256":
				return jca(n, 1088);
			case "SHA3-384":
				return jca(n, 832);
			case "SHA3-512":
				return jca(n, 576);
			default:
				throw sneakyThrow(new CryptoException("unknown algorithm: " + name));
		}
	}

	/** A sponge whose capacity and rate are set: reset fills in its sizes. */
	private static DigestEngine ready(SpongeDigest sponge) {
		sponge.reset();
		return sponge;
	}

	private static DigestEngine jca(String name, int blockBits) {
		try {
			return new JcaDigest(name, blockBits);
		} catch (NoSuchAlgorithmException e) {
			throw sneakyThrow(new CryptoException(e.getMessage()));
		}
	}

	public static DigestEngine create(String name) {
		return createEngine(name);
	}

	public static DigestEngine createSpec(String name) {
		return createEngine(name);
	}

	/** The keyed MAC (HmacEngine) for a JCA Mac name. */
	public static DigestEngine createSpecVariant(String name) {
		return new HmacEngine(name);
	}

	/** The digest that the engine's last finish produced. */
	public static byte[] digest(DigestEngine engine) {
		return engine.output;
	}

	public static int digestBits(DigestEngine engine) {
		return engine instanceof MacEngine ? ((MacEngine) engine).digestBits : engine.outputBits;
	}

	/** The digest size in bits (ProtocolWrapper uses it as the bytes each round adds). */
	public static int blockSize(DigestEngine engine) {
		return digestBits(engine);
	}

	/** The digest that the last absorb left in the engine's buffer. */
	public static byte[] squeeze(HashState hash) {
		return java.util.Arrays.copyOf(hash.buffer, hash.outLength);
	}

	//----- random values, DER (r, s) pairs and key sizes (used by BigInt, RsaEngine, SignatureEngine) -----//

	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

	/** A session handle for nextBytes; the name is not used. */
	public static Session createSession(String name) {
		return new Session();
	}

	public static void nextBytes(Session session, byte[] out, int offset, int length) {
		byte[] b = new byte[length];
		RANDOM.nextBytes(b);
		System.arraycopy(b, 0, out, offset, length);
	}

	public static void nextBytes(byte[] out) {
		RANDOM.nextBytes(out);
	}

	/** n random bytes from rng when it is a SecureRandom (EntropySource), else from the factory's own. */
	public static byte[] randomBytes(Object rng, int n) {
		byte[] b = new byte[n];
		(rng instanceof java.security.SecureRandom ? (java.security.SecureRandom) rng : RANDOM).nextBytes(b);
		return b;
	}

	/** Fills out[offset..offset+length) with random non-zero bytes. */
	public static void fillNonZero(byte[] out, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			do {
				out[i] = (byte) RANDOM.nextInt(256);
			} while (out[i] == 0);
		}
	}

	/** Parses DER SEQUENCE { INTEGER r, INTEGER s } into key = r and iv = s; false when der is not exactly that. */
	public static boolean splitPair(byte[] der, ByteKeyPair out) {
		int[] pos = {0};
		if (der == null || der.length < 2 || der[0] != 0x30 || derLength(der, pos) != der.length - pos[0]) {
			return false;
		}
		byte[][] parts = new byte[2][];
		for (int i = 0; i < 2; i++) {
			if (pos[0] >= der.length || der[pos[0]] != 0x02) {
				return false;
			}
			int len = derLength(der, pos);
			if (len <= 0 || pos[0] + len > der.length) {
				return false;
			}
			parts[i] = java.util.Arrays.copyOfRange(der, pos[0], pos[0] + len);
			pos[0] += len;
		}
		if (pos[0] != der.length) {
			return false;
		}
		out.key = parts[0];
		out.iv = parts[1];
		return true;
	}

	/** Reads the length after the tag at pos[0]; leaves pos[0] at the contents, -1 when malformed. */
	private static int derLength(byte[] der, int[] pos) {
		int i = pos[0] + 1;
		if (i >= der.length) {
			return -1;
		}
		int len = der[i++] & 0xFF;
		if (len > 0x80) {
			int n = len - 0x80;
			if (n > 3 || i + n > der.length) {
				return -1;
			}
			len = 0;
			for (int k = 0; k < n; k++) {
				len = (len << 8) | (der[i++] & 0xFF);
			}
		} else if (len == 0x80) {
			return -1;
		}
		pos[0] = i;
		return len;
	}

	/** DER SEQUENCE { INTEGER r, INTEGER s } of two unsigned big-endian values. */
	public static byte[] joinHalves(byte[] r, byte[] s) {
		byte[] ri = new java.math.BigInteger(1, r).toByteArray();
		byte[] si = new java.math.BigInteger(1, s).toByteArray();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (byte[] v : new byte[][] {ri, si}) {
			body.write(0x02);
			writeDerLength(body, v.length);
			body.write(v, 0, v.length);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(0x30);
		writeDerLength(out, body.size());
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}

	private static void writeDerLength(java.io.ByteArrayOutputStream out, int len) {
		if (len >= 0x80) {
			out.write(len > 0xFF ? 0x82 : 0x81);
			if (len > 0xFF) {
				out.write(len >> 8);
			}
		}
		out.write(len);
	}

	public static byte[] stripFirstByte(byte[] b) {
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	/** The magnitude as big-endian bytes without a sign byte. */
	public static byte[] toUnsignedBytes(java.math.BigInteger v) {
		byte[] b = v.toByteArray();
		return b.length > 1 && b[0] == 0 ? stripFirstByte(b) : b;
	}

	public static boolean isKeySizeSupported(SizeRange[] specs, int bits) {
		for (SizeRange spec : specs) {
			if (bits >= spec.minBits && bits <= spec.maxBits
					&& (spec.step == 0 ? bits == spec.minBits : (bits - spec.minBits) % spec.step == 0)) {
				return true;
			}
		}
		return false;
	}

	public static void failKeySizes(SizeRange[] specs) throws CryptoException {
		StringBuilder sb = new StringBuilder("key size must be");
		for (SizeRange spec : specs) {
			sb.append(' ').append(spec.minBits).append("..").append(spec.maxBits).append('/').append(spec.step);
		}
		throw new CryptoException(sb.toString());
	}

	/** The engine's key size in bits. */
	public static int sizeOf(Handle handle) throws CryptoException {
		if (handle == null) {
			throw new CryptoException("no engine");
		}
		return handle.keySize;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	//----- cipher settings (StreamCipher, KeyWrap, the cipher specs) -----//

	/** n random bytes. */
	public static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** The cipher settings for a real algorithm name; any other name throws CryptoException. */
	public static BlockCipher byName(String name) throws CryptoException {
		switch (name == null ? "" : name.toUpperCase(Locale.ROOT)) {
			case "AES":
				return new KeyedRecord();
			case "AES-GCM":
			case "AES/GCM":
				return new GcmCipherSpec();
			case "BLOWFISH":
				return new ConfigurableBlockSpec();
			case "TWOFISH":
				return new PaddedBlockSpec();
			case "RC4":
			case "ARCFOUR":
				return new CipherSuite();
			case "XXTEA":
				return new XteaCipher();
			case "CHACHA20-POLY1305":
				return new CounterAeadSpec();
			default:
				throw new CryptoException("unknown algorithm: " + name);
		}
	}

	/** As byName; the built-in engines stand for every provider. */
	public static BlockCipher byProvider(String name, int provider) throws CryptoException {
		return byName(name);
	}

	/** Key size in bits. */
	public static int keySizeOf(BlockCipher spec) {
		return spec.keySize;
	}

	/** Block (IV) size in bits. */
	public static int blockSizeOf(BlockCipher spec) {
		return spec.ivSize;
	}

	/** Mode code: 1 CBC, 2 ECB, 3 CFB, 4 OFB, 5 CTS, 6 CTR, 7 XTS. */
	public static void setCipherMode(BlockCipher spec, int mode) {
		spec.modeIndex = mode;
	}

	/** Padding code: 1 none, 2 PKCS#7; -1 is unknown. */
	public static void setHashMode(BlockCipher spec, int padding) {
		spec.direction = padding;
	}

	/** Sets the key after checking its size against the spec's key ranges. */
	public static void setKey(BlockCipher spec, byte[] key) throws CryptoException {
		if (key == null || !spec.acceptsKeyBits(key.length * 8)) {
			throw new CryptoException("key size " + (key == null ? 0 : key.length * 8) + " is not accepted");
		}
		spec.setKey(key);
		spec.keySize = key.length * 8;
	}

	//----- digest and keyed-MAC sessions (CipherSession) -----//

	/** The digest engine for a name; the variant (CipherSession's padding switch) does not change it. */
	public static DigestEngine create(String name, int variant) {
		return createEngine(name);
	}

	/** The keyed MAC for a JCA Mac name. */
	public static MacEngine createStreaming(String name) {
		return new HmacEngine(name);
	}

	public static void applyKey(MacEngine engine, byte[] key) throws CryptoException {
		if (engine == null) {
			throw new CryptoException("no engine");
		}
		engine.setPayload(key);
	}

	/** The final digest or MAC of the data fed so far. */
	public static byte[] extract(DigestEngine engine) {
		return engine instanceof MacEngine ? ((MacEngine) engine).doFinal() : engine.digest();
	}

	/** The engine's result size in bits. */
	public static int statusOf(DigestEngine engine) {
		return digestBits(engine);
	}

	/** Loads an AES key into a schedule (CipherStream). */
	public static void expandKey(int[] schedule, byte[] key) {
		AesCore.expandKey(key, 0, key.length, schedule, new int[schedule.length]);
	}
}
