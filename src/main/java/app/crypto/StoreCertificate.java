/*
 * Wraps one certificate entry loaded from store bytes. initialize picks a KeyStoreEngine from the
 * type code and strict mode, loads the bytes into it and looks up the entry for subjectName; for
 * most types it also keeps a PkcsParser on the same bytes. Accessors then read from three places:
 * entry for names, dates, certificate data and the attribute vector; engine for keys and chains;
 * and fresh parsers over seed for subject and issuer names. Attribute edits go through
 * getAttributes, which shares the entry's embeddedCerts vector, and are allowed only on instances
 * built by the no-argument constructor.
 */
package app.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/** A certificate read from a store (PKCS#12, PKCS#7, PEM/DER or the platform store), with its key when there is one. */
public class StoreCertificate extends BaseValue {
   /**
    * Holds the key bytes passed in, or a copy of seed for some store types. getPublicKeyBytes
    * fills it lazily when empty, and getPublicKey and getPublicKeyText hand it to the engine.
    */
   public byte[] secret = ClientContext.EMPTY_BYTES;
   public byte[] seed = "".getBytes();
   public String alias = "";
   public String storeName = "";
   public String subjectName = "";
   /**
    * -1 means getKeyType has not yet computed the type.
    */
   public int cachedType = -1;
   public int type = 0;
   public ResultData entry = null;
   public Vector attributes = null;
   public KeyStoreEngine engine = null;
   public PkcsParser parser = null;
   public boolean created = false;
   public int variant = 0;
   /**
    * Starts true when ClientContext.allowed is false. initialize uses the platform store for
    * general types only when this is false and allowed is true.
    */
   public boolean strict = !ClientContext.allowed;
   public boolean verifyChain = false;
   public String providerName = "";
   public boolean enableParsing = true;

   static {
      CurveNameLookup.get(0, 18, 117);
      CurveNameLookup.get(18, 18, 79);
      CurveNameLookup.get(36, 14, 59);
      CurveNameLookup.get(50, 15, 32);
      CurveNameLookup.get(65, 13, 76);
      CurveNameLookup.get(78, 19, 29);
      CurveNameLookup.get(97, 11, 103);
      CurveNameLookup.get(108, 15, 29);
   }

   public static final String KEY_TYPE_ONE = CurveNameLookup.get(123, 3, 49);
   public static final String KEY_TYPE_TWO = CurveNameLookup.get(126, 3, 60);
   public static final String KEY_TYPE_THREE = CurveNameLookup.get(129, 3, 105);
   public static final String KEY_TYPE_FOUR = CurveNameLookup.get(132, 5, 78);

   /**
    * Only this constructor leaves created true, which setAttribute and setKeyUsage require; the
    * other constructors call it and then clear the flag.
    */
   public StoreCertificate() {
      this.created = true;
      this.entry = new ResultData();
   }

   /**
    * Converts the text with CodecUtil.toBytesLatin and passes no key bytes.
    */
   public StoreCertificate(int type, String data, String storeName, String subjectName) {
      this(type, CodecUtil.toBytesLatin(data), storeName, subjectName, ClientContext.EMPTY_BYTES);
   }

   public StoreCertificate(int type, byte[] data, String storeName, String subjectName, byte[] keyData) {
      this();
      this.created = false;
      // Type 99 means the type is taken from the data: a probe parse supplies it, and a private or
      // protected key forces strict so that the platform store is skipped. If probing throws, type
      // stays 99 and strict is unchanged.
      if (type == 99) {
         try {
            PkcsParser probe = new PkcsParser();
            probe.load(data, storeName);
            type = probe.type;
            if (probe.hasKey() && (probe.getKeyHeader().isPrivate() || probe.getKeyHeader().isProtected())) {
               this.strict = true;
            }
         } catch (Exception e) {
         }
      }

      String settings = "";
      if (!CodecUtil.isNullOrEmpty(settings)) {
         String[] lines = CodecUtil.splitWithFlags(settings, "\n", true, false);

         for(int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            ConfigEntry option = new ConfigEntry(line);
            if (option.matchesName(CurveNameLookup.get(137, 13, 91))) {
               option.getBoolValue();
            } else if (option.matchesName(CurveNameLookup.get(150, 22, 118))) {
               this.strict = option.getBoolValue();
            } else if (option.matchesName(CurveNameLookup.get(172, 8, 101))) {
               this.variant = option.getIntValue();
            } else if (option.matchesName(CurveNameLookup.get(180, 15, 109))) {
               this.enableParsing = option.getBoolValue();
            } else if (option.matchesName(CurveNameLookup.get(195, 10, 103))) {
               this.providerName = option.value;
            } else {
               if (!option.matchesName(CurveNameLookup.get(205, 13, 121))) {
                  throw new ProtocolException(202, app.text.TextBuilder.concat(new StringBuilder().append(CurveNameLookup.get(218, 30, 63)), option.name, "\"."));
               }

               this.verifyChain = option.getBoolValue();
            }
         }
      }

      this.initialize(type, data, storeName, subjectName, keyData);
   }

