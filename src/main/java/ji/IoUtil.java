package ji;

import app.crypto.ByteAccumulator;
import app.crypto.Channel;
import app.crypto.DigestEngine;
import app.crypto.ClientContext;
import app.crypto.CryptoException;
import app.crypto.ProtocolException;
import app.crypto.ProxyConnection;
import app.crypto.SignatureEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.HexFormat;

/** Helpers of StreamCodec: engines, hex text, files, hashing. */
public final class IoUtil {
	private IoUtil() {
	}

	/** The signature engine: a ProxyConnection in strict mode, else a SignatureEngine. */
	public static Channel createEngine(String name) {
		return ClientContext.strictMode ? new ProxyConnection() : new SignatureEngine();
	}

	/** Replaces the content of out with the hex text of data[0, n). */
	public static void setHexText(byte[] data, int n, ByteAccumulator out) {
		out.setText(HexFormat.of().formatHex(data, 0, n));
	}

	public static boolean fileExists(String path) {
		return new java.io.File(path).exists();
	}

	public static long fileSize(String path) {
		return new java.io.File(path).length();
	}

	public static boolean isPrintable(byte b) {
		return b >= 0x20 && b < 0x7f;
	}

	/** Appends the bytes of hex text; bad text is 101. */
	public static void decodeInto(String text, ByteAccumulator out) {
		try {
			out.append(HexFormat.of().parseHex(text.trim()));
		} catch (IllegalArgumentException e) {
			throw new ProtocolException(101, "bad hex text: " + e.getMessage());
		}
	}

	/** The hash name of an algorithm id (a hidden string: token). */
	public static String nameOf(int id) {
		return util.IoUtil.token("nameOf", id);
	}

	public static void readAll(InputStream in, ByteAccumulator out) {
		try {
			out.append(in.readAllBytes());
		} catch (IOException e) {
			throw new ProtocolException(e, 104, ProtocolException.describe(e));
		}
	}

	/** Feeds data[0, n) to the hash; with last set, out receives the digest. */
	public static void process(DigestEngine engine, byte[] data, int n, boolean last, ByteAccumulator out)
			throws CryptoException {
		if (n > 0) {
			engine.update(data, 0, n);
		}
		if (last) {
			out.setContent(engine.digest());
		}
	}
}
