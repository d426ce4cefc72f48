package app.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.SkippingStreamCipher;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * ChaCha20-Poly1305 (RFC 8439) on BouncyCastle's ChaCha engines: a 12-byte nonce with a 32-bit block
 * counter, or an 8-byte nonce with a 64-bit one. The one-time Poly1305 key comes from block counter,
 * the data from counter+1 on. The legacy form lays out the MAC input without padding, each length right
 * after its part. A decrypting engine takes the tag from the last 16 bytes of the data.
 */
public class AeadEngine {
	private static final int TAG_BYTES = 16;

	/** The tag of the last finished message. */
	public byte[] tag;
	public boolean legacy;
	public boolean decrypting;

	private SkippingStreamCipher cipher;
	private Poly1305 mac;
	private long aadLength;
	private long dataLength;
	private boolean dataStarted;
	private byte[] held = new byte[0];

	/** a and b are additional data, fed in that order; Poly1305 fixes the tag at 16 bytes whatever tagLen says. */
	public void init(byte[] key, byte[] nonce, byte[] a, byte[] b, int tagLen, long counter, boolean decrypting) {
		cipher = nonce.length == 8 ? new ChaChaEngine() : new ChaCha7539Engine();
		cipher.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
		cipher.seekTo(counter * 64);
		byte[] block = new byte[64];
		cipher.processBytes(block, 0, 64, block, 0);
		mac = new Poly1305();
		mac.init(new KeyParameter(block, 0, 32));
		this.decrypting = decrypting;
		aadLength = 0;
		dataLength = 0;
		dataStarted = false;
		held = new byte[0];
		tag = null;
		processAad(a, b, null, b == null ? 0 : b.length);
	}

	/** Feeds additional data: all of a, buffer[0..length), then all of aad (null parts are skipped). */
	public void processAad(byte[] a, byte[] buffer, byte[] aad, int length) {
		if (a != null) {
			mac(a, 0, a.length);
		}
		if (buffer != null) {
			mac(buffer, 0, length);
		}
		if (aad != null) {
			mac(aad, 0, aad.length);
		}
	}

	private void mac(byte[] data, int off, int len) {
		mac.update(data, off, len);
		aadLength += len;
	}

	private void startData() {
		if (!dataStarted) {
			dataStarted = true;
			if (legacy) {
				mac.update(le64(aadLength), 0, 8);
			} else {
				pad16(aadLength);
			}
		}
	}

	private void pad16(long length) {
		if (length % 16 != 0) {
			mac.update(new byte[16], 0, (int) (16 - length % 16));
		}
	}

	private static byte[] le64(long v) {
		byte[] b = new byte[8];
		CodecUtil.writeLongLE(v, b, 0, 8);
		return b;
	}

	private byte[] crypt(byte[] data, int off, int len) {
		startData();
		byte[] out = new byte[len];
		cipher.processBytes(data, off, len, out, 0);
		mac.update(decrypting ? data : out, decrypting ? off : 0, len);
		dataLength += len;
		return out;
	}

	/** Encrypts or decrypts the next part; a decrypting engine holds back the last 16 bytes. */
	public byte[] process(byte[] data, int off, int len) {
		if (!decrypting) {
			return crypt(data, off, len);
		}
		byte[] all = Arrays.copyOf(held, held.length + len);
		System.arraycopy(data, off, all, held.length, len);
		int n = Math.max(0, all.length - TAG_BYTES);
		held = Arrays.copyOfRange(all, n, all.length);
		return crypt(all, 0, n);
	}

	/** Ends the message. Encrypting, the tag is kept in the tag field; decrypting, a tag that does not match throws. */
	public byte[] doFinal(byte[] data, boolean decrypting) throws CryptoException {
		byte[] out = process(data, 0, data.length);
		if (decrypting && held.length < TAG_BYTES) {
			throw new CryptoException("the data is shorter than the tag");
		}
		startData();
		if (!legacy) {
			pad16(dataLength);
			mac.update(le64(aadLength), 0, 8);
		}
		mac.update(le64(dataLength), 0, 8);
		byte[] tag = new byte[TAG_BYTES];
		mac.doFinal(tag, 0);
		if (decrypting && !MessageDigest.isEqual(tag, held)) {
			throw new CryptoException("tag mismatch");
		}
		this.tag = tag;
		return out;
	}
}
