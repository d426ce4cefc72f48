/*
 * Loads a PKCS#7 certificate bundle from a path or from bytes, unwrapping marked text first, and
 * keeps its certificates as entries reordered along their issuer links. findEntry then picks one
 * entry by name or by DER bytes, fills a ResultData and records the entry in currentAlias and
 * certificateBytes. findAndRemoveMatch is the step load uses for each link, and it consumes the
 * list it searches.
 */
package app.crypto;

import java.io.File;
import java.util.Vector;

/** PKCS#7 certificates-only store (.p7b, DER or PEM text; type 11 = a file path, 12 = the bytes): entries ordered along the issuer chain. */
public class Pkcs7Store extends KeyBundleStore {
	// Removes and returns the entry linked to cert: with compareIssuers, the one whose alias
	// equals cert's issuer name; otherwise the one whose issuer name equals cert's alias.
	public final CertificateEntry findAndRemoveMatch(CertificateEntry cert, Vector others, boolean compareIssuers) {
		String value = KeyBundleStore.readAlias(cert.holder);
		String issuer = getIssuerName(cert.holder);
		int i;
		
		// Only the first match is removed and returned, so any duplicates stay in others.
		if (compareIssuers) {

			for (i = 0; i < others.size(); i++) {

				CertificateEntry others_element = (CertificateEntry) others.get(i);
				if (issuer.equals(KeyBundleStore.readAlias(others_element.holder))) {
					others.removeElementAt(i); return others_element;
				}
			}
		} else for (i = 0; i < others.size(); i++) {

			CertificateEntry others_element = (CertificateEntry) others.get(i);
			if (value.equals(getIssuerName(others_element.holder))) {
				others.removeElementAt(i); return others_element;
			}
		}
		
		return null;
	}
	
	@Override
	public ResultData findEntry(String name, byte[] hashKey) {
		CertificateEntry judged = null;
		CertificateEntry cert;
		String normalized;

		for (int i = 0; i < entries.size(); i++) {

			cert = (CertificateEntry) entries.get(i);
			normalized = KeyBundleStore.readAlias(cert.holder);
			// A full match ("*", or matching or normalized-equal names) takes every later entry
			// that fits, so the last one wins; a substring match counts only until an entry has
			// been chosen. With "*" and entries A, B, C, the result is C.
			if (name.equals("*")
					|| TextConversions.namesMatch(normalized, name)
					|| IoUtil.normalizeName(normalized).equalsIgnoreCase(IoUtil.normalizeName(name))
					|| (judged == null && (normalized.toLowerCase().indexOf(name.toLowerCase()) > -1 || IoUtil.normalizeName(normalized).toLowerCase().indexOf(IoUtil.normalizeName(name.toLowerCase())) > -1))
					)
				judged = cert;
			// Equal DER bytes also select the entry, though a later name match can still replace
			// it.
			if (TextConversions.bytesEqual(hashKey, getDerBytes(cert.holder))) {
				judged = cert;
			}
		}
		
		ResultData dec = new ResultData();
		if (judged != null) {

			currentAlias = KeyBundleStore.readAlias(judged.holder);
			byte[] certBytes = getDerBytes(judged.holder);
			dec.setData(certBytes);
			dec.notBefore = notBeforeOf(judged.holder);
			dec.notAfter = notAfterOf(judged.holder);
			dec.embeddedCerts = getEmbeddedCerts(judged.holder);
			dec.issuer = getIssuerName(judged.holder);
			dec.issuerName = IoUtil.formatName(judged.holder.record.header.issuer.name, true);
			dec.alias = judged.alias;
			dec.publicKey = publicKeyString(judged.holder);
			IoUtil.validateKey(judged.holder.record.header.publicKey);
			dec.thumbprint = getThumbprint(judged.holder);
			dec.serialHex = IoUtil.toHexText(judged.holder.record.body.signer.keyBlock);
			dec.entryAlias = currentAlias;
			dec.aliasName = IoUtil.formatName(judged.holder.record.header.aliasBox.aliasName, true);
			IoUtil.digest(StringTable.get(273, 3, 30), certBytes);
			dec.md5 = IoUtil.digest(StringTable.get(276, 4, 72), certBytes);
			dec.sha1 = IoUtil.digest(StringTable.get(280, 6, 47), certBytes);
			certVersion(judged.holder);
			dec.selfSigned = judged.trusted;
			certificateBytes = dec.data;
			return dec;

		}
		
		throw new ProtocolException(272, StringTable.get(286, 34, 22));
	}

