/*
 * Holds the header state of a JWE message and turns it into header JSON and its encoded form. The
 * numeric algorithmId and encryptionId pick entries of the ALGOS and MODES tables, and while an id
 * is -1 the plain fields at the top answer the getters instead. The header buffer is shared by
 * exportTo and writeHeaderTo: setAlgorithm fills it with received text and marks it read, and
 * otherwise it is built by encodeHeader from toString. readKeyParams and the epk branch of
 * toString move the ephemeral key between JSON and a KeyParams.
 */
package app.crypto;

/**
 * The header settings of a JWE message as EncryptionCodec reads them: content-key length in bytes, the
 * compression ("zip") value, the kind of content encryption, and the protected header bytes that
 * serve as additional authenticated data.
 */
public class CryptoSettings extends BaseSettings {
	/**
	 * These fallbacks are consulted only while the matching id is -1, or, for keyLength, while
	 * encryptionId is outside 0-5; inputOptional is always returned as is.
	 */
	public int keyLength;
	public String algorithm = "";
	public boolean streamMode;
	public boolean inputOptional;
	public boolean authenticated;
	public boolean blockMode;
	/**
	 * Holds either the header text exactly as received or one generated from these settings;
	 * headerRead says which.
	 */
	public ByteAccumulator header = new ByteAccumulator();

	/** dir and ECDH-ES: no encrypted key. */
	public boolean isStreamMode() {
		// Once an alg id is set, only ids 6 and 7 give true: the header-only id and the first
		// key-agreement id.
		return algorithmId >= 0 ? algorithmId == 6 || algorithmId == 7 : streamMode;
	}

	public boolean isInputOptional() {
		return inputOptional;
	}

	/** Content-key bytes of the enc value (while no enc is set: the keyLength field). */
	public int getKeyLength() {
		// Ids 0-2 (the block-mode ids) give 32, 48 and 64 bytes, and ids 3-5 (the authenticated
		// ids) give 16, 24 and 32; for example, encryptionId 1 gives 48.
		switch (encryptionId) {
			case 0: return 32;
			case 1: return 48;
			case 2: return 64;
			case 3: return 16;
			case 4: return 24;
			case 5: return 32;
			default: return keyLength;
		}
	}

	/** The "zip" value. */
	public String getAlgorithm() {
		// A non-empty compression buffer wins over the algorithm field.
		return compression.length() > 0 ? compression.toText() : algorithm;
	}

	/** AES-GCM content encryption. */
	public boolean isAuthenticated() {
		// Ids 0-5 split cleanly: 0-2 are block mode and 3-5 are authenticated, so a valid id is
		// never both.
		return encryptionId >= 0 ? encryptionId >= 3 && encryptionId <= 5 : authenticated;
	}

	/** AES-CBC with HMAC-SHA-2 content encryption. */
	public boolean isBlockMode() {
		return encryptionId >= 0 ? encryptionId <= 2 : blockMode;
	}

	/** Appends the protected header bytes: the header read, or else the one these settings give. */
	public void exportTo(ByteAccumulator out) {
		// A received header is kept byte for byte because it is the authenticated data. A
		// generated one is rebuilt on each call, so later setting changes show up; with no alg id
		// set, whatever header holds, possibly nothing, is appended.
		if (!headerRead && algorithmId >= 0) {
			header.setText(encodeHeader());
		}
		out.append(header.toBytes());
	}

	// ---- the header model (CryptoSession)

	/** alg values, ids 0-16; enc values, ids 0-5 (hidden strings: tokens). */
	public static final String ALGO_0 = token("ALGO_0");
	public static final String ALGO_1 = token("ALGO_1");
	public static final String ALGO_2 = token("ALGO_2");
	public static final String ALGO_3 = token("ALGO_3");
	public static final String ALGO_4 = token("ALGO_4");
	public static final String ALGO_5 = token("ALGO_5");
	public static final String ALGO_6 = token("ALGO_6");
	public static final String ALGO_7 = token("ALGO_7");
	public static final String ALGO_8 = token("ALGO_8");
	public static final String ALGO_9 = token("ALGO_9");
	public static final String ALGO_10 = token("ALGO_10");
	public static final String ALGO_11 = token("ALGO_11");
	public static final String ALGO_12 = token("ALGO_12");
	public static final String ALGO_13 = token("ALGO_13");
	public static final String ALGO_14 = token("ALGO_14");
	public static final String ALGO_15 = token("ALGO_15");
	public static final String ALGO_16 = token("ALGO_16");
	public static final String MODE_0 = token("MODE_0");
	public static final String MODE_1 = token("MODE_1");
	public static final String MODE_2 = token("MODE_2");
	public static final String MODE_3 = token("MODE_3");
	public static final String MODE_4 = token("MODE_4");
	public static final String MODE_5 = token("MODE_5");
	/** JWK member names and key-type values of the epk member (hidden strings: tokens). */
	public static final String JWK_KTY = token("JWK_KTY");
	public static final String JWK_CRV = token("JWK_CRV");
	public static final String JWK_X = token("JWK_X");
	public static final String JWK_Y = token("JWK_Y");
	public static final String KTY_EC = token("KTY_EC");
	public static final String KTY_OKP = token("KTY_OKP");

