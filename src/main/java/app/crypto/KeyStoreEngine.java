/*
 * Declares what a certificate and key store offers: loading store data, finding entries by name or
 * certificate bytes, reading keys, chains and entry text, adding certificates, and exporting
 * entries to a ClientSession.
 */
package app.crypto;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** A certificate/key store behind StoreCertificate. */
public interface KeyStoreEngine {
	void load(int format, byte[] data, String password);

	ResultData findEntry(String name, byte[] certificateBytes);

	int getKeyType();

	PublicKey getPublicKey(String name, byte[] certificateBytes);

	String getPublicKeyText(String name, byte[] certificateBytes);

	boolean hasPrivateKey(String alias);

	StoreCertificate[] getChain(String alias);

	PrivateKey getPrivateKey(String alias);

	Certificate[] getCertificateChain(String alias);

	String getEntryText(String alias);

	X509Certificate getCertificate();

	void addCertificate(X509Certificate certificate);

	/**
	 * exportEntries is the only method here that declares a checked exception.
	 */
	void exportEntries(ClientSession session) throws KeyStoreException;
}