	@Override
	public void load(int storeType, byte[] asn1, String optionalAlias) {
		// With type 11 the bytes hold a path; a missing file throws 303 and a read failure throws
		// 305.
		if (storeType == 11) { // asn1 holds a file path

			String path = TextConversions.decodeRawString(asn1);
			File file = new File(path);
			if (!file.exists()) {
				throw new ProtocolException(303, StringTable.get(0, 21, 62) + file.getName() + ").");
			}
			
			try {
				asn1 = IoUtil.readFile(path);
			} catch (Exception e) {
				throw new ProtocolException(305, StringTable.get(21, 21, 6) + file.getName() + ").");
			}

		}
		
		byte[] startTag = TextConversions.toUtf8Bytes(StringTable.get(42, 21, 9));
		byte[] endTag = TextConversions.toUtf8Bytes(StringTable.get(63, 19, 64));

		boolean startsWithTag = true;
		// Null input, or input shorter than the marker, counts as having no start marker.
		if (asn1 == null || startTag.length - 0 < startTag.length || asn1.length - 0 < startTag.length) {
			startsWithTag = false;
		} else {
			for (int i = 0; i < startTag.length; i++) {
				if (startTag[0 + i] != asn1[0 + i]) {
					startsWithTag = false; break;
				}
			}
		}
		
		if (startsWithTag) {
			int j = startTag.length;

			while (j < asn1.length && (asn1[j] == 13 || asn1[j] == 10))
				++j;
			boolean endTagFound = false;
			int e;

			// Search backwards for the last occurrence of the end tag
			e = asn1.length - 1 - (endTag.length - 1);
			// The search starts at the last offset where the whole end marker still fits, so the
			// inner compare stays inside the array; break search leaves the block at the first
			// hit.
			search:
			if (e >= 0) {

				byte b = endTag[0];
				for (; e > -1; e--) {

					if (asn1[e] == b) {
						boolean matches = true;

						for (int i = 0; i < endTag.length; i++) {

							if (asn1[e + i] != endTag[i]) {
								matches = false; break;
							}
						}
						
						if (matches) {
							endTagFound = true; break search;

						}
					}
				}
			}
			
			if (!endTagFound)
				e = -1;

			if (e < 0)
				throw new ProtocolException(0, StringTable.get(82, 50, 49));

			// Steps back from the end marker over line breaks, leaving e on the last content byte.
			--e;
			while (e - (0) >= 0 && (asn1[e - (0)] == 13 || asn1[e - (0)] == 10))
				--e;

			// e - j + 1 is the content length: content from j = 22 through e = 81 is 60 bytes.
			asn1 = TextConversions.decodeMode1(TextConversions.subArray(asn1, j, e - j + 1));


		} else if (TextConversions.isStableBytes(asn1)) {
			// Other text is searched for an opening marker and a later closing one; the text
			// between them is decoded with its whitespace removed, and a decoding failure leaves
			// asn1 unchanged.
			String ps = TextConversions.decodeRawString(asn1);
			int x = ps.indexOf(StringTable.get(132, 35, 104));
			if (x >= 0) {

				int y = ps.indexOf(StringTable.get(167, 33, 32), x);
				if (y - (0) > x - (0)) {
					try { asn1 = TextConversions.decodeUtf8Bytes(ps.substring(x + StringTable.get(200, 35, 21).length() - (0), y - (0)).replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "")); } catch (Exception e) { }
				}
			}
		}
		
		ContentInfo contentInfo = new ContentInfo();
		// By this point the input must be the DER of a ContentInfo whose content is SignedData, or
		// 271 is thrown.
		contentInfo.decode(asn1);
		Node content = contentInfo.content.inner;

		if (!(content instanceof SignedData))
			throw new ProtocolException(271, StringTable.get(235, 38, 104));	
		SignedData signedData = (SignedData) content;

		for (int i = 0; i < signedData.certificates.count(); i++) {
			CertificateEntry entry = new CertificateEntry();
			entry.holder = (CertificateHolder) (signedData.certificates.itemAt(i));
			entry.alias = KeyBundleStore.readAlias(entry.holder);
			entries.add(entry);
		}
		
		Vector x = entries;
		if (x.size() > 1) {
			Vector full = new Vector();

			CertificateEntry entry;
			
			// Starting from the first certificate, this prepends each issuer found until none
			// remains, so full runs from the topmost issuer found down to that certificate.
			entry = (CertificateEntry) x.get(0);
			x.removeElementAt(0);
			full.add(entry);

			while ((entry = findAndRemoveMatch(entry, x, true)) != null) {
				full.insertElementAt(entry, 0);

			}
			// Starting from the head of full, this repeatedly appends a remaining entry whose
			// issuer name equals the previous entry's alias.
			entry = (CertificateEntry) full.get(0);
			while ((entry = findAndRemoveMatch(entry, x, false)) != null) {
				full.add(entry);
			}
			
			// Entries that neither walk reached are not copied back; a single entry is never
			// reordered.
			x.clear();

			for (int i = 0; i < full.size(); i++) {
				x.add(full.get(i));
			}
		}
	}
}