   /**
    * Uses type 9, an empty storeName, subjectName "*" and no key bytes.
    */
   public StoreCertificate(byte[] data) {
      this(9, data, "", "*", ClientContext.EMPTY_BYTES);
   }

   public PublicKey getPublicKey() {
      return this.engine == null ? null : this.engine.getPublicKey(this.subjectName, this.secret);
   }

   public String getPublicKeyText() {
      return this.engine == null ? "" : this.engine.getPublicKeyText(this.subjectName, this.secret);
   }

   /**
    * Fills secret on the first call and returns the cached value afterwards. Types 13 and 10 take
    * the certificate bytes as they are, other types wrap them with markers, and empty certificate
    * bytes leave secret empty.
    */
   public byte[] getPublicKeyBytes() {
      if (this.secret == null || this.secret.length == 0) {
         var certBytes = this.getCertBytes();
         if (this.type != 13 && this.type != 10) {
            if (certBytes.length > 0) {
               this.secret = CodecUtil.wrapWithMarkers(certBytes, CurveNameLookup.get(817, 11, 20));
            }
         } else {
            this.secret = certBytes;
         }
      }

      return this.secret;
   }

   public boolean hasPrivateKey() {
      return this.engine == null ? false : this.engine.hasPrivateKey(this.entry.alias);
   }

   /**
    * A one-byte value throws. A longer value is decoded as an AddressRecord and its content
    * returned, while a null or empty value is returned unchanged.
    */
   public byte[] getKeyUsage() {
      byte[] raw = this.getAttributeBytes(PkcsOids.KEY_IDENTIFIER);
      if (raw != null && raw.length > 0) {
         if (raw.length <= 1) {
            throw new ProtocolException(CurveNameLookup.get(884, 35, 49));
         } else {
            var record = new AddressRecord();
            record.decode(raw);
            return record.content;
         }
      } else {
         return raw;
      }
   }

   public String getIssuer() {
      // variant 1 selects issuerName instead of issuer. With no entry, the subjectName given at
      // load is returned.
      return this.entry == null ? this.subjectName : (this.variant == 1 ? this.entry.issuerName : this.entry.issuer);
   }

   public String getSubjectKeyIdBytes() {
      byte[] raw = this.getAttributeBytes(PkcsOids.SUBJECT_KEY_ID);
      return raw != null && raw.length > 0 ? IoUtil.toText(raw) : "";
   }

   public int getKeyUsageBits() {
      var raw = this.getAttributeBytes(PkcsOids.KEY_USAGE);
      if (raw != null && raw.length != 0) {
         var record = new RawRecord();
         record.decode(raw);
         raw = record.content;
         // Only the low 8 bits of the number read from the content survive; a read value of 0x05A0
         // yields 0xA0 = 160.
         int bits = CodecUtil.readUnsignedBE(raw, 0, raw.length);
         return bits & 255;
      } else {
         return 0;
      }
   }

   public byte[] getCertBytes() {
      return this.entry == null ? ClientContext.EMPTY_BYTES : this.entry.data;
   }

