package app.crypto;

import java.nio.charset.StandardCharsets;

/** Helpers of the app.crypto package (other members are added by the parts that use them). */
public final class IoUtil {

	private IoUtil() {
	}

	/** The bytes as a string of the same length (one char per byte), for comparing encodings. */
	public static String bytesToString(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	// ---- certificates and keys

	/** PEM block pattern: its source is a hidden string, so it stands as an opaque token. */
	public static RegexCompiler pemPattern = new RegexCompiler(java.util.regex.Pattern.quote(util.IoUtil.token("IoUtil.pemPattern")), 0);
	/** Certificate-in-text pattern: the same (hidden string → opaque token). */
	public static RegexCompiler certPattern = new RegexCompiler(java.util.regex.Pattern.quote(util.IoUtil.token("IoUtil.certPattern")), 0);

	/** A private key read by parseKeyBag. */
	public static class KeyBag {
		public java.security.PrivateKey key;
	}

	/** DER as is; otherwise text: Base64 (armor lines "-----…" and whitespace skipped). */
	public static byte[] decodeBlock(byte[] block) {
		if (block.length > 1 && block[0] == 0x30 && DerNode.isWellFormed(block)) {
			return block;
		}
		StringBuilder body = new StringBuilder();
		for (String line : bytesToString(block).split("\r?\n|\r")) {
			if (!line.trim().startsWith("-----")) {
				body.append(line.trim());
			}
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(body.toString());
		} catch (IllegalArgumentException e) {
			throw new ProtocolException(271, "not Base64: " + e.getMessage());
		}
	}

	/** Armored input: the text is Base64 of the content. */
	public static byte[] decodeArmor(String text) {
		return decodeBlock(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** One-line text with escaped line breaks (\n, \r) gets real ones; "" when there is nothing to unwrap. */
	public static String unwrapText(String text) {
		if (text.indexOf("\\n") < 0 && text.indexOf("\\r") < 0) {
			return "";
		}
		return text.replace("\\r", "\r").replace("\\n", "\n");
	}

	/** Base64 text to bytes; empty when it is not Base64. */
	public static byte[] decodeBase64(String text) {
		try {
			return java.util.Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return ClientContext.EMPTY_BYTES;
		}
	}

	/** Base64 in 64-character lines (the body of a PEM block). */
	public static String toPem(byte[] der) {
		return java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der) + "\n";
	}

	/** Upper-case hex. */
	public static String toText(byte[] b) {
		return toHexText(b);
	}

	public static String toHexText(byte[] b) {
		return java.util.HexFormat.of().withUpperCase().formatHex(b);
	}

	/** Hex digest (lower case) under the named algorithm; "" for an algorithm the platform does not know. */
	public static String digest(String algorithm, byte[] data) {
		try {
			return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance(algorithm).digest(data));
		} catch (java.security.NoSuchAlgorithmException e) {
			return "";
		}
	}

	/** A Name as RFC 2253 text. */
	public static String toNameString(CertificateHolder.Name name) {
		return name.encoded.length == 0 ? "" : new javax.security.auth.x500.X500Principal(name.encoded).getName();
	}

	/** A Name as RFC 1779 text (long form) or RFC 2253 text. */
	public static String formatName(CertificateHolder.Name name, boolean longForm) {
		if (name.encoded.length == 0) {
			return "";
		}
		javax.security.auth.x500.X500Principal p = new javax.security.auth.x500.X500Principal(name.encoded);
		return longForm ? p.getName(javax.security.auth.x500.X500Principal.RFC1779) : p.getName();
	}

	/** A distinguished name with the spaces around its separators removed. */
	public static String normalizeName(String name) {
		return name.trim().replaceAll("\\s*([,=+;])\\s*", "$1");
	}

	public static String normalize(String name) {
		return normalizeName(name);
	}

	/** The certificate's public key (from the whole certificate, else from the SubjectPublicKeyInfo by its OID). */
	public static java.security.PublicKey toPublicKey(CertificateHolder.KeyInfo info) {
		try {
			if (info.certificate != null) {
				return toCertificate(info.certificate).getPublicKey();
			}
			int[] spki = CertificateHolder.tlv(info.encoded, 0);
			String oid = oidOf(java.util.Arrays.copyOfRange(info.encoded, spki[1], spki[2]));
			return java.security.KeyFactory.getInstance(oid).generatePublic(new java.security.spec.X509EncodedKeySpec(info.encoded));
		} catch (java.security.GeneralSecurityException e) {
			throw new ProtocolException(e, 280, "public key: " + e.getMessage());
		}
	}

	/** The key's algorithm name. */
	public static String toPublicKeyText(CertificateHolder.KeyInfo info) {
		return toPublicKey(info).getAlgorithm();
	}

	public static boolean validateKey(CertificateHolder.KeyInfo info) {
		return toPublicKey(info) != null;
	}

	/** SubjectPublicKeyInfo as Base64. */
	public static String encodePublicKey(CertificateHolder.KeyInfo info) {
		return java.util.Base64.getEncoder().encodeToString(info.encoded);
	}

	/** The OID text of the first element inside the given constructed element's content. */
	static String oidOf(byte[] content) {
		int[] e = CertificateHolder.tlv(content, 0);
		if (e[4] == 0x30) {
			content = java.util.Arrays.copyOfRange(content, e[1], e[2]);
			e = CertificateHolder.tlv(content, 0);
		}
		ObjectIdNode oid = new ObjectIdNode();
		oid.decode(java.util.Arrays.copyOfRange(content, e[0], e[3]));
		return oid.oidString;
	}

	/** A UTCTime/GeneralizedTime as DateUtil.FORMAT text bytes. */
	public static byte[] decodeTime(byte[] raw, String timeText) {
		TimeValue time = new TimeValue(timeText);
		time.tag = timeText.length() == 13 ? 23 : 24;
		return TextConversions.toBytesDefault(time.normalizedTime());
	}

	public static java.security.cert.X509Certificate toCertificate(byte[] der) {
		try {
			return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(der));
		} catch (java.security.cert.CertificateException e) {
			throw new ProtocolException(e, 271, "certificate: " + e.getMessage());
		}
	}

