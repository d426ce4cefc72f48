package app.crypto;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;
import support.CryptoSupport;
import app.text.TextBuilder;

public class Pkcs12KeyStore extends KeyBundleStore {
    public String algorithmOid;
    public Vector keyBags;
    public boolean fallbackToFirst;

    public Pkcs12KeyStore() {
        this.algorithmOid = "";
        this.keyBags = new Vector();
        this.fallbackToFirst = false;
    }

    public Pkcs12KeyStore(boolean bIsKeyDecode) {
        this.algorithmOid = "";
        this.keyBags = new Vector();
        this.fallbackToFirst = false;
        this.fallbackToFirst = bIsKeyDecode;
    }

    public final KeyBag findEntry(String alias) {
        for (int i = 0; i < this.keyBags.size(); i++) {
            KeyBag entry = (KeyBag) this.keyBags.get(i);
            if (entry.alias.equals(alias)) {
                return entry;
            }
        }
        if (this.fallbackToFirst && this.keyBags.size() > 0) {
            return (KeyBag) this.keyBags.get(0);
        }
        return null;
    }

    public final String readBagAttribute(Vector attributes, String oid) {
        int i = 0;
        while (i < attributes.size()) {
            Attribute attribute = (Attribute) attributes.get(i);
            if (attribute.type.value.equals(oid)) {
                Node node = attribute.values.itemAt(0);
                byte[] value = node.data;
                if (oid.equals(PkcsOids.LOCAL_KEY_ID) && node.tag == 4) {
                    return TextBuilder.create("").append(CodecUtil.readUnsignedBE(value, 0, value.length)).toString();
                }
                if (oid.equals(PkcsOids.FRIENDLY_NAME) && node.tag == 30) {
                    String name = CodecUtil.decodeWithCharsetName(value, StringTable.lookup(87, 8, 42));
                    // strip trailing NUL characters
                    while (name.length() > 0 && name.charAt(name.length() - 1) == '\u0000') {
                        name = name.substring(0, name.length() - 1);
                    }
                    return name;
                }
            }
            i++;
        }
        return "";
    }

    public final byte[] decryptBag(byte[] plain, String encAlgorithmOid, Node encodedParameters) {
        int keyLength;
        if (encAlgorithmOid.equals(StringTable.lookup(95, 21, 21))) {
            DerNode n1 = new DerNode(encodedParameters.data);
            DerNode n2 = n1.seekNode(0).seekNode(1);
            byte[] salt = n2.readContent();
            int iterations = n2.readInt();
            String hmacOid = n2.readSubNode().oidToString();
            DerNode encryptionSchemeWrapper = n1.seekNode(1);
            String encryptionAlgorithmOid = encryptionSchemeWrapper.oidToString();
            byte[] iv = encryptionSchemeWrapper.readContent();
            String hmacName = null;
            if (hmacOid.equals(StringTable.lookup(116, 18, 106))) {
                hmacName = StringTable.lookup(134, 10, 36);
            } else {
                throw new ProtocolException(271, StringTable.lookup(144, 92, 20) + hmacOid);
            }
            String encryptionSchemeName;
            if (encryptionAlgorithmOid.equals(StringTable.lookup(236, 23, 113))) {
                encryptionSchemeName = StringTable.lookup(259, 11, 51);
            } else if (encryptionAlgorithmOid.equals(StringTable.lookup(270, 22, 51))) {
                encryptionSchemeName = StringTable.lookup(292, 11, 2);
            } else if (encryptionAlgorithmOid.equals(StringTable.lookup(303, 18, 70))) {
                encryptionSchemeName = StringTable.lookup(321, 12, 81);
            } else {
                throw new ProtocolException(271, StringTable.lookup(333, 98, 1) + encryptionAlgorithmOid);
            }
            return IoUtil.decryptPbes(plain, this.password, encryptionSchemeName, salt, false, hmacName, iterations, iv);
        }
        if (encAlgorithmOid.equals(PkcsOids.RC4_128)) {
            keyLength = 128;
        } else if (encAlgorithmOid.equals(PkcsOids.RC4_40)) {
            keyLength = 40;
        } else if (encAlgorithmOid.equals(PkcsOids.DES3)) {
            keyLength = 192;
        } else if (encAlgorithmOid.equals(PkcsOids.DES3_2KEY) || encAlgorithmOid.equals(PkcsOids.RC2_128)) {
            keyLength = 128;
        } else if (encAlgorithmOid.equals(PkcsOids.RC2_40)) {
            keyLength = 40;
        } else {
            keyLength = 0;
        }
        PbeParams params = new PbeParams();
        params.decode(encodedParameters.contentBytes());
        KeyDeriver derive = new KeyDeriver();
        derive.key = params.salt.data;
        derive.digestAlgorithm = StringTable.lookup(431, 4, 16);
        derive.personalization = this.password;
        try {
            byte[] key = derive.deriveWithOnes(params.iterations.count, keyLength / 8);
            byte[] iv = derive.deriveWithTwos(params.iterations.count, 8);
            if (encAlgorithmOid.equals(PkcsOids.RC4_128) || encAlgorithmOid.equals(PkcsOids.RC4_40)) {
                if (ClientContext.strictMode) {
                    throw new CryptoException(StringTable.lookup(435, 63, 33));
                }
                return CryptoSupport.decryptRaw(plain, key);
            } else if (encAlgorithmOid.equals(PkcsOids.DES3) || encAlgorithmOid.equals(PkcsOids.DES3_2KEY)) {
                BlockCipher desCipher = CryptoFactory.byName(StringTable.lookup(498, 4, 8));
                desCipher.modeIndex = 2;
                desCipher.direction = 1;
                return desCipher.createDecryptor(key, iv).doFinal(plain, 0, plain.length);
            } else if (!encAlgorithmOid.equals(PkcsOids.RC2_128) && !encAlgorithmOid.equals(PkcsOids.RC2_40)) {
                return ClientContext.EMPTY_BYTES;
            } else {
                BlockCipher rc2Cipher = CryptoFactory.byName(StringTable.lookup(502, 3, 29));
                rc2Cipher.modeIndex = 2;
                rc2Cipher.direction = 1;
                rc2Cipher.setKeyBits(keyLength);
                return rc2Cipher.createDecryptor(key, iv).doFinal(plain, 0, plain.length);
            }
        } catch (Exception error) {
            throw new ProtocolException(error, 271, StringTable.lookup(505, 69, 104));
        }
    }

