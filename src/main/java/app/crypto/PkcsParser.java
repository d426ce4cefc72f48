package app.crypto;

import java.util.Vector;

/**
 * Reads a certificate container: PKCS#12 (type 3), PKCS#7 certificates (type 12) or one certificate (type 9),
 * as DER, Base64 or PEM text. Keeps its certificates (CertBag) and key bags, and the key of the selected alias
 * as a HandshakeState.
 */
public class PkcsParser {
	public int type;
	public Vector bags = new Vector();
	public Vector keys = new Vector();
	public String alias = "";
	public HandshakeState state;
	public EntryInfo entryInfo = new EntryInfo();
	public String password = "";

	/** What is known about the selected entry. */
	public static class EntryInfo {
		public ChainInfo chainInfo = new ChainInfo();
	}

	/** The kind of the selected key bag. */
	public static class KeyHeader {
		public KeyBag key;

		public KeyHeader(KeyBag key) {
			this.key = key;
		}

		public boolean isPrivate() {
			return key.privateKey != null;
		}

		public boolean isProtected() {
			return key.compound != null;
		}
	}

	/** Reads what it can: input it does not recognise leaves the parser empty (type 0). */
	public void load(byte[] data, String password) {
		try {
			parse(data, password);
		} catch (RuntimeException notAContainer) {
			bags.clear();
			keys.clear();
			type = 0;
			state = null;
		}
	}

	/** Reads the container; input that is none of the three throws ProtocolException. */
	public void parse(byte[] data, String password) {
		this.password = password == null ? "" : password;
		byte[] der = IoUtil.decodeBlock(data);
		int[] outer = CertificateHolder.tlv(der, 0);
		int[] first = CertificateHolder.tlv(der, outer[1]);
		if (first[4] == 2) {
			Pkcs12KeyStore store = new Pkcs12KeyStore();
			store.password = this.password;
			store.loadContents(der);
			for (int i = 0; i < store.entries.size(); i++) {
				CertificateEntry entry = (CertificateEntry) store.entries.get(i);
				bags.add(new CertBag(entry.holder, entry.alias));
			}
			keys.addAll(store.keyBags);
			type = 3;
		} else if (first[4] == 6) {
			Pkcs7Store store = new Pkcs7Store();
			store.load(12, der, "");
			for (int i = 0; i < store.entries.size(); i++) {
				CertificateEntry entry = (CertificateEntry) store.entries.get(i);
				bags.add(new CertBag(entry.holder, entry.alias));
			}
			type = 12;
		} else {
			CertificateHolder holder = KeyBundleStore.parseCertificate(der);
			bags.add(new CertBag(holder, KeyBundleStore.readAlias(holder)));
			type = 9;
		}
		setAlias(alias);
	}

	public boolean hasKey() {
		return keys.size() > 0;
	}

	/** The key bag of the selected alias (else the first one). */
	public KeyHeader getKeyHeader() {
		return hasKey() ? new KeyHeader(selectedKey()) : null;
	}

	KeyBag selectedKey() {
		for (int i = 0; i < keys.size(); i++) {
			if (((KeyBag) keys.get(i)).alias.equals(alias)) {
				return (KeyBag) keys.get(i);
			}
		}
		return (KeyBag) keys.get(0);
	}

	public void selectAlias(String alias) {
		setAlias(alias);
	}

	/** Selects the entry and reads its unencrypted key (if any) into the state. */
	public void setAlias(String alias) {
		this.alias = alias == null ? "" : alias;
		state = new HandshakeState();
		if (hasKey() && selectedKey().privateKey != null) {
			PrivateKeyInfo info = selectedKey().privateKey;
			IoUtil.readPkcs8Der(state, info.contentBytes());
		}
	}

	/** The certificate of the selected alias: by alias, by subject name, "*" or "" = the first. */
	public CertBag getCertBag() {
		for (int i = 0; i < bags.size(); i++) {
			CertBag bag = (CertBag) bags.get(i);
			if (bag.alias.equals(alias) || CodecUtil.nameMatches(KeyBundleStore.readAlias(bag.certificate.node), alias)) {
				return bag;
			}
		}
		return bags.size() > 0 && (alias.equals("*") || alias.length() == 0) ? (CertBag) bags.get(0) : null;
	}

	public Vector getCertBags() {
		return bags;
	}

	public EntryInfo getEntryInfo() {
		return entryInfo;
	}

	public HandshakeState getState() {
		return state;
	}

	public Vector getEntries() {
		Vector entries = new Vector();
		for (int i = 0; i < bags.size(); i++) {
			entries.add(new ParsedEntry(((CertBag) bags.get(i)).certificate.node));
		}
		return entries;
	}
}