	/** The Extensions as CertAttributes (OID, the DER inside extnValue, critical). */
	public static java.util.Vector toList(TaggedListBlock box) {
		java.util.Vector list = new java.util.Vector();
		for (int i = 0; i < box.count(); i++) {
			byte[] c = box.itemAt(i).data;
			int[] e = CertificateHolder.tlv(c, 0);
			ObjectIdNode oid = new ObjectIdNode();
			oid.decode(java.util.Arrays.copyOfRange(c, e[0], e[3]));
			boolean critical = false;
			e = CertificateHolder.tlv(c, e[3]);
			if (e[4] == 1) {
				critical = c[e[1]] != 0;
				e = CertificateHolder.tlv(c, e[3]);
			}
			list.add(new CertAttribute(oid.oidString, java.util.Arrays.copyOfRange(c, e[1], e[2]), critical));
		}
		return list;
	}

	/** Hex text to an OCTET STRING node. */
	public static Node toNode(String hex) {
		AddressRecord node = new AddressRecord();
		node.data = node.content = java.util.HexFormat.of().parseHex(hex.replace(" ", "").replace(":", ""));
		return node;
	}

	/** True when signature verifies over tbs with the issuer's key, under the algorithm in algorithmId (DER). */
	public static boolean verifySignature(byte[] signature, byte[] tbs, byte[] algorithmId, StoreCertificate issuer) throws CryptoException {
		try {
			java.security.Signature verifier = java.security.Signature.getInstance(oidOf(algorithmId));
			verifier.initVerify(issuer.getPublicKey());
			verifier.update(tbs);
			return verifier.verify(signature);
		} catch (java.security.GeneralSecurityException | ProtocolException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	public static byte[] readFile(String path) throws java.io.IOException {
		return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
	}

	/** Fetches a chain source (URL) and keeps the response in the state's attributes under the URL. */
	public static void readHttpResponse(HandshakeState state, String url) {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			state.attributes.put(url, in.readAllBytes());
		} catch (java.io.IOException e) {
			throw new ProtocolException(e, 274, "chain source: " + e.getMessage());
		}
	}

	/** Appends to chain the entry and then each issuer found among the PEM certificates that verifies it. */
	public static void buildChain(StoreCertificate entry, String pem, java.util.Vector chain) throws CryptoException {
		java.util.Vector certs = new java.util.Vector();
		for (String block : pem.split("-----END[^\n]*\n?")) {
			if (block.trim().length() > 0) {
				certs.add(decodeBlock(block.getBytes(StandardCharsets.ISO_8859_1)));
			}
		}
		chain.add(entry);
		CertificateHolder current = KeyBundleStore.parseCertificate(entry.getCertBytes());
		while (true) {
			String issuerName = toNameString(current.record.header.issuer.name);
			if (issuerName.equals(toNameString(current.record.header.aliasBox.aliasName))) {
				return;
			}
			CertificateHolder next = null;
			for (int i = 0; i < certs.size() && next == null; i++) {
				CertificateHolder candidate = KeyBundleStore.parseCertificate((byte[]) certs.get(i));
				if (issuerName.equals(toNameString(candidate.record.header.aliasBox.aliasName))) {
					StoreCertificate issuer = new StoreCertificate(candidate.getDer());
					if (verifySignature(current.record.trailer.signature, current.record.header.getEncoding(), current.record.body.signer.keyBlock, issuer)) {
						chain.add(issuer);
						next = candidate;
					}
				}
			}
			if (next == null) {
				return;
			}
			current = next;
		}
	}

	// ---- key readers: each fills the HandshakeState (phase 1 RSA, phase 2 DH) from a key encoding

	/** PKCS#8 PrivateKeyInfo DER into the state (RSA and DH; other key types leave it empty). */
	public static void readPkcs8Der(HandshakeState state, byte[] der) {
		PrivateKeyInfo info = new PrivateKeyInfo();
		info.decode(der);
		String oid = info.privateKeyAlgorithm.oid.oidString;
		if (PkcsOids.RSA.equals(oid)) {
			fillHandshake(state, 1, der);
		} else if (PkcsOids.DH.equals(oid) || "1.2.840.113549.1.3.1".equals(oid)) {
			fillHandshake(state, 3, der);
		}
	}

	/** RSAPrivateKey (PKCS#1) DER into phase 1. */
	static void readRsa(HandshakeState state, byte[] der) {
		RsaPrivateKeyNode key = new RsaPrivateKeyNode();
		key.decode(der);
		state.phase = 1;
		state.rsaParams.modulus = key.modulus.data;
		state.rsaParams.publicExponent = key.publicExponent.data;
		state.rsaParams.privateExponent = key.privateExponent.data;
		state.rsaParams.primeP = key.primeP.data;
		state.rsaParams.primeQ = key.primeQ.data;
		state.rsaParams.primeExponentP = key.primeExponentP.data;
		state.rsaParams.primeExponentQ = key.primeExponentQ.data;
		state.rsaParams.crtCoefficient = key.crtCoefficient.data;
	}

	/** A PKCS#8 key of the given type (1 RSA, 3 DH) into the state; other types leave it empty. */
	public static void fillHandshake(HandshakeState state, int keyType, byte[] pkcs8) {
		PrivateKeyInfo info = new PrivateKeyInfo();
		info.decode(pkcs8);
		if (keyType == 1) {
			readRsa(state, info.privateKey.data);
		} else if (keyType == 3) {
			// DomainParameters: SEQUENCE { p, g, q, ... }; the private value is an INTEGER in the OCTET STRING
			byte[] p = info.privateKeyAlgorithm.parameters.data;
			int[] e = CertificateHolder.tlv(p, 0);
			state.dhParams.prime = java.util.Arrays.copyOfRange(p, e[1], e[2]);
			e = CertificateHolder.tlv(p, e[3]);
			state.dhParams.generator = java.util.Arrays.copyOfRange(p, e[1], e[2]);
			if (e[3] < p.length) {
				e = CertificateHolder.tlv(p, e[3]);
				state.dhParams.subprime = java.util.Arrays.copyOfRange(p, e[1], e[2]);
			}
			byte[] x = info.privateKey.data;
			e = CertificateHolder.tlv(x, 0);
			state.dhParams.privateValue = java.util.Arrays.copyOfRange(x, e[1], e[2]);
			state.phase = 2;
		}
	}

	/** An unencrypted key: PKCS#8 DER or its Base64 text. */
	public static void readPlain(HandshakeState state, byte[] key) {
		readPkcs8Der(state, decodeBlock(key));
	}

	/** An EncryptedPrivateKeyInfo, decrypted with the password under the algorithm it names. */
	public static void readEncrypted(HandshakeState state, byte[] key, String password) {
		try {
			javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(decodeBlock(key));
			javax.crypto.SecretKey secret = javax.crypto.SecretKeyFactory.getInstance(info.getAlgName())
					.generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray()));
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(info.getAlgName());
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret, info.getAlgParameters());
			readPkcs8Der(state, info.getKeySpec(cipher).getEncoded());
		} catch (java.io.IOException | java.security.GeneralSecurityException e) {
			throw new ProtocolException(e, 271, "encrypted key: " + e.getMessage());
		}
	}

	/** A private key: PKCS#1 RSA when rsa is set, else PKCS#8 (an encrypted one with the password). */
	public static void readPrivate(HandshakeState state, byte[] der, boolean encrypted, boolean rsa, String password) {
		if (encrypted) {
			readEncrypted(state, der, password);
		} else if (rsa) {
			readRsa(state, der);
		} else {
			readPkcs8Der(state, der);
		}
	}

	/** A key block without a known label: PKCS#8, encrypted when a password is given. */
	public static void readRaw(HandshakeState state, byte[] der, String password) {
		readPrivate(state, der, password != null && password.length() > 0, false, password);
	}

	/** A decrypted traditional key of the given type (1 RSA; others are not read). */
	public static void readAsn1(HandshakeState state, int type, byte[] der) {
		if (type == 1) {
			readRsa(state, der);
		}
	}

	/** PKCS#8 text or DER, encrypted when a password is given. */
	public static void readPkcs8(HandshakeState state, String text, String password) {
		readRaw(state, decodeBlock(text.getBytes(StandardCharsets.ISO_8859_1)), password);
	}

	public static void parseKey(HandshakeState state, String text) {
		readPlain(state, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A PEM-wrapped key text (empty: nothing to read). */
	public static void setRawText(HandshakeState state, String text) {
		if (text.length() > 0) {
			readPlain(state, text.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** The state's RSA key as PKCS#1 DER in Base64 ("" without one). */
	public static String getEncoded(HandshakeState state) {
		if (state.phase != 1 || state.rsaParams.modulus == null) {
			return "";
		}
		RsaPrivateKeyParams k = state.rsaParams;
		DerNode out = new DerNode();
		out.startSequence();
		out.writeInt(0);
		for (byte[] v : new byte[][] { k.modulus, k.publicExponent, k.privateExponent, k.primeP, k.primeQ, k.primeExponentP, k.primeExponentQ, k.crtCoefficient }) {
			out.writeInteger(v == null ? new byte[1] : v);
		}
		out.endConstructed();
		return java.util.Base64.getEncoder().encodeToString(out.getEncoded());
	}

	/** The key pair of the state (phase 1 RSA, phase 2 DH); null when it holds none. */
	public static KeyEntry toKeyEntry(HandshakeState state, String providerName) {
		try {
			KeyEntry entry = new KeyEntry();
			if (state.phase == 1) {
				RsaPrivateKeyParams k = state.getRsaParams();
				java.security.KeyFactory f = KeyEntry.getKeyFactory(PkcsOids.RSA, providerName);
				java.math.BigInteger n = new java.math.BigInteger(1, k.modulus);
				java.math.BigInteger e = new java.math.BigInteger(1, k.publicExponent);
				entry.publicKey = f.generatePublic(new java.security.spec.RSAPublicKeySpec(n, e));
				entry.privateKey = f.generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(n, e, new java.math.BigInteger(1, k.privateExponent),
						new java.math.BigInteger(1, k.primeP), new java.math.BigInteger(1, k.primeQ), new java.math.BigInteger(1, k.primeExponentP),
						new java.math.BigInteger(1, k.primeExponentQ), new java.math.BigInteger(1, k.crtCoefficient)));
				entry.keyType = 1;
			} else if (state.phase == 2) {
				DhParams d = state.getDhParams();
				java.security.KeyFactory f = KeyEntry.getKeyFactory("1.2.840.113549.1.3.1", providerName);
				java.math.BigInteger p = new java.math.BigInteger(1, d.prime);
				java.math.BigInteger g = new java.math.BigInteger(1, d.generator);
				entry.publicKey = f.generatePublic(new javax.crypto.spec.DHPublicKeySpec(new java.math.BigInteger(1, d.publicValue), p, g));
				entry.privateKey = f.generatePrivate(new javax.crypto.spec.DHPrivateKeySpec(new java.math.BigInteger(1, d.privateValue), p, g));
				entry.keyType = 3;
			} else {
				return null;
			}
			return entry;
		} catch (java.security.GeneralSecurityException e) {
			throw new ProtocolException(e, 280, "key: " + e.getMessage());
		}
	}

	/** The private key of the state. */
	public static KeyBag parseKeyBag(HandshakeState state, String providerName) {
		KeyEntry entry = toKeyEntry(state, providerName);
		if (entry == null) {
			throw new ProtocolException(289, "no key of this type is read");
		}
		KeyBag bag = new KeyBag();
		bag.key = entry.privateKey;
		return bag;
	}

	/** The state of a key pair (RSA CRT keys into phase 1, DH keys into phase 2). */
	public static void fillState(HandshakeState state, KeyEntry entry) {
		if (entry.privateKey instanceof java.security.interfaces.RSAPrivateCrtKey) {
			java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) entry.privateKey;
			state.phase = 1;
			state.rsaParams.modulus = k.getModulus().toByteArray();
			state.rsaParams.publicExponent = k.getPublicExponent().toByteArray();
			state.rsaParams.privateExponent = k.getPrivateExponent().toByteArray();
			state.rsaParams.primeP = k.getPrimeP().toByteArray();
			state.rsaParams.primeQ = k.getPrimeQ().toByteArray();
			state.rsaParams.primeExponentP = k.getPrimeExponentP().toByteArray();
			state.rsaParams.primeExponentQ = k.getPrimeExponentQ().toByteArray();
			state.rsaParams.crtCoefficient = k.getCrtCoefficient().toByteArray();
		} else if (entry.privateKey instanceof javax.crypto.interfaces.DHPrivateKey) {
			javax.crypto.interfaces.DHPrivateKey k = (javax.crypto.interfaces.DHPrivateKey) entry.privateKey;
			state.phase = 2;
			state.dhParams.prime = k.getParams().getP().toByteArray();
			state.dhParams.generator = k.getParams().getG().toByteArray();
			state.dhParams.privateValue = k.getX().toByteArray();
		}
	}

	/** The KeyFactory of the named algorithm. */
	public static java.security.KeyFactory getKeyFactory(String algorithm) throws java.security.GeneralSecurityException {
		return java.security.KeyFactory.getInstance(algorithm);
	}

	/** A traditional (OpenSSL) encrypted PEM body: key and IV from the password (EVP_BytesToKey, MD5, one round). */
	public static byte[] decryptBlock(byte[] data, String password, String cipherName, byte[] iv, boolean encrypt) {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(cipherName);
			int keyLength = javax.crypto.Cipher.getMaxAllowedKeyLength(cipherName) >= 256 ? 32 : 16;
			java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
			byte[] key = new byte[0];
			byte[] last = new byte[0];
			while (key.length < keyLength) {
				md5.update(last);
				md5.update(password.getBytes(StandardCharsets.UTF_8));
				md5.update(iv, 0, 8);
				last = md5.digest();
				key = CodecUtil.concatBytes(key, bytesToString(last));
			}
			String algorithm = cipherName.split("/")[0];
			cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new javax.crypto.spec.SecretKeySpec(key, 0, keyLength, algorithm), new javax.crypto.spec.IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new ProtocolException(e, 271, "decrypt: " + e.getMessage());
		}
	}

	/** PBES2: key by PBKDF2 under the named HMAC, then the named cipher with the IV. */
	public static byte[] decryptPbes(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt, String kdfName, int iterations, byte[] iv) {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(cipherName);
			javax.crypto.SecretKeyFactory kdf = javax.crypto.SecretKeyFactory.getInstance(kdfName);
			int keyBits = Math.min(256, javax.crypto.Cipher.getMaxAllowedKeyLength(cipherName));
			byte[] key = kdf.generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, iterations, keyBits)).getEncoded();
			cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new javax.crypto.spec.SecretKeySpec(key, cipherName.split("/")[0]), new javax.crypto.spec.IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new ProtocolException(e, 271, "decrypt: " + e.getMessage());
		}
	}

	/**
	 * A self-signed certificate for the state's key: subject CN=commonName, the serial, valid from startDays
	 * (from now) for validDays days, signed under the signature algorithm given by its OID.
	 */
	public static CertificateHolder.CertRecord buildCertificate(HandshakeState state, String commonName, int serial, int startDays, int validDays,
			Object issuer, Object issuerKey, String signatureAlgorithm) throws CryptoException {
		try {
			KeyEntry keys = toKeyEntry(state, "");
			if (keys == null) {
				throw new CryptoException("no key");
			}
			java.security.Signature signer = java.security.Signature.getInstance(signatureAlgorithm);
			signer.initSign(keys.privateKey);
			byte[] name = new javax.security.auth.x500.X500Principal("CN=" + commonName).getEncoded();
			java.text.SimpleDateFormat utc = DateUtil.formatter("yyMMddHHmmss'Z'");
			long day = 86400000L;
			long start = System.currentTimeMillis() + startDays * day;
			DerNode algorithm = new DerNode();
			algorithm.startSequence();
			// the algorithm is named by its OID (as Signature.getInstance takes it)
			algorithm.writeOid(signatureAlgorithm);
			algorithm.endConstructed();
			DerNode tbs = new DerNode();
			tbs.startSequence();
			tbs.writeInt(serial);
			tbs.writeRaw(algorithm.getEncoded());
			tbs.writeRaw(name);
			DerNode validity = new DerNode();
			validity.startSequence();
			validity.writeTagged(TextConversions.toBytesDefault(utc.format(new java.util.Date(start))), 23);
			validity.writeTagged(TextConversions.toBytesDefault(utc.format(new java.util.Date(start + validDays * day))), 23);
			validity.endConstructed();
			tbs.writeRaw(validity.getEncoded());
			tbs.writeRaw(name);
			tbs.writeRaw(keys.publicKey.getEncoded());
			tbs.endConstructed();
			byte[] tbsDer = tbs.getEncoded();
			signer.update(tbsDer);
			DerNode cert = new DerNode();
			cert.startSequence();
			cert.writeRaw(tbsDer);
			cert.writeRaw(algorithm.getEncoded());
			byte[] sig = signer.sign();
			cert.writeTagged(CodecUtil.concatBytes(new byte[1], bytesToString(sig)), 3);
			cert.endConstructed();
			CertificateHolder holder = KeyBundleStore.parseCertificate(cert.getEncoded());
			holder.record.der = holder.getDer();
			return holder.record;
		} catch (java.security.GeneralSecurityException | ProtocolException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