    public final byte[] decryptBagWithFallback(byte[] encrypted, String encAlgorithmOid, Node encodedParameters) {
        String str;
        byte[] derived = decryptBag(encrypted, encAlgorithmOid, encodedParameters);
        // retry with an empty password when the result is not valid DER; failures of the retry are ignored
        if ((this.password.equals("") || this.password.equals("")) && !DerNode.isWellFormed(derived)) {
            String saved = this.password;
            try {
                if (this.password.equals("")) {
                    str = "";
                } else {
                    str = "";
                }
                this.password = str;
                byte[] retry = decryptBag(encrypted, encAlgorithmOid, encodedParameters);
                if (DerNode.isWellFormed(retry)) {
                    derived = retry;
                }
            } catch (Exception err) {
            } finally {
                this.password = saved;
            }
        }
        return derived;
    }

    public final void loadContents(byte[] contents) {
        Pfx pfx = new Pfx();
        pfx.decode(contents);
        AuthenticatedSafe authenticatedSafes = new AuthenticatedSafe();
        Node authenticatedSafesBytes = pfx.authSafe.content.inner;
        if (authenticatedSafesBytes instanceof BerOctetString) {
            authenticatedSafes.decode(((BerOctetString) authenticatedSafesBytes).data);
        }
        for (int x = 0; x < authenticatedSafes.count(); x++) {
            Node contentInfoContent = ((ContentInfo) authenticatedSafes.itemAt(x)).content.inner;
            if (contentInfoContent instanceof BerOctetString) {
                loadSafeBags(((BerOctetString) contentInfoContent).data);
            } else if (contentInfoContent instanceof EncryptedData) {
                EncryptedContent encryptedContentInfo = ((EncryptedData) contentInfoContent).content;
                loadSafeBags(decryptBagWithFallback(encryptedContentInfo.body.data, encryptedContentInfo.header.oid.value, encryptedContentInfo.header.parameters));
            }
        }
    }