	/**
	 * The array index is the id, so the order must stay ALGO_0 to ALGO_16 and MODE_0 to MODE_5;
	 * the name getters and isValid bound ids by these lengths, 17 and 6.
	 */
	private static final String[] ALGOS = {ALGO_0, ALGO_1, ALGO_2, ALGO_3, ALGO_4, ALGO_5, ALGO_6, ALGO_7, ALGO_8,
			ALGO_9, ALGO_10, ALGO_11, ALGO_12, ALGO_13, ALGO_14, ALGO_15, ALGO_16};
	private static final String[] MODES = {MODE_0, MODE_1, MODE_2, MODE_3, MODE_4, MODE_5};

	private static String token(String name) {
		// Each token is looked up under the class-qualified key, for example
		// "CryptoSettings.ALGO_3".
		return util.IoUtil.token("CryptoSettings." + name);
	}

	/**
	 * The value -1 means unset, and so do values past the table ends; setEncryptionId stores any
	 * int unchecked.
	 */
	public int algorithmId = -1;
	public int encryptionId = -1;
	public int iterationCount = 0;
	/** PartyUInfo (apu) and PartyVInfo (apv). */
	public ByteAccumulator partyUInfo = new ByteAccumulator();
	public ByteAccumulator partyVInfo = new ByteAccumulator();
	public ByteAccumulator labelText = new ByteAccumulator();
	/** The "zip" value (CodecConstants.OPTION_VALUE or empty). */
	public ByteAccumulator compression = new ByteAccumulator();
	/** GCM key wrap: the IV and the tag. */
	public ByteAccumulator nonce = new ByteAccumulator();
	public ByteAccumulator tag = new ByteAccumulator();
	/** PBES2 salt input (p2s). */
	public ByteAccumulator salt = new ByteAccumulator();
	/** The ephemeral public key (epk). */
	public KeyParams keyParams = new KeyParams();
	public String keyName = "";
	public String hashName = "";
	public String macName = "";
	public String curveName = "";
	public String encoding = "";
	public String format = "";
	public String digestName = "";
	public String cipherParams = "";
	public String padScheme = "";
	/** header holds a header as read (setAlgorithm), not one made from these settings. */
	public boolean headerRead = false;

	/**
	 * The top fields (keyLength, algorithm and the four flags) are left untouched. Clearing header
	 * and headerRead makes the next export generate a header again.
	 */
	public void reset() {
		algorithmId = -1;
		encryptionId = -1;
		iterationCount = 0;
		partyUInfo.clear();
		partyVInfo.clear();
		labelText.clear();
		compression.clear();
		nonce.clear();
		tag.clear();
		salt.clear();
		keyParams.reset();
		keyName = hashName = macName = curveName = encoding = format = digestName = cipherParams = padScheme = "";
		header.clear();
		headerRead = false;
		extraList.clear();
	}

	/** Keeps the received encoded header: it is the authenticated data. */
	public void setAlgorithm(String encodedHeader) {
		// Marking it read stops exportTo from overwriting it with a generated header.
		header.setText(encodedHeader);
		headerRead = true;
	}

	public void setEncryptionId(int mode) {
		encryptionId = mode;
	}

	/** A member with no field of its own. */
	public void applyOption(String name, String value, int level) {
		// toString writes these only when the entry's flags is at most 1 and the name is not
		// already among the members written.
		addEntry(extraList, name, value, level);
	}

	public void setCompression(String v) {
		compression.setText(v);
	}

	public void setKeyName(String v) {
		keyName = v;
	}

