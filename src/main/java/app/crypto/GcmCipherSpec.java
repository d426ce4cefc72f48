/*
 * Holds the AES-GCM size ranges and defaults and builds Transform objects over the JDK's
 * AES/GCM/NoPadding cipher. newEncryptor starts with no tag, and newDecryptor passes in
 * expectedTag. tagLength in bits sets how many tag bytes a Transform splits off the output or
 * checks.
 */
package app.crypto;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM settings, backed by the JDK. The tag of an encryption is the transform's state; a decryption
 * takes the expected tag given in advance (or set as state), else the last tag bytes of the data. A tag
 * that does not match throws ProtocolException 2001.
 */
public class GcmCipherSpec extends CipherSpecBase {
	public GcmCipherSpec() {
		keySizes = new SizeRange[] { new SizeRange(128, 256, 64) };
		ivSizes = new SizeRange[] { new SizeRange(8, 1024, 8) };
		tagSizes = new SizeRange[] { new SizeRange(96, 128, 8) };
		keySize = 256;
		ivSize = 96;
		blockSize = 128;
		tagLength = 128;
	}

	@Override
	public void generateIv() {
		// 12 random bytes, matching the 96-bit default ivSize.
		setIv(CryptoFactory.randomBytes(12));
	}

	@Override
	public AeadTransform newEncryptor(byte[] key, byte[] iv, byte[] a, byte[] b) {
		return new Transform(key, iv, a, null, tagLength, true);
	}

	@Override
	public AeadTransform newDecryptor(byte[] key, byte[] iv, byte[] a) {
		return new Transform(key, iv, a, expectedTag, tagLength, false);
	}

	public static class Transform extends BlockCipherBase implements AeadTransform {
		public Cipher cipher;
		public byte[] tag;
		public int tagBytes;

		public Transform(byte[] key, byte[] iv, byte[] aad, byte[] expectedTag, int tagBits, boolean forEncryption) {
			super(iv, 16, 16, 6, 1, 128);
			this.forEncryption = forEncryption;
			this.tag = expectedTag;
			// 128 tag bits give 16 bytes.
			this.tagBytes = tagBits / 8;
			authenticated = true;
			try {
				cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
						new GCMParameterSpec(tagBits, iv));
				// The AAD must reach the cipher before any data, so it is set here; an empty array
				// adds nothing.
				if (aad != null && aad.length > 0) {
					cipher.updateAAD(aad);
				}
			} catch (Exception e) {
				throw sneakyThrow(new CryptoException(e.getMessage()));
			}
			ready = true;
		}

		@Override
		public void setTag(byte[] value) {
			tag = value;
		}

		@Override
		public byte[] getTag() {
			return tag;
		}

		@Override
		public int update(byte[] in, int offset, int length, byte[] out, int outOffset) {
			// The JDK may buffer input and return null or less output than it took in; GCM
			// decryption holds all plaintext back until doFinal has checked the tag.
			byte[] result = cipher.update(in, offset, length);
			if (result == null) {
				return 0;
			}
			System.arraycopy(result, 0, out, outOffset, result.length);
			return result.length;
		}

		@Override
		public byte[] finish(byte[] in, int offset, int length) throws CryptoException {
			try {
				if (forEncryption) {
					// The JDK appends the tag to the ciphertext: 20 plaintext bytes with a 16-byte
					// tag give 36 bytes, the last 16 kept as tag and the first 20 returned.
					byte[] all = cipher.doFinal(in, offset, length);
					tag = java.util.Arrays.copyOfRange(all, all.length - tagBytes, all.length);
					return java.util.Arrays.copyOf(all, all.length - tagBytes);
				}
				if (tag != null) {
					// With the tag known, the ciphertext goes in first and the tag last, the order
					// in which the decrypting cipher expects them.
					cipher.update(in, offset, length);
					return cipher.doFinal(tag);
				}
				// With no tag given, the last tagBytes of the data are taken as the tag.
				return cipher.doFinal(in, offset, length);
			} catch (AEADBadTagException e) {
				// A mismatched tag surfaces as ProtocolException 2001, apart from other cipher
				// failures, which become CryptoException.
				throw new ProtocolException(2001, e.getMessage());
			} catch (Exception e) {
				throw new CryptoException(e.getMessage());
			}
		}
	}
}