    public final void loadSafeBags(byte[] encodedSafeContents) {
        CertificateEntry certificateEntry;
        SafeContents safeContents = new SafeContents();
        safeContents.decode(encodedSafeContents);
        for (int x = 0; x < safeContents.count(); x++) {
            SafeBag safeBag = (SafeBag) safeContents.itemAt(x);
            Node safeBagValue = safeBag.value.inner;
            if (safeBagValue instanceof IdentifierSequence) {
                String safeBagOid = ((IdentifierSequence) safeBagValue).oid.value;
                if (!safeBagOid.equals(PkcsOids.CERT_BAG)) {
                    continue;
                } else {
                    byte[] parameters = ((AddressRecord) ((IdentifierSequence) safeBagValue).parameters.inner).data;
                    CertificateHolder certificate = new CertificateHolder();
                    certificate.decode(parameters);
                    certificateEntry = new CertificateEntry();
                    certificateEntry.alias = readBagAttribute(safeBag.attributes.items, PkcsOids.LOCAL_KEY_ID);
                    certificateEntry.label = readBagAttribute(safeBag.attributes.items, PkcsOids.FRIENDLY_NAME);
                    certificateEntry.holder = certificate;
                    this.entries.add(certificateEntry);
                }
            } else {
                KeyBag plainBag;
                if (safeBagValue instanceof CompoundElement) {
                    KeyBag shroudedBag = new KeyBag();
                    shroudedBag.alias = readBagAttribute(safeBag.attributes.items, PkcsOids.LOCAL_KEY_ID);
                    shroudedBag.label = readBagAttribute(safeBag.attributes.items, PkcsOids.FRIENDLY_NAME);
                    shroudedBag.compound = (CompoundElement) safeBag.value.inner;
                    this.keyBags.add(shroudedBag);
                } else if (safeBagValue instanceof PrivateKeyInfo) {
                    plainBag = new KeyBag();
                    plainBag.alias = readBagAttribute(safeBag.attributes.items, PkcsOids.LOCAL_KEY_ID);
                    plainBag.label = readBagAttribute(safeBag.attributes.items, PkcsOids.FRIENDLY_NAME);
                    plainBag.privateKey = (PrivateKeyInfo) safeBag.value.inner;
                    this.keyBags.add(plainBag);
                }
            }
        }
    }

    @Override
    public void load(int encoding, byte[] encodedContent, String personalization) {
        this.password = personalization;
        CodecUtil.copyBytes(encodedContent);
        this.loadType = encoding;
        byte[] derContents = null;
        if (this.loadType == 2) {
            derContents = IoUtil.decodeBase64(CodecUtil.decodeTrimmedString(encodedContent));
            if (derContents == null || derContents.length == 0) {
                return;
            }
        } else if (encodedContent.length == 0) {
            return;
        } else {
            derContents = encodedContent;
        }
        if (!CodecUtil.containsHighBit(derContents)) {
            derContents = CodecUtil.transformBytes(1, derContents, 0, derContents.length);
        }
        try {
            loadContents(derContents);
        } catch (ProtocolException error) {
            throw new ProtocolException(error, StringTable.lookup(0, 87, 88));
        }
    }

    @Override
    public PublicKey getPublicKey(String alias, byte[] thumbprint) {
        CertificateEntry picked = null;
        for (int x = 0; x < this.entries.size(); x++) {
            CertificateEntry entry = (CertificateEntry) this.entries.get(x);
            if (alias.equals("*") || KeyBundleStore.readAlias(entry.holder).indexOf(alias) > -1) {
                picked = entry;
            }
            if (CodecUtil.bytesEqual(thumbprint, getDerBytes(entry.holder))) {
                picked = entry;
            }
        }
        if (picked == null) {
            return null;
        }
        return publicKeyOf(picked.holder);
    }

    @Override
    public String getPublicKeyText(String alias, byte[] thumbprint) {
        CertificateEntry picked = null;
        for (int x = 0; x < this.entries.size(); x++) {
            CertificateEntry entry = (CertificateEntry) this.entries.get(x);
            if (alias.equals("*") || IoUtil.normalize(KeyBundleStore.readAlias(entry.holder)).indexOf(IoUtil.normalize(alias)) > -1) {
                picked = entry;
            }
            if (CodecUtil.bytesEqual(thumbprint, getDerBytes(entry.holder))) {
                picked = entry;
            }
        }
        return picked == null ? "" : IoUtil.toPem(picked.holder.record.header.getEncoding());
    }

    @Override
    public boolean hasPrivateKey(String alias) {
        return findEntry(alias) != null;
    }

    @Override
    public String getEntryText(String alias) {
        KeyBag entry = findEntry(alias);
        if (entry == null) {
            return "";
        }
        return entry.label;
    }

