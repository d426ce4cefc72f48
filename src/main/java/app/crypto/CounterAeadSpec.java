/*
 * Describes an authenticated cipher with a 256-bit key and a 128-bit tag, and creates per-message
 * transforms around an AeadEngine. Each transform copies the spec's counter and legacyMode when it
 * is built, so later changes to those fields only affect transforms created afterwards. Callers
 * push data through processBytes, then call finish, where the engine finalizes the last block and
 * the tag.
 */
package app.crypto;

import util.IoUtil;

public class CounterAeadSpec extends CipherSpecBase {
	public Boolean legacyMode = false;
	public long counter = 0;

	@Override
	public void generateIv() {
		// Always draws 12 random bytes, whatever ivSize holds.
		setIv(CryptoFactory.randomBytes(12));
	}

	@Override
	public void generateKey() {
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	public class Encryptor extends BlockCipherBase implements AeadTransform {
		public AeadEngine engine;

		public Encryptor(byte[] key, byte[] iv, byte[] tagData, byte[] data, long counter, boolean legacy) {
			super(iv, 16, 16, 1, 1, 16);
			engine = new AeadEngine();
			ready = true;
			authenticated = true;
			// The encryptor fixes the tag length at 16, while the decryptor takes the spec's
			// tagLength.
			engine.init(key, iv, tagData, data, 16, counter, false);
			engine.legacy = legacy;

		}

		@Override
		public void setTag(byte[] tag) {
			engine.tag = tag;
		}

		@Override
		public byte[] getTag() {
			return engine.tag;
		}

		@Override
		public byte[] processBytes(byte[] data, int off, int len) {
			return engine.process(data, off, len);
		}

		@Override
		public void finish() throws CryptoException {
			// The block is replaced by doFinal's result, and only after that is the decrypting
			// flag set.
			block = engine.doFinal(block, false);
			engine.decrypting = false;
		}

		@Override
		public void processAad(byte[] tagData, byte[] buffer, byte[] aad, int length) {
			engine.processAad(tagData, buffer, aad, length);
		}
	}

	@Override
	public AeadTransform newEncryptor(byte[] key, byte[] iv, byte[] tagData, byte[] data) {
		return new Encryptor(key, iv, tagData, data, counter, legacyMode);
	}

	public class Decryptor extends BlockCipherBase implements AeadTransform {
		public AeadEngine engine;

		public Decryptor(byte[] key, byte[] iv, byte[] data, int tagLength, long counter, boolean legacy) {
			super(iv, 16, 16, 1, 1, 16);
			engine = new AeadEngine();
			ready = true;
			authenticated = true;
			// newDecryptor's tagData arrives here as data and fills the third init argument, while
			// the fourth is null.
			engine.init(key, iv, data, null, tagLength, counter, true);
			engine.legacy = legacy;
		}

		@Override
		public void setTag(byte[] tag) {
			// Supplying a tag is not supported when decrypting, so every call throws.
			throw new ProtocolException(IoUtil.text("", 0, 23, 83));
		}

		@Override
		public byte[] getTag() {
			return engine.tag;
		}

		@Override
		public byte[] processBytes(byte[] data, int off, int len) {
			return engine.process(data, off, len);
		}

		@Override
		public void finish() throws CryptoException {
			block = engine.doFinal(block, true);
			engine.decrypting = true;
		}

		@Override
		public void updateAad(byte[] tagData, byte[] buffer, int length) {
			engine.processAad(tagData, buffer, null, length);
		}
	}

	@Override
	public AeadTransform newDecryptor(byte[] key, byte[] iv, byte[] tagData) {
		return new Decryptor(key, iv, tagData, tagLength, counter, legacyMode);
	}

	@Override
	public boolean isValidIvLength(int length) {
		return length == 64 || length == 96;
	}

	public CounterAeadSpec() {
		tagSizes = new SizeRange[1];
		tagSizes[0] = new SizeRange(128, 128, 64);
		keySize = 256;
		ivSize = 128;
		blockSize = 128;
		legacyMode = false;
		setTagLength(128);
		ivSizes = new SizeRange[1];
		ivSizes[0] = new SizeRange(128, 128, 0);
		keySizes = new SizeRange[1];
		keySizes[0] = new SizeRange(256, 256, 0);
	}
}