	public void setHashName(String v) {
		hashName = v;
	}

	public void setMacName(String v) {
		macName = v;
	}

	public void setCurveName(String v) {
		curveName = v;
	}

	public void setEncoding(String v) {
		encoding = v;
	}

	public void setFormat(String v) {
		format = v;
	}

	public void setDigestName(String v) {
		digestName = v;
	}

	public void setLabel(String v) {
		labelText.setText(v);
	}

	public void setCipherParams(String v) {
		cipherParams = v;
	}

	public void setPadScheme(String v) {
		padScheme = v;
	}

	public void setSaltBytes(byte[] b) {
		salt.setContent(b);
	}

	public void setIv(byte[] b) {
		nonce.setContent(b);
	}

	public void setTag(byte[] b) {
		tag.setContent(b);
	}

	public void setPartyVInfo(byte[] b) {
		partyVInfo.setContent(b);
	}

	public void setIterationCount(int n) {
		iterationCount = n;
	}

	public String getAlgorithmName() {
		return algorithmId >= 0 && algorithmId < ALGOS.length ? ALGOS[algorithmId] : "";
	}

	public String getEncryptionName() {
		return encryptionId >= 0 && encryptionId < MODES.length ? MODES[encryptionId] : "";
	}

	public String getCipherName() {
		return getEncryptionName();
	}

	public String getCompression() {
		return compression.toText();
	}

	public boolean isValid() {
		// Both ids must be set and in range: alg 0-16 and enc 0-5.
		return algorithmId >= 0 && algorithmId < ALGOS.length && encryptionId >= 0 && encryptionId < MODES.length;
	}

	public boolean isCertificate() {
		// The alg ids form disjoint ranges: 0-2, 3-5, 6, 7-10, 11-13 and 14-16, one per predicate
		// below.
		return algorithmId >= 0 && algorithmId <= 2;
	}

	public boolean isHeaderKeyed() {
		return algorithmId >= 3 && algorithmId <= 5;
	}

	public boolean isHeaderOnly() {
		return algorithmId == 6;
	}

	public boolean isKeyAgreement() {
		return algorithmId >= 7 && algorithmId <= 10;
	}

	public boolean isStreamCipher() {
		return algorithmId >= 11 && algorithmId <= 13;
	}

	public boolean isPassword() {
		return algorithmId >= 14 && algorithmId <= 16;
	}

	/** Appends the first part of the message: the encoded header. */
	public void writeHeaderTo(ByteAccumulator out) {
		// Unlike exportTo, this encodes only while header is empty, so a header already held,
		// whether read or made earlier, is written unchanged.
		if (header.length() == 0) {
			header.setText(encodeHeader());
		}
		out.appendText(header.toText());
	}