    @Override
    public int getKeyType() {
        if (this.keyBags.size() > 0) {
            CompoundElement info = ((KeyBag) this.keyBags.get(0)).compound;
            PrivateKeyInfo key = ((KeyBag) this.keyBags.get(0)).privateKey;
            if (info != null) {
                key = new PrivateKeyInfo();
                key.decode(decryptBagWithFallback(info.body.data, info.header.oid.value, info.header.parameters));
            }
            this.algorithmOid = key.privateKeyAlgorithm.oid.value;
            if (this.algorithmOid.equals(PkcsOids.RSA)) {
                return 1;
            }
            if (this.algorithmOid.equals(PkcsOids.DSA)) {
                return 2;
            }
            if (this.algorithmOid.equals(PkcsOids.DH)) {
                return 3;
            }
            if (this.algorithmOid.equals(PkcsOids.EC) || this.algorithmOid.equals(PkcsOids.EC_ALT)) {
                return 4;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        KeyBag entry = findEntry(alias);
        if (entry == null) {
            throw new ProtocolException(289, StringTable.lookup(655, 27, 29));
        }
        try {
            byte[] plain = null;
            PrivateKeyInfo info = null;
            if (entry.compound != null) {
                CompoundElement encrypted = entry.compound;
                plain = decryptBagWithFallback(encrypted.body.data, encrypted.header.oid.value, encrypted.header.parameters);
            } else if (entry.privateKey != null) {
                info = entry.privateKey;
                plain = info.contentBytes();
            }
            if (info == null) {
                info = new PrivateKeyInfo();
                info.decode(plain);
            }
            this.algorithmOid = info.privateKeyAlgorithm.oid.value;
            if (this.algorithmOid.equals(PkcsOids.RSA)) {
                RsaPrivateKeyNode spec = new RsaPrivateKeyNode();
                spec.decode(info.privateKey.data);
                return IoUtil.getKeyFactory(StringTable.lookup(682, 3, 81)).generatePrivate(new RSAPrivateCrtKeySpec(new BigInteger(1, spec.modulus.data), new BigInteger(1, spec.publicExponent.data), new BigInteger(1, spec.privateExponent.data), new BigInteger(1, spec.primeP.data), new BigInteger(1, spec.primeQ.data), new BigInteger(1, spec.primeExponentP.data), new BigInteger(1, spec.primeExponentQ.data), new BigInteger(1, spec.crtCoefficient.data)));
            } else if (this.algorithmOid.equals(PkcsOids.DSA)) {
                DerSequence params = new DerSequence();
                params.decode(info.privateKeyAlgorithm.parameters.contentBytes());
                Node x = new IntegerNode();
                x.decode(info.privateKey.data);
                return IoUtil.getKeyFactory(StringTable.lookup(685, 3, 7)).generatePrivate(new DSAPrivateKeySpec(new BigInteger(1, x.data), new BigInteger(1, params.firstItem.data), new BigInteger(1, params.secondItem.data), new BigInteger(1, params.thirdItem.data)));
            } else if (this.algorithmOid.equals(PkcsOids.DH)) {
                HandshakeState state = new HandshakeState();
                IoUtil.fillHandshake(state, 3, plain);
                return IoUtil.parseKeyBag(state, this.providerName).key;
            } else if (!this.algorithmOid.equals(PkcsOids.EC) && !this.algorithmOid.equals(PkcsOids.EC_ALT)) {
                return null;
            } else {
                HandshakeState state = new HandshakeState();
                IoUtil.fillHandshake(state, 4, plain);
                return IoUtil.parseKeyBag(state, this.providerName).key;
            }
        } catch (Exception error) {
            throw new ProtocolException(289, StringTable.lookup(688, 27, 118));
        }
    }

    @Override
    public void exportEntries(ClientSession context) {
        for (int x = 0; x < this.entries.size(); x++) {
            CertificateEntry entry = (CertificateEntry) this.entries.get(x);
            byte[] derBytes = getDerBytes(entry.holder);
            context.appendHeader(CodecUtil.wrapWithMarkers(derBytes, StringTable.lookup(715, 11, 78)), IoUtil.encodePublicKey(entry.holder.record.header.publicKey), getIssuerName(entry.holder), getThumbprint(entry.holder), hasPrivateKey(entry.alias));
        }
    }
}
