package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * EncryptionCodec builds its StreamCipher and CipherSession itself, and both ask CryptoFactory for their
 * engines by hidden names that the tokens cannot match: A128CBC-HS256 and AES-GCM stop there with 101.
 * The checks that run before that point are its own.
 */
public class EncryptionCodecTest {
	private static ConnectionBuffers buffers(boolean gcm, int keyLength, String zip) {
		ConnectionBuffers cb = new ConnectionBuffers();
		cb.sessionInfo.authenticated = gcm;
		cb.sessionInfo.blockMode = !gcm;
		cb.sessionInfo.keyLength = keyLength;
		cb.sessionInfo.algorithm = zip;
		cb.sessionInfo.header.setText("The second principle of Auguste Kerckhoffs");
		return cb;
	}

	@Test
	public void contentEncryptionStopsAtTheHiddenEngineName() {
		byte[] plain = "A cipher system must not be required to be secret".getBytes();
		for (boolean gcm : new boolean[] { false, true }) {
			ProtocolException e = assertThrows(ProtocolException.class,
					() -> new EncryptionCodec().encrypt(new byte[32], plain, buffers(gcm, 32, CodecConstants.ALGORITHM)));
			assertEquals(101, e.code);
			assertTrue(e.getMessage(), e.getMessage().startsWith("unknown algorithm: "));
		}
	}

	@Test
	public void checksBeforeTheCipher() {
		EncryptionCodec codec = new EncryptionCodec();
		assertEquals(101, assertThrows(ProtocolException.class, () -> codec.encrypt(new byte[16], new byte[1], buffers(false, 32, ""))).code);
		assertEquals(102, assertThrows(ProtocolException.class, () -> codec.encrypt(new byte[32], new byte[1], buffers(false, 32, "ZIP"))).code);
		ConnectionBuffers badIv = buffers(true, 32, "");
		badIv.outputBuffer.setBytes(new byte[16]);
		assertEquals(117, assertThrows(ProtocolException.class, () -> codec.encrypt(new byte[32], new byte[1], badIv)).code);
		assertEquals(101, assertThrows(ProtocolException.class, () -> codec.decrypt(new byte[32], buffers(true, 32, ""))).code);
	}
}