	/** The header JSON. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		// The member helper skips empty values, so unset strings and empty buffers add no member.
		// The comma test sb.length() > 1 adds a comma only after the opening brace has some
		// content.
		member(sb, StringTable.lookup(1611, 3, 71), getAlgorithmName());
		member(sb, StringTable.lookup(1655, 3, 86), getEncryptionName());
		member(sb, StringTable.lookup(1701, 3, 110), compression.toText());
		member(sb, StringTable.lookup(1704, 3, 117), keyName);
		member(sb, StringTable.lookup(1707, 4, 92), hashName);
		member(sb, StringTable.lookup(1711, 3, 50), macName);
		member(sb, StringTable.lookup(1714, 3, 29), curveName);
		member(sb, StringTable.lookup(1717, 3, 81), encoding);
		member(sb, StringTable.lookup(1720, 3, 100), format);
		member(sb, StringTable.lookup(1723, 3, 59), digestName);
		member(sb, StringTable.lookup(1726, 3, 26), labelText.toText());
		member(sb, StringTable.lookup(1729, 8, 93), cipherParams);
		member(sb, StringTable.lookup(1737, 3, 48), padScheme);
		// The salt and the iteration count are written only for alg ids 14-16; the count goes out
		// as a bare JSON number, for example 4096, not as a quoted string.
		if (isPassword()) {
			member(sb, StringTable.lookup(1740, 3, 67), base64(salt));
			sb.append(sb.length() > 1 ? "," : "").append(quote(StringTable.lookup(1743, 3, 56))).append(':')
					.append(iterationCount);
		}
		member(sb, "iv", base64(nonce));
		member(sb, StringTable.lookup(1746, 3, 26), base64(tag));
		member(sb, StringTable.lookup(1749, 3, 106), base64(partyUInfo));
		member(sb, StringTable.lookup(1752, 3, 104), base64(partyVInfo));
		if (!keyParams.isEmpty()) {
			CurveKey m = keyParams.material;
			StringBuilder jwk = new StringBuilder("{");
			// Non-empty publicBytes selects the single-coordinate form: publicBytes goes in as x
			// and y is omitted. Otherwise firstPart and secondPart become x and y. readKeyParams
			// makes the reverse choice by whether y is present.
			boolean okp = m.publicBytes != null && m.publicBytes.length > 0;
			member(jwk, JWK_KTY, okp ? KTY_OKP : KTY_EC);
			member(jwk, JWK_CRV, CurveKey.nameFromId(m.typeId));
			member(jwk, JWK_X, base64(okp ? m.publicBytes : m.firstPart));
			if (!okp) {
				member(jwk, JWK_Y, base64(m.secondPart));
			}
			sb.append(sb.length() > 1 ? "," : "").append(quote(StringTable.lookup(1755, 3, 47))).append(':')
					.append(jwk).append('}');
		}
		for (Object o : extraList) {
			NamedEntry e = (NamedEntry) o;
			// The name is searched for as "name": in the text built so far, so an extra entry
			// never duplicates a member already written.
			if (e.flags <= 1 && sb.indexOf(quote(e.getName()) + ":") < 0) {
				member(sb, e.getName(), e.getValue());
			}
		}
		return sb.append('}').toString();
	}

	/** BASE64URL(UTF8(header JSON)). */
	public String encodeHeader() {
		ByteAccumulator out = new ByteAccumulator();
		// The JSON is taken as UTF-8 bytes before encoding, so the encoded header is the same text
		// that exportTo hands out as authenticated data.
		byte[] json = toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		app.io.IoUtil.appendRange(json, 0, json.length, out);
		return out.toText();
	}

	private static void member(StringBuilder sb, String name, String value) {
		// A null or empty value writes nothing at all, not an empty string member.
		if (value == null || value.length() == 0) {
			return;
		}
		sb.append(sb.length() > 1 ? "," : "").append(quote(name)).append(':').append(quote(value));
	}

	private static String quote(String s) {
		return "\"" + JsonState.escape(s, false, false) + "\"";
	}

	private static String base64(ByteAccumulator b) {
		return base64(b.toBytes());
	}

	private static String base64(byte[] b) {
		// Empty or null input gives "", which member then drops.
		if (b == null || b.length == 0) {
			return "";
		}
		ByteAccumulator out = new ByteAccumulator();
		app.io.IoUtil.appendRange(b, 0, b.length, out);
		return out.toText();
	}

	/** An option value (apu/apv text) as stored. */
	public static void parseInto(String value, ByteAccumulator out) {
		// The text is stored without any decoding.
		out.setText(value);
	}

	/** Reads the current member (an epk JWK object) into keyParams. */
	public static void readKeyParams(JsonWriter json, KeyParams keyParams) {
		// Resetting first keeps parts from a previous key from mixing with this one; a missing
		// current node leaves the reset state.
		keyParams.reset();
		JsonState.Node node = json.state.currentNode;
		if (node == null) {
			return;
		}
		CurveKey m = keyParams.material;
		byte[] x = null;
		byte[] y = null;
		// Only the crv, x and y members are read, and any other child is ignored. An unknown crv
		// name yields -1 from idFromName.
		for (JsonState.Node c : node.children) {
			if (c.text.equals(JWK_CRV)) {
				m.typeId = CurveKey.idFromName(c.value);
			} else if (c.text.equals(JWK_X)) {
				x = decode(c.value);
			} else if (c.text.equals(JWK_Y)) {
				y = decode(c.value);
			}
		}
		// A present y means two coordinates, for example x and y of the same length. Without y, x
		// alone becomes publicBytes.
		if (y != null) {
			m.firstPart = x;
			m.secondPart = y;
		} else {
			m.publicBytes = x;
		}
	}

	private static byte[] decode(String text) {
		ByteAccumulator out = new ByteAccumulator();
		// decodeInto turns the encoded member text back into raw bytes, the reverse of the
		// appendRange step used in base64.
		app.io.IoUtil.decodeInto(text, out);
		return out.toBytes();
	}
}
