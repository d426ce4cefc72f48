/*
 * Wraps a java.security.KeyStore of the platform's default type. load first tries the bytes as a
 * key store file; failing that, it fills an empty store with the certificates that
 * CertificateFactory reads from them. Lookups go through findAlias, which picks the first alias
 * matching a name or DER bytes, and findEntry also keeps that certificate in current for
 * getCertificate. The other methods need a store, which load or addCertificate creates.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import javax.crypto.interfaces.DHKey;

/**
 * Store backed by the platform: a key store file (java.security.KeyStore, the default type) or certificates
 * (DER, PEM or PKCS#7, read by CertificateFactory) kept under their subject names.
 */
public class PlatformKeyStore implements KeyStoreEngine {
	public String password = "";
	public KeyStore store;
	public X509Certificate current;

	@Override
	public void load(int format, byte[] data, String password) {
		this.password = password == null ? "" : password;
		try {
			store = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				// This password unlocks the file and is used again for each key in getPrivateKey.
				store.load(new ByteArrayInputStream(data), this.password.toCharArray());
				return;
			} catch (Exception notAStore) {
				// load(null, null) leaves an empty store ready for certificate entries; a failure
				// reading the certificates then surfaces as ProtocolException 271.
				store.load(null, null);
			}
			for (Certificate c : readCertificates(data)) {
				addCertificate((X509Certificate) c);
			}
		} catch (Exception e) {
			throw new ProtocolException(e, 271, "certificate store: " + e.getMessage());
		}
	}

	static java.util.Collection<? extends Certificate> readCertificates(byte[] data) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		try {
			// Conscrypt (Android's factory) answers input it cannot read with no certificates instead of an error
			java.util.Collection<? extends Certificate> read = factory.generateCertificates(new ByteArrayInputStream(data));
			if (!read.isEmpty()) {
				return read;
			}
		} catch (Exception notDerOrPem) {
		}
		// The second try runs on the input as IoUtil.decodeBlock converts it, and any exception it
		// raises goes to the caller.
		return factory.generateCertificates(new ByteArrayInputStream(IoUtil.decodeBlock(data)));
	}

	/** The alias of the first certificate that matches: "*", the alias or subject name, or equal DER bytes. */
	public String findAlias(String name, byte[] certificateBytes) {
		try {
			// Aliases are tried in the store's enumeration order, so with "*" the first alias
			// holding a certificate is returned.
			for (String alias : Collections.list(store.aliases())) {
				X509Certificate c = (X509Certificate) store.getCertificate(alias);
				if (c == null) {
					continue;
				}
				String subject = c.getSubjectX500Principal().getName();
				// The tests are alias ignoring case, then name match, then case-insensitive
				// subject substring, then equal encoded bytes; name must not be null.
				if (name.equals("*") || alias.equalsIgnoreCase(name) || CodecUtil.nameMatches(subject, name)
						|| subject.toLowerCase().indexOf(name.toLowerCase()) > -1
						|| (certificateBytes != null && CodecUtil.bytesEqual(certificateBytes, c.getEncoded()))) {
					return alias;
				}
			}
		} catch (Exception e) {
			throw new ProtocolException(e, 272, "certificate store: " + e.getMessage());
		}
		return null;
	}

	@Override
	public ResultData findEntry(String name, byte[] certificateBytes) {
		String alias = findAlias(name, certificateBytes);
		if (alias == null) {
			throw new ProtocolException(272, "no certificate matches " + name);
		}
		try {
			current = (X509Certificate) store.getCertificate(alias);
			ResultData result = new ResultData();
			result.setData(current.getEncoded());
			result.alias = alias;
			result.entryAlias = current.getSubjectX500Principal().getName();
			result.aliasName = current.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779);
			result.issuer = current.getIssuerX500Principal().getName();
			result.issuerName = current.getIssuerX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779);
			result.notBefore = DateUtil.formatter(DateUtil.FORMAT).format(current.getNotBefore());
			result.notAfter = DateUtil.formatter(DateUtil.FORMAT).format(current.getNotAfter());
			result.publicKey = current.getPublicKey().getAlgorithm();
			// serialHex comes from the two's-complement bytes, while thumbprint is the plain hex
			// number: serial 255 gives bytes 00 FF but thumbprint "FF".
			result.serialHex = IoUtil.toHexText(current.getSerialNumber().toByteArray());
			result.thumbprint = current.getSerialNumber().toString(16).toUpperCase();
			// This is true for certificate-only entries, so every entry made from loaded
			// certificates reports true.
			result.selfSigned = store.isCertificateEntry(alias);
			result.embeddedCerts = extensions(current);
			return result;
		} catch (Exception e) {
			throw new ProtocolException(e, 272, "certificate store: " + e.getMessage());
		}
	}

	/** The certificate's extensions as CertAttributes (the DER inside each extnValue). */
	static Vector extensions(X509Certificate c) {
		Vector list = new Vector();
		// Critical extensions come first, then non-critical ones; either set is null when the
		// certificate has no extensions.
		for (int critical = 1; critical >= 0; critical--) {
			Set<String> oids = critical == 1 ? c.getCriticalExtensionOIDs() : c.getNonCriticalExtensionOIDs();
			if (oids == null) {
				continue;
			}
			for (String oid : oids) {
				byte[] wrapped = c.getExtensionValue(oid);
				// getExtensionValue returns the extnValue wrapped in an OCTET STRING; copying from
				// e[1] to e[2] keeps only its content.
				int[] e = CertificateHolder.tlv(wrapped, 0);
				list.add(new CertAttribute(oid, java.util.Arrays.copyOfRange(wrapped, e[1], e[2]), critical == 1));
			}
		}
		return list;
	}

	@Override
	public int getKeyType() {
		Key key = null;
		try {
			// Only the first key entry is examined, and its type is that of its certificate's
			// public key.
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					key = store.getCertificate(alias) != null ? store.getCertificate(alias).getPublicKey() : null;
					break;
				}
			}
		} catch (KeyStoreException e) {
			// Returns 0 when the store reports an error.
			return 0;
		}
		if (key == null) {
			// certificates only: the caller reads the type from the certificate's algorithm
			return -1;
		}
		// Any other key class gives -1.
		return key instanceof RSAKey ? 1 : key instanceof DSAKey ? 2 : key instanceof DHKey ? 3 : key instanceof ECKey ? 4 : -1;
	}

	@Override
	public PublicKey getPublicKey(String name, byte[] certificateBytes) {
		String alias = findAlias(name, certificateBytes);
		try {
			// No matching alias gives null, which getPublicKeyText turns into "".
			return alias == null ? null : store.getCertificate(alias).getPublicKey();
		} catch (KeyStoreException e) {
			throw new ProtocolException(e);
		}
	}

	/** The public key (SubjectPublicKeyInfo) as Base64. */
	@Override
	public String getPublicKeyText(String name, byte[] certificateBytes) {
		PublicKey key = getPublicKey(name, certificateBytes);
		return key == null ? "" : java.util.Base64.getEncoder().encodeToString(key.getEncoded());
	}

	@Override
	public boolean hasPrivateKey(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public StoreCertificate[] getChain(String alias) {
		Certificate[] certs = getCertificateChain(alias);
		StoreCertificate[] chain = new StoreCertificate[certs.length];
		try {
			for (int i = 0; i < certs.length; i++) {
				chain[i] = new StoreCertificate(certs[i].getEncoded());
			}
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new ProtocolException(e);
		}
		return chain;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			// KeyStore.getKey returns null when the alias is missing or is not a key entry; a key
			// that is not a PrivateKey fails the cast and becomes ProtocolException 289.
			return (PrivateKey) store.getKey(alias, password.toCharArray());
		} catch (Exception e) {
			throw new ProtocolException(e, 289, "private key: " + e.getMessage());
		}
	}

	@Override
	public Certificate[] getCertificateChain(String alias) {
		try {
			Certificate[] chain = store.getCertificateChain(alias);
			// A certificate-only entry has no chain, so it yields just its certificate; an unknown
			// alias yields an empty array, which getChain maps to an empty chain.
			if (chain == null) {
				Certificate c = store.getCertificate(alias);
				chain = c == null ? new Certificate[0] : new Certificate[] { c };
			}
			return chain;
		} catch (KeyStoreException e) {
			throw new ProtocolException(e);
		}
	}

	/** The alias when it names a key entry, else "". */
	@Override
	public String getEntryText(String alias) {
		return hasPrivateKey(alias) ? alias : "";
	}

	@Override
	public X509Certificate getCertificate() {
		// Null until findEntry has succeeded.
		return current;
	}

	@Override
	public void addCertificate(X509Certificate certificate) {
		try {
			if (store == null) {
				store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, null);
			}
			// Entries are keyed by subject name, so a later certificate with the same subject
			// replaces an earlier certificate entry.
			store.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	@Override
	public void exportEntries(ClientSession session) throws KeyStoreException {
		for (String alias : Collections.list(store.aliases())) {
			X509Certificate c = (X509Certificate) store.getCertificate(alias);
			try {
				// Each alias gives one header: the DER, the subject, the issuer, the serial in
				// upper-case hex, and whether the alias holds a key.
				session.appendHeader(c.getEncoded(), c.getSubjectX500Principal().getName(), c.getIssuerX500Principal().getName(),
						c.getSerialNumber().toString(16).toUpperCase(), store.isKeyEntry(alias));
			} catch (java.security.cert.CertificateEncodingException e) {
				throw new KeyStoreException(e);
			}
		}
	}
}
