package app.crypto;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Mode engine under the block ciphers. A subclass supplies processBlock(), which transforms block in
 * place with the raw cipher; this class chains the blocks by mode (1 CBC, 2 ECB, 3 CFB, 4 OFB, 5 CTS,
 * 6 CTR) and pads by padding code (1 none, 2 PKCS#7). CFB, OFB and CTR always run the cipher forward,
 * so their subclasses route processBlock to the forward cipher there. A streaming subclass transforms
 * each whole chunk in block; an authenticated one works through processBytes and finish().
 */
public class BlockCipherBase implements CipherTransform {
	public byte[] iv;
	public int mode;
	public int padding;
	public int blockBytes;
	public int segmentBytes;
	public boolean ready;
	public boolean forEncryption;
	public boolean streaming;
	public boolean authenticated;
	/** The data the hook works on: one block, a streamed chunk, or the whole authenticated message. */
	public byte[] block;

	private byte[] register;
	private byte[] keystream;
	private byte[] feedback;
	private int position;
	private long count;
	private byte[] carry = new byte[0];

	public BlockCipherBase(byte[] iv, int blockBytes, int ivBytes, int mode, int padding, int segmentBits) {
		this.iv = iv == null ? null : iv.clone();
		this.blockBytes = blockBytes;
		this.mode = mode;
		this.padding = padding;
		this.segmentBytes = segmentBits / 8 > 0 && segmentBits / 8 < blockBytes ? segmentBits / 8 : blockBytes;
		this.block = new byte[blockBytes];
		restart();
	}

	/** The raw cipher on block. */
	public void processBlock() {
		rejectUnsupported();
	}

	/** The final step of an authenticated cipher: block (the rest of the message) becomes the result. */
	public void finish() throws CryptoException {
		rejectUnsupported();
	}

	/** The running step of an authenticated cipher. */
	public byte[] processBytes(byte[] data, int offset, int length) {
		rejectUnsupported();
		return null;
	}

	public void processAad(byte[] tagData, byte[] buffer, byte[] aad, int length) {
		rejectUnsupported();
	}

	public void updateAad(byte[] tagData, byte[] buffer, int length) {
		processAad(tagData, buffer, null, length);
	}

	public void rejectUnsupported() {
		throw new ProtocolException("unsupported operation: " + getClass().getSimpleName());
	}

	@Override
	public int update(byte[] in, int offset, int length, byte[] out, int outOffset) throws CryptoException {
		byte[] result;
		if (authenticated) {
			result = processBytes(in, offset, length);
		} else if (streaming) {
			result = stream(in, offset, length);
		} else {
			byte[] data = join(in, offset, length);
			int n = data.length;
			if (isStreamMode()) {
				n = !forEncryption && padding != 1 ? Math.max(0, n - blockBytes) : n;
			} else if (mode == 5) {
				n = n > blockBytes ? (n - blockBytes - 1) / blockBytes * blockBytes : 0;
			} else {
				n = !forEncryption && padding != 1 ? (n - 1) / blockBytes * blockBytes : n / blockBytes * blockBytes;
				n = Math.max(0, n);
			}
			carry = Arrays.copyOfRange(data, n, data.length);
			result = run(data, n);
		}
		System.arraycopy(result, 0, out, outOffset, result.length);
		return result.length;
	}

	@Override
	public byte[] doFinal(byte[] in, int offset, int length) throws CryptoException {
		return finish(in, offset, length);
	}

	/** Ends the message: pads or strips the padding, and makes the engine ready for the next one. */
	public byte[] finish(byte[] in, int offset, int length) throws CryptoException {
		try {
			if (authenticated) {
				block = Arrays.copyOfRange(in, offset, offset + length);
				finish();
				return block;
			}
			if (streaming) {
				return stream(in, offset, length);
			}
			byte[] data = join(in, offset, length);
			carry = new byte[0];
			if (padding != 1 && padding != 2) {
				throw new CryptoException("padding " + padding + " is not supported");
			}
			if (mode == 5) {
				return finishCts(data);
			}
			if (padding == 2 && forEncryption) {
				int pad = blockBytes - (int) ((count + data.length) % blockBytes);
				data = Arrays.copyOf(data, data.length + pad);
				Arrays.fill(data, data.length - pad, data.length, (byte) pad);
			}
			if (!isStreamMode() && data.length % blockBytes != 0) {
				throw new CryptoException("data is not a multiple of the block size");
			}
			byte[] result = run(data, data.length);
			if (padding == 2 && !forEncryption) {
				int pad = result.length == 0 ? 0 : result[result.length - 1] & 0xff;
				boolean bad = pad == 0 || pad > blockBytes || pad > result.length;
				for (int i = 1; !bad && i <= pad; i++) {
					bad = (result[result.length - i] & 0xff) != pad;
				}
				if (bad) {
					throw new CryptoException("bad padding");
				}
				result = Arrays.copyOf(result, result.length - pad);
			}
			return result;
		} finally {
			restart();
		}
	}

	private void restart() {
		register = new byte[blockBytes];
		if (iv != null) {
			System.arraycopy(iv, 0, register, 0, Math.min(iv.length, blockBytes));
		}
		feedback = new byte[blockBytes];
		keystream = null;
		position = 0;
		count = 0;
		carry = new byte[0];
	}

	private boolean isStreamMode() {
		return mode == 3 || mode == 4 || mode == 6;
	}

	private byte[] join(byte[] in, int offset, int length) {
		byte[] data = Arrays.copyOf(carry, carry.length + length);
		System.arraycopy(in, offset, data, carry.length, length);
		return data;
	}

	private byte[] stream(byte[] in, int offset, int length) {
		block = Arrays.copyOfRange(in, offset, offset + length);
		processBlock();
		return block;
	}

	private void cipher(byte[] src, int offset) {
		System.arraycopy(src, offset, block, 0, blockBytes);
		processBlock();
	}

	/** Runs the first n bytes of data through the mode. */
	private byte[] run(byte[] data, int n) throws CryptoException {
		byte[] out = new byte[n];
		if (isStreamMode()) {
			for (int i = 0; i < n; i++) {
				out[i] = streamByte(data[i]);
			}
			count += n;
			return out;
		}
		for (int i = 0; i < n; i += blockBytes) {
			if (mode == 2) {
				cipher(data, i);
			} else if (mode == 1 || mode == 5) {
				if (forEncryption) {
					for (int j = 0; j < blockBytes; j++) {
						block[j] = (byte) (data[i + j] ^ register[j]);
					}
					processBlock();
					System.arraycopy(block, 0, register, 0, blockBytes);
				} else {
					cipher(data, i);
					for (int j = 0; j < blockBytes; j++) {
						block[j] ^= register[j];
					}
					System.arraycopy(data, i, register, 0, blockBytes);
				}
			} else {
				throw new CryptoException("mode " + mode + " is not supported");
			}
			System.arraycopy(block, 0, out, i, blockBytes);
		}
		count += n;
		return out;
	}

	private byte streamByte(byte b) {
		int segment = mode == 6 ? blockBytes : segmentBytes;
		if (position == 0) {
			System.arraycopy(register, 0, block, 0, blockBytes);
			processBlock();
			keystream = block.clone();
		}
		byte o = (byte) (b ^ keystream[position]);
		feedback[position] = mode == 4 ? keystream[position] : forEncryption ? o : b;
		if (++position == segment) {
			position = 0;
			if (mode == 6) {
				for (int j = blockBytes - 1; j >= 0 && ++register[j] == 0; j--) {
				}
			} else {
				System.arraycopy(register, segment, register, 0, blockBytes - segment);
				System.arraycopy(feedback, 0, register, blockBytes - segment, segment);
			}
		}
		return o;
	}

	/** Ciphertext stealing with the last two blocks swapped (RFC 2040); data is at least one block. */
	private byte[] finishCts(byte[] data) throws CryptoException {
		int len = data.length;
		if (len == 0) {
			return data;
		}
		if (len < blockBytes) {
			throw new CryptoException("data is shorter than a block");
		}
		if (len == blockBytes) {
			return run(data, len);
		}
		int tail = len % blockBytes == 0 ? blockBytes : len % blockBytes;
		int head = len - tail - blockBytes;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(run(data, head), 0, head);
		byte[] last = new byte[blockBytes];
		if (forEncryption) {
			byte[] e = run(Arrays.copyOfRange(data, head, head + blockBytes), blockBytes);
			System.arraycopy(data, head + blockBytes, last, 0, tail);
			byte[] c = run(last, blockBytes);
			out.write(c, 0, blockBytes);
			out.write(e, 0, tail);
		} else {
			byte[] saved = register.clone();
			cipher(data, head);
			byte[] d = block.clone();
			System.arraycopy(data, head + blockBytes, last, 0, tail);
			System.arraycopy(d, tail, last, tail, blockBytes - tail);
			byte[] p = new byte[tail];
			for (int j = 0; j < tail; j++) {
				p[j] = (byte) (d[j] ^ last[j]);
			}
			System.arraycopy(saved, 0, register, 0, blockBytes);
			out.write(run(last, blockBytes), 0, blockBytes);
			out.write(p, 0, tail);
		}
		return out.toByteArray();
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