   public int getKeyType() {
      if (this.engine == null) {
         return 0;
      } else {
         // The assignment inside the condition stores the engine's answer. Only when the engine
         // also returns -1 is the type derived from the algorithm name: the four KEY_TYPE
         // constants map to 1 to 4, any other name to 255 and an empty name to 0. The result is
         // cached, so later calls skip both steps.
         if (this.cachedType == -1 && (this.cachedType = this.engine.getKeyType()) == -1) {
            String algorithm = this.getAlgorithm();
            if (algorithm != null && algorithm.length() != 0) {
               this.cachedType = algorithm.equals(KEY_TYPE_ONE) ? 1 : (algorithm.equals(KEY_TYPE_TWO) ? 2 : (algorithm.equals(KEY_TYPE_THREE) ? 3 : (algorithm.equals(KEY_TYPE_FOUR) ? 4 : 255)));
            } else {
               this.cachedType = 0;
            }
         }

         return this.cachedType;
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   public String getSubject() {
      // variant 1 selects aliasName instead of entryAlias; with no entry the result is empty.
      return this.entry == null ? "" : (this.variant == 1 ? this.entry.aliasName : this.entry.entryAlias);
   }

   public StoreCertificate[] getChain() {
      if (this.engine == null) {
         return null;
      } else {
         try {
            return this.engine.getChain(this.entry.alias);
         } catch (Exception e) {
            // Engine failures are rethrown as ProtocolException 274 with the cause's description
            // appended.
            throw new ProtocolException(274, CurveNameLookup.get(779, 38, 103) + ProtocolException.describe(e));
         }
      }
   }

   public String getAlgorithm() {
      return this.entry == null ? "" : this.entry.publicKey;
   }

   public PrivateKey getPrivateKey() {
      if (this.engine == null) {
         return null;
      } else {
         // A platform store receives alias, which initialize sets to storeName, as its password
         // before the key is read.
         if (this.engine instanceof PlatformKeyStore) {
            ((PlatformKeyStore)this.engine).password = this.alias;
         }

         return this.engine.getPrivateKey(this.entry.alias);
      }
   }

   public String getSubjectName() {
      // Parses seed afresh on every call instead of using the kept parser, so enableParsing has no
      // effect here. An alias with no certificate bag gives an empty string.
      PkcsParser certParser = new PkcsParser();
      certParser.load(this.seed, this.storeName);
      certParser.selectAlias(this.subjectName);
      return certParser.getCertBag() != null ? IoUtil.toNameString(certParser.getCertBag().certificate.node.record.header.aliasBox.aliasName) : "";
   }

   public void setSubjectKeyId(String text) {
      // Stores the encoding of the node through setAttribute, so the created rule applies.
      Node node = IoUtil.toNode(text);
      this.setAttribute(PkcsOids.SUBJECT_KEY_ID, node.encode());
   }

   public void setKeyUsage(int bits) {
      if (!this.created) {
         throw new ProtocolException(202, CurveNameLookup.get(1167, 58, 45));
      } else {
         // Values above zero are stored as two bytes under KEY_USAGE. Zero or a negative value
         // removes the first KEY_USAGE attribute instead. Either way, only instances with created
         // set may change it.
         if (bits > 0) {
            RawRecord record = new RawRecord();
            record.data = CodecUtil.intToBytes(bits, 2);
            this.setAttribute(PkcsOids.KEY_USAGE, record.encode());
         } else {
            if (this.attributes == null) {
               this.getAttributes();
            }

            if (this.attributes != null) {
               for(int i = 0; i < this.attributes.size(); ++i) {
                  CertAttribute attribute = (CertAttribute)this.attributes.elementAt(i);
                  if (PkcsOids.KEY_USAGE.equals(attribute.oid)) {
                     this.attributes.removeElementAt(i);
                     break;
                  }
               }
            }
         }

      }
   }

   /**
    * The order matters: the engine must exist and be loaded before the lookup, and entry is
    * replaced by the lookup result, discarding the one made by the no-argument constructor.
    */
   public final void initialize(int type, byte[] data, String storeName, String subjectName, byte[] keyData) {
      this.type = type;
      this.seed = CodecUtil.copyBytes(data);
      this.storeName = storeName;
      this.subjectName = subjectName;
      this.secret = CodecUtil.copyBytes(keyData);
      this.alias = storeName;
      // Engine choice works as follows. Types 11 and 12 use Pkcs7Store. Otherwise, types 4 and 5,
      // or any type when strict is false and ClientContext.allowed is true, use PlatformKeyStore.
      // Of the remaining types, 6 and above use KeyBundleStore, 2 and 3 use Pkcs12KeyStore, and
      // anything else throws 271. For example, type 3 with strict true gets Pkcs12KeyStore.
      if (this.type != 11 && this.type != 12) {
         if ((this.strict || !ClientContext.allowed) && this.type != 5 && this.type != 4) {
            if (this.type >= 6) {
               this.engine = new KeyBundleStore();
               // For these types a non-empty seed replaces the key bytes passed in. Types 6, 8,
               // 13, 14, 16, 18 and 20 keep keyData.
               if (this.seed.length > 0 && this.type != 6 && this.type != 8 && this.type != 13 && this.type != 14 && this.type != 16 && this.type != 18 && this.type != 20) {
                  this.secret = CodecUtil.copyBytes(this.seed);
               }
            } else {
               if (this.type != 3 && this.type != 2) {
                  throw new ProtocolException(271, CurveNameLookup.get(248, 25, 101));
               }

               this.engine = new Pkcs12KeyStore(this.verifyChain);
            }
         } else {
            this.engine = new PlatformKeyStore();
         }
      } else {
         this.engine = new Pkcs7Store();
      }

      this.engine.load(this.type, this.seed, this.storeName);
      ResultData found;
      // A provider name is resolved through KeyBundleStore.resolveEntry, which requires the engine
      // chosen above to be a KeyBundleStore. Otherwise the entry is looked up by subjectName and
      // keyData.
      if (this.providerName != null && this.providerName.length() > 0) {
         found = ((KeyBundleStore)this.engine).resolveEntry("", "", "", null, this.providerName);
      } else {
         found = this.engine.findEntry(subjectName, keyData);
      }

      this.entry = found;
      // Types 0, 1, 4 and 5, or enableParsing false, leave parser null, and buildChain then falls
      // back to the engine's chain.
      if (this.enableParsing && type != 0 && type != 1 && type != 4 && type != 5) {
         this.parser = new PkcsParser();
         this.parser.load(data, storeName);
         this.parser.selectAlias(subjectName);
         if (this.verifyChain && this.parser.hasKey()) {
            ChainInfo info = this.parser.getEntryInfo().chainInfo;
            // The first listed source is fetched only when no handshake is attached yet. The new
            // HandshakeState is stored on the chain info, so it marks the fetch as done.
            if (info.handshake == null && info.sources.size() > 0) {
               HandshakeState handshake = new HandshakeState();
               info.handshake = handshake;
               IoUtil.readHttpResponse(handshake, (String)info.sources.get(0));
            }
         }
      }

   }

   /**
    * Replaces the value of the first attribute with this oid, or appends a new attribute; values
    * are stored as copies. After getAttributes, attributes is the same vector as
    * entry.embeddedCerts, so changes show through entry; when that vector is null, nothing is
    * stored.
    */
   public void setAttribute(String oid, byte[] value) {
      if (!this.created) {
         throw new ProtocolException(202, CurveNameLookup.get(919, 58, 95));
      } else {
         if (this.attributes == null) {
            this.getAttributes();
         }

         if (this.attributes != null) {
            for(int i = 0; i < this.attributes.size(); ++i) {
               CertAttribute attribute = (CertAttribute)this.attributes.elementAt(i);
               if (oid.equals(attribute.oid)) {
                  attribute.value = CodecUtil.copyBytes(value);
                  return;
               }
            }

            this.attributes.add(new CertAttribute(oid, CodecUtil.copyBytes(value), false));
         }

      }
   }

   /**
    * Without an engine a PlatformKeyStore is created. The entry is then looked up by the
    * certificate's subject DN name with no key bytes.
    */
   public void setCertificate(X509Certificate certificate) {
      if (this.engine == null) {
         this.engine = new PlatformKeyStore();
      }

      this.engine.addCertificate(certificate);
      this.entry = this.engine.findEntry(certificate.getSubjectDN().getName(), ClientContext.EMPTY_BYTES);
   }

   /**
    * Each certificate bag of the kept parser, then each certificate found in extraPem, is
    * re-encoded as marker-wrapped text. The texts are joined into one string that
    * IoUtil.buildChain receives together with this certificate to fill chain. Any failure becomes
    * ProtocolException 274.
    */
   public StoreCertificate[] buildChain(String extraPem) {
      if (this.parser == null) {
         return this.getChain();
      } else {
         try {
            Vector chain = new Vector();
            Vector bags = this.parser.getCertBags();
            String pem = "";

            for (int i = 0; i < bags.size(); ++i) {
               pem = pem + CodecUtil.decodeUtf8(CodecUtil.wrapWithMarkers(((CertBag)bags.get(i)).certificate.node.encode(), CurveNameLookup.get(719, 11, 61)));
            }

            if (!CodecUtil.isNullOrEmpty(extraPem)) {
               PkcsParser extraParser = new PkcsParser();
               extraParser.load(CodecUtil.toBytesLatin(extraPem), "");
               Vector extraBags = extraParser.getCertBags();

               for(int i = 0; i < extraBags.size(); ++i) {
                  pem = pem + CodecUtil.decodeUtf8(CodecUtil.wrapWithMarkers(((CertBag)extraBags.get(i)).certificate.node.encode(), CurveNameLookup.get(730, 11, 34)));
               }
            }

            IoUtil.buildChain(this, pem, chain);
            return (StoreCertificate[])chain.toArray(new StoreCertificate[0]);
         } catch (Exception e) {
            throw new ProtocolException(274, CurveNameLookup.get(741, 38, 49) + ProtocolException.describe(e));
         }
      }
   }

   public Vector getAttributes() {
      // Caches entry's embeddedCerts by reference on first use; it stays null while there is no
      // entry.
      if (this.attributes == null && this.entry != null) {
         this.attributes = this.entry.embeddedCerts;
      }

      return this.attributes;
   }

   public String getAlias() {
      return this.entry == null ? "" : this.entry.alias;
   }

   /**
    * Walks the distribution-point DER. Each root child is a point; a field tagged 160 (0xA0,
    * context tag [0]) holds a name choice whose first child, tagged 160 again, lists names. Each
    * name's content becomes one string, and an absent attribute gives an empty vector.
    */
   public Vector getCrlUrls() {
      Vector urls = new Vector();
      byte[] raw = this.getAttributeBytes(PkcsOids.CRL_DISTRIBUTION_POINTS);
      if (raw.length == 0) {
         return urls;
      } else {
         DerNode root = new DerNode(raw);
         root.parseTree();

         for(int i = 0; i < root.childCount(); ++i) {
            DerNode point = root.getChild(i);

            for(int j = 0; j < point.childCount(); ++j) {
               DerNode field = point.getChild(j);
               if (field.tag == 160) {
                  DerNode names = field.getChild(0);
                  if (names.tag == 160) {
                     for(int k = 0; k < names.childCount(); ++k) {
                        urls.add(CodecUtil.newStringFromBytes(names.getChild(k).readContentAt(0)));
                     }
                  }
               }
            }
         }

         return urls;
      }
   }

   public Certificate[] getCertChain() {
      return this.engine == null ? null : this.engine.getCertificateChain(this.entry.alias);
   }

   public String getIssuerName() {
      PkcsParser certParser = new PkcsParser();
      certParser.load(this.seed, this.storeName);
      certParser.selectAlias(this.subjectName);
      return certParser.getCertBag() != null ? IoUtil.toNameString(certParser.getCertBag().certificate.node.record.header.issuer.name) : "";
   }

   public String getPrivateKeyAlias() {
      return this.engine == null ? "" : this.engine.getEntryText(this.entry.alias);
   }

   /**
    * Returns -1 before notBefore, 1 after notAfter and 0 inside the period, bounds included. The
    * current time is formatted with DateUtil.FORMAT and parsed back, so it is compared at that
    * format's precision.
    */
   public int compareValidity() {
      String format = DateUtil.FORMAT;
      Date now = DateUtil.parse(new DateUtil().format(format));
      Date notBefore = DateUtil.parse(this.entry == null ? "" : this.entry.notBefore);
      Date notAfter = DateUtil.parse(this.entry != null ? this.entry.notAfter : "");
      return now.compareTo(notBefore) < 0 ? -1 : (now.compareTo(notAfter) > 0 ? 1 : 0);
   }

   /**
    * Returns the first matching attribute's value array itself, not a copy. A missing oid or a
    * null attribute list gives ClientContext.EMPTY_BYTES.
    */
   public byte[] getAttributeBytes(String oid) {
      byte[] empty = ClientContext.EMPTY_BYTES;
      if (this.attributes == null) {
         this.getAttributes();
      }

      if (this.attributes != null) {
         for(int i = 0; i < this.attributes.size(); ++i) {
            CertAttribute attribute = (CertAttribute)this.attributes.elementAt(i);
            if (oid.equals(attribute.oid)) {
               return attribute.value;
            }
         }

         return empty;
      } else {
         return empty;
      }
   }

   public Hashtable getAttributeTable() {
      // Only a KeyBundleStore engine supplies its table; any other engine, or none, gets a new
      // empty Hashtable on each call.
      return !(this.engine instanceof KeyBundleStore) ? new Hashtable() : ((KeyBundleStore)this.engine).attributes;
   }
}
