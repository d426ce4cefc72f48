/*
 * Answers provider lookups by handing the uri to CryptoFactory for keys, stores, entries and
 * records, while findCertificate and findSession always return null, so callers must check for
 * null.
 */
package app.crypto;

/** The built-in provider: engines, ciphers and sessions come from CryptoFactory; no certificates or handles. */
public class DefaultProvider extends ConnectionProvider {
	/**
	 * A mutable static: getName returns its value at call time, and FileProvider replaces getName
	 * with its file name.
	 */
	public static String NAME = "Default";

	@Override
	public DigestEngine findKey(String uri) {
		return CryptoFactory.create(uri);
	}

	@Override
	public CertificateHolder findCertificate(String uri) {
		return null;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Handle findSession(String uri) {
		return null;
	}

	@Override
	public BlockCipher findStore(String uri) throws CryptoException {
		return CryptoFactory.byName(uri);
	}

	@Override
	public DigestEngine findEntry(String uri) {
		return CryptoFactory.createSpec(uri);
	}

	@Override
	public Session findRecord(String uri) throws CryptoException {
		return CryptoFactory.createSession(uri);
	}
}
