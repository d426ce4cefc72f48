/*
 * Loads keys and certificates from one of several encodings into memory and answers lookups over
 * them. load chooses a parsing path by its integer format code: text blocks matched by pemPattern,
 * markup trees walked by collectEntries, or binary bundles read by PkcsParser. These paths fill
 * the entries vector with CertificateEntry objects, set the single KeyEntry in entry, or do both.
 * resolveEntry then picks one certificate, or the stored key bytes, and fills a ResultData; it
 * also records certificateBytes, which getCertificate reads later. getChain and addChain build
 * issuer chains by following issuer names through entries and checking signatures, and all of
 * these methods share the public fields, so load must run before any lookup finds anything.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;
import app.text.TextBuilder;

public class KeyBundleStore extends ClientContext implements KeyStoreEngine
{
   public static final String label = StringTable.text(0, 14, 21);

   /**
    * The one key entry held by the store; while it is set, getPublicKey, getPrivateKey,
    * hasPrivateKey and getKeyType answer from it alone.
    */
   public KeyEntry entry;
   public String providerName;
   public String password;
   public Hashtable attributes;
   /**
    * Holds CertificateEntry objects only; every reader casts its elements to that type.
    */
   public Vector entries;
   /**
    * Set by resolveEntry to the alias of the certificate it picks, and passed to parser so the
    * bundle's key follows that certificate.
    */
   public String currentAlias;
   public int loadType;
   /**
    * When non-empty, resolveEntry returns these bytes instead of a certificate's data; load sets
    * them for certain key blocks and formats.
    */
   public byte[] keyBytes;
   /**
    * Written at the end of every successful resolveEntry and read by getCertificate.
    */
   public byte[] certificateBytes;
   /**
    * Non-null only after a format 20 or 21 load succeeds.
    */
   public PkcsParser parser;

   /**
    * All fields except entry and parser start non-null, so a store that has not been loaded acts
    * as an empty store (getKeyType returns 0) rather than failing on null.
    */
   public KeyBundleStore()
   {
      super(new Object());
      this.entry = null;
      this.providerName = "";
      this.entries = new Vector();
      this.currentAlias = "";
      this.loadType = 0;
      this.password = "";
      this.keyBytes = ClientContext.EMPTY_BYTES;
      this.certificateBytes = ClientContext.EMPTY_BYTES;
      this.attributes = new Hashtable();
      this.parser = null;
   }

   /**
    * Whatever CertificateHolder.parse throws propagates; load's catch blocks turn a
    * ProtocolException from here into error code 271.
    */
   public static CertificateHolder parseCertificate(byte[] value)
   {
      CertificateHolder holder = new CertificateHolder();
      holder.parse(value);
      return holder;
   }

   /**
    * Turns one key block into a KeyEntry. The parameter named label shadows the class constant of
    * the same name, so every label comparison below reads the argument. Header lines may supply a
    * key name and IV, and label, checked before the pkcs12 flag, selects which IoUtil reader fills
    * the shared HandshakeState.
    */
   public static KeyEntry buildKeyEntry(byte[] keyBytes, String password, String headers, String keyType, String label, String providerName)
   {
      boolean pkcs12 = (keyType != null && keyType.equalsIgnoreCase(StringTable.text(651, 7, 41)));
      KeyEntry entry = null;
      // Every branch below fills this one accumulator and then converts it with IoUtil.toKeyEntry.
      HandshakeState state = new HandshakeState();
      String keyName = null;
      byte[] iv = null;

      if (headers != null && headers.length() > 0)
      {
         // pos walks the header text; each pass of the outer loop consumes one header line,
         // including its line break.
         int pos = 0;

         // "Name: value" header lines; a backslash before a line break continues the value
         while (headers.indexOf(':', pos) > 0)
         {
            String key = "";
            String value = "";

            // The outer test guarantees a colon at or after pos, so this scan stops before the end
            // of the string.
            while (headers.charAt(pos) != ':')
            {
               key = TextBuilder.open(key).append(headers.charAt(pos)).toString();
               pos++;
            }

            // Skips the colon and any spaces after it, so the value starts at its first non-space
            // character.
            while (headers.charAt(pos) == ':' || headers.charAt(pos) == ' ')
            {
               pos++;
            }

            while (headers.charAt(pos) != '\r' && headers.charAt(pos) != '\n')
            {
               // A backslash directly before CR or LF is dropped and the scan resumes on the next
               // line. Example: for "a\\\r\nb" the backslash is at 1, pos moves to 2, then to 3
               // and 4 until the character before pos is LF, so 'b' at 4 is appended and the
               // backslash is never added to the value.
               if (headers.charAt(pos) == '\\' && headers.length() > pos + 1 && (headers.charAt(pos + 1) == '\n' || headers.charAt(pos + 1) == '\r'))
               {
                  pos++;

                  while ((headers.charAt(pos - 1)) != '\n')
                  {
                     pos++;
                  }
               }

               value = TextBuilder.open(value).append(headers.charAt(pos)).toString();
               pos++;
            }

            // Because ' ' and '\r' also differ from '\n', this condition advances pos up to the
            // next LF; the increment after the loop then steps past it, so every header line must
            // end with LF.
            while (headers.charAt(pos) == ' ' || headers.charAt(pos) == '\r' || headers.charAt(pos) != '\n')
            {
               pos++;
            }

            pos++;
            key = key.trim();
            value = value.trim();

            // Only this header is used: its value is split on commas, the first token becomes the
            // key name and the second is decoded with mode 8 into the IV for decryptBlock.
            if (key.equalsIgnoreCase(StringTable.text(658, 8, 91)))
            {
               String[] halfs = CodecUtil.splitTokens(value, ",", true);

               keyName = halfs[0];
               iv = CodecUtil.decodeWithMode(8, halfs[1].getBytes());
            }
         }
      }

      // Both label checks come before the pkcs12 test, so a matching label wins even when keyType
      // also sets the pkcs12 flag.
      if (label.equalsIgnoreCase(StringTable.text(666, 22, 38)))
      {
         IoUtil.readEncrypted(state, keyBytes, password);
         entry = IoUtil.toKeyEntry(state, providerName);
      }
      else if (label.equalsIgnoreCase(StringTable.text(688, 11, 96)))
      {
         IoUtil.readPlain(state, keyBytes);
         entry = IoUtil.toKeyEntry(state, providerName);
      }
      else if (pkcs12)
      {
         // The block is decoded once here and shared by all three sub-branches.
         byte[] pkcs = IoUtil.decodeBlock(keyBytes);

         // This reader runs only when no key name or IV header was seen; its fourth argument is
         // true when the label equals a third table string.
         if (keyName == null && iv == null && (label.equalsIgnoreCase(StringTable.text(699, 17, 123)) || label.equalsIgnoreCase(StringTable.text(716, 7, 122))))
         {
            IoUtil.readPrivate(state, pkcs, false, label.equalsIgnoreCase(StringTable.text(723, 17, 13)), password);
            entry = IoUtil.toKeyEntry(state, providerName);
         }
         else if (label.equalsIgnoreCase(StringTable.text(740, 15, 65)))
         {
            state = new HandshakeState();
            IoUtil.readRaw(state, pkcs, password);
            entry = IoUtil.toKeyEntry(state, providerName);
         }
         else
         {
            // Decrypts using the key name and IV taken from the headers, then readAsn1 gets type
            // 1, 2 or 3 chosen by label, or 0 when no label matches.
            pkcs = IoUtil.decryptBlock(pkcs, password, keyName, iv, false);
            int type = 0;

            if (label.equalsIgnoreCase(StringTable.text(755, 11, 91)))
            {
               type = 1;
            }
            else if (label.equalsIgnoreCase(StringTable.text(766, 11, 14)))
            {
               type = 2;
            }
            else if (label.equalsIgnoreCase(StringTable.text(777, 10, 62)))
            {
               type = 3;
            }

            try
            {
               // A ProtocolException from readAsn1 is replaced with code 280 and a fixed message;
               // the original exception is not attached.
               IoUtil.readAsn1(state, type, pkcs);
            }
            catch (ProtocolException notInvalid)
            {
               throw new ProtocolException(280, StringTable.text(787, 43, 34));
            }

            entry = IoUtil.toKeyEntry(state, providerName);
         }
      }
      else
      {
         // Outside the pkcs12 path the raw bytes are wrapped in marker text chosen by label; if no
         // label matches, an empty string is handed to setRawText.
         String wrappedText = "";

         if (label.equalsIgnoreCase(StringTable.text(830, 10, 23)))
         {
            wrappedText = CodecUtil.newStringFromBytes(CodecUtil.wrapWithMarkers(keyBytes, StringTable.text(840, 14, 98)));
         }
         else if (label.equalsIgnoreCase(StringTable.text(854, 10, 89)))
         {
            wrappedText = CodecUtil.newStringFromBytes(CodecUtil.wrapWithMarkers(keyBytes, StringTable.text(864, 14, 8)));
         }
         else if (label.equalsIgnoreCase(StringTable.text(878, 9, 24)))
         {
            wrappedText = CodecUtil.newStringFromBytes(CodecUtil.wrapWithMarkers(keyBytes, StringTable.text(887, 13, 61)));
         }
         else if (label.equalsIgnoreCase(StringTable.text(900, 6, 126)))
         {
            wrappedText = CodecUtil.newStringFromBytes(CodecUtil.wrapWithMarkers(keyBytes, StringTable.text(906, 10, 117)));
         }

         IoUtil.setRawText(state, wrappedText);
         entry = IoUtil.toKeyEntry(state, providerName);
      }

      // Every branch ends in toKeyEntry, so a null from it in any branch becomes error 271 here.
      if (entry == null)
      {
         String text = StringTable.text(916, 65, 30);

         throw new ProtocolException(271, text);
      }

      return entry;
   }

   /**
    * Fills key and iv from a password and salt, but only for one digest name; any other name
    * returns without touching either array. strictMode makes it throw before anything else is
    * done.
    */
   public static void deriveKeyBytes(String password, String digest, byte[] salt, int rounds, byte[] key, byte[] iv) throws CryptoException
   {
      if (ClientContext.strictMode)
      {
         throw new CryptoException(StringTable.text(981, 65, 16));
      }

      if (digest.equalsIgnoreCase(StringTable.text(1046, 6, 19)))
      {
         // Two counter blocks of 24 bytes fill the 48-byte dk. With i=1, k runs 0..23 and writes
         // dk[0], dk[2] … dk[46]; dk_length drops to 24. With i=2 it writes dk[1] … dk[47] and
         // dk_length reaches 0, so the loop ends.
         int blockLength = 24;
         int i = 1;
         int dk_length = 48;
         byte[] dk = new byte[48];
         byte[] test = new byte[32];
         byte[] output = new byte[32];
         DigestEngine cipher = CryptoFactory.create(StringTable.text(1052, 6, 117));
         cipher.reset();
         byte[] b1 = password.getBytes();
         cipher.update(b1, 0, b1.length);
         // The digest of the password is the first argument to every HmacUtil.compute call below.
         byte[] password_bytes = cipher.output;
         byte[] salt_array = new byte[salt.length + 4];
         System.arraycopy(salt, 0, salt_array, 0, salt.length);

         // Each counter block fills every second byte of the 48-byte output
         while (dk_length > 0)
         {
            int k_len = (blockLength > dk_length ? dk_length : blockLength);

            // The counter is appended to the salt as four big-endian bytes, e.g. i=1 gives 00 00
            // 00 01.
            salt_array[salt.length + 0] = (byte)((i & 0xff000000) >> 24);
            salt_array[salt.length + 1] = (byte)((i & 0x00ff0000) >> 16);
            salt_array[salt.length + 2] = (byte)((i & 0x0000ff00) >> 8);
            salt_array[salt.length + 3] = (byte)(i & 0x000000ff);
            cipher.reset();
            cipher.update(salt_array, 0, salt_array.length);
            HmacUtil.compute(password_bytes, cipher.output, test);
            System.arraycopy(test, 0, output, 0, 32);

            // Each round digests the previous output, runs HmacUtil.compute on it again and XORs
            // the result into test; with rounds of 1 or less, test keeps only the first
            // computation.
            for (int j = 1; j < rounds; j++)
            {
               cipher.reset();
               cipher.update(output, 0, 32);
               HmacUtil.compute(password_bytes, cipher.output, output);

               for (int k = 0; k < 32; k++)
               {
                  test[k] ^= output[k];
               }
            }

            int k;

            for (k = 0; k < k_len; k++)
            {
               // This guard keeps the index inside dk; with 24-byte blocks and two counters it
               // never fires.
               if ((i - 1) + (k * 2) >= 48)
               {
                  break;
               }

               dk[(i - 1) + (2 * k)] = test[k];
            }

            dk_length -= k;
            i++;
         }

         // key is copied from the start of dk and iv from offset 32, so key may hold at most 48
         // bytes and iv at most 16.
         System.arraycopy(dk, 0, key, 0, key.length);
         System.arraycopy(dk, 32, iv, 0, iv.length);
      }
   }

   /**
    * Walks a markup tree depth-first. Certificates go into output and key entries into entries;
    * load passes its entries field as output and a local vector as entries. Nodes whose names
    * match one of the three recognised names are not descended into, and child values are decoded
    * with decodeUtf8Bytes before being stored.
    */
   public static void collectEntries(TreeNode root, String providerName, Vector output, Vector entries)
   {
      if (root == null)
      {
         return;
      }

      if (root.isNamed(StringTable.text(583, 8, 13)))
      {
         TreeNode certificateNode = root.childNamed(StringTable.text(591, 15, 88));

         // A certificate node without the expected child adds nothing.
         if (certificateNode != null)
         {
            CertificateEntry entry = new CertificateEntry();
            entry.holder = parseCertificate(CodecUtil.decodeUtf8Bytes(certificateNode.getValue()));
            entry.alias = readAlias(entry.holder);
            output.add(entry);
         }
      }
      else if (root.isNamed(StringTable.text(606, 11, 33)))
      {
         HandshakeState state = new HandshakeState();
         state.phase = 1;

         // Children with unrecognised names are skipped; a parameter that is missing keeps
         // whatever value a new HandshakeState holds.
         for (int index = 0; index < root.childCount; index++)
         {
            TreeNode child = root.childAt(index);

            if (child.isNamed(StringTable.text(617, 7, 104)))
            {
               state.rsaParams.modulus = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed(StringTable.text(624, 8, 98)))
            {
               state.rsaParams.publicExponent = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("D"))
            {
               state.rsaParams.privateExponent = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("P"))
            {
               state.rsaParams.primeP = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("Q"))
            {
               state.rsaParams.primeQ = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed(StringTable.text(632, 8, 60)))
            {
               state.rsaParams.crtCoefficient = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
         }

         entries.add(IoUtil.toKeyEntry(state, providerName));
      }
      else if (root.isNamed(StringTable.text(640, 11, 56)))
      {
         HandshakeState state = new HandshakeState();
         state.phase = 2;

         for (int index = 0; index < root.childCount; index++)
         {
            TreeNode child = root.childAt(index);

            if (child.isNamed("P"))
            {
               state.dhParams.prime = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("Q"))
            {
               state.dhParams.subprime = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("G"))
            {
               state.dhParams.generator = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("Y"))
            {
               state.dhParams.publicValue = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
            else if (child.isNamed("X"))
            {
               state.dhParams.privateValue = CodecUtil.decodeUtf8Bytes(child.getValue());
            }
         }

         entries.add(IoUtil.toKeyEntry(state, providerName));
      }
      else
      {
         // Any other node is only a container, so the search continues through its children.
         for (int index = 0; index < root.childCount; index++)
         {
            TreeNode child = root.childAt(index);

            collectEntries(child, providerName, output, entries);
         }
      }
   }

   /**
    * The alias is the string form of the aliasBox name; every alias comparison in this class goes
    * through it.
    */
   public static String readAlias(CertificateHolder value)
   {
      return IoUtil.toNameString(value.record.header.aliasBox.aliasName);
   }

   /**
    * Returns null for a null holder, which lets getPublicKey pass a missing match straight
    * through.
    */
   public PublicKey publicKeyOf(CertificateHolder value)
   {
      if (value == null)
      {
         return null;
      }

      return IoUtil.toPublicKey(value.record.header.publicKey);
   }

   public String publicKeyString(CertificateHolder out)
   {
      return IoUtil.toPublicKeyText(out.record.header.publicKey);
   }

   public String notAfterOf(CertificateHolder out)
   {
      TimeValue item = out.record.header.validity.notAfter;
      return TextCodec.decode(IoUtil.decodeTime(item.content, item.timeText), TextCodec.DEFAULT_CHARSET);
   }

   /**
    * Picks one certificate from entries and describes it in a ResultData. With no hash, matching
    * uses issuer plus serial when ipName and alt are both non-empty, and name, alias or DER bytes
    * otherwise. A 32-, 40- or 64-character hash is compared against digests cached on each
    * candidate. Stored keyBytes take priority over any match when the result is built.
    */
   public ResultData resolveEntry(String ipName, String alt, String name, byte[] thumbprint, String hash)
   {
      // Lowercased so it can be compared with the cached digest strings.
      String lowerCaseHash = (hash != null ? hash.toLowerCase() : hash);
      CertificateEntry entry = null;

      for (int index = 0; index < entries.size(); index++)
      {
         CertificateEntry candidate = (CertificateEntry)entries.get(index);

         if (lowerCaseHash == null || lowerCaseHash.length() <= 0)
         {
            // The issuer name must match exactly and the serial hex is compared ignoring case;
            // there is no break, so the last matching candidate wins.
            if (ipName.length() > 0 && alt.length() > 0)
            {
               String entryName = getIssuerName(candidate.holder);
               String entryThumbprint = getThumbprint(candidate.holder);

               if (entryName.equals(ipName) && entryThumbprint.toUpperCase().equals(alt.toUpperCase()))
               {
                  entry = candidate;
               }
            }
            else
            {
               String entryAlias = readAlias(candidate.holder);

               // An exact or "*" match ends the search at once; "*" therefore selects the first
               // entry.
               if (name.equals("*") || CodecUtil.nameMatches(entryAlias, name) || IoUtil.normalizeName(entryAlias).equalsIgnoreCase(IoUtil.normalizeName(name)))
               {
                  entry = candidate;
                  break;
               }

               // A substring match is taken only while nothing has been chosen yet, so the first
               // substring hit stays unless an exact or DER match comes later.
               if (entry == null && (entryAlias.toLowerCase().indexOf(name.toLowerCase()) > -1 || IoUtil.normalizeName(entryAlias).toLowerCase().indexOf(IoUtil.normalizeName(name.toLowerCase())) > -1))
               {
                  entry = candidate;
               }

               // Equal DER bytes replace any earlier choice, but the loop goes on and a later
               // exact match can still replace it.
               if (CodecUtil.bytesEqual(thumbprint, getDerBytes(candidate.holder)))
               {
                  entry = candidate;
               }
            }
         }
         else if (lowerCaseHash.length() == 32)
         {
            // Each digest is computed at most once per candidate and cached on it, which relies on
            // the md5, sha1 and sha256 fields starting as empty strings rather than null.
            if (candidate.md5.length() == 0 && candidate.holder != null)
            {
               candidate.md5 = IoUtil.digest(StringTable.text(1679, 3, 78), candidate.holder.getDer());
            }

            if (candidate.md5.equals(lowerCaseHash))
            {
               entry = candidate;
               break;
            }
         }
         else if (lowerCaseHash.length() == 40)
         {
            if (candidate.sha1.length() == 0 && candidate.holder != null)
            {
               candidate.sha1 = IoUtil.digest(StringTable.text(1682, 4, 50), candidate.holder.getDer());
            }

            if (candidate.sha1.equals(lowerCaseHash))
            {
               entry = candidate;
               break;
            }
         }
         else if (lowerCaseHash.length() == 64)
         {
            if (candidate.sha256.length() == 0 && candidate.holder != null)
            {
               candidate.sha256 = IoUtil.digest(StringTable.text(1686, 6, 103), candidate.holder.getDer());
            }

            if (candidate.sha256.equals(lowerCaseHash))
            {
               entry = candidate;
               break;
            }
         }
         else
         {
            // Any other hash length throws error 272 on the first candidate; with an empty entries
            // vector the length is never checked.
            String errorText = StringTable.text(1295, 38, 123);

            throw new ProtocolException(272, errorText);
         }
      }

      ResultData result = new ResultData();

      // This branch reads this.entry.keyType, so a store with keyBytes set must also hold a key
      // entry.
      if (keyBytes != null && keyBytes.length > 0)
      {
         result.setData(keyBytes);
         int keyType = this.entry.keyType;

         if (keyType == 1)
         {
            result.publicKey = StoreCertificate.KEY_TYPE_ONE;
         }
         else if (keyType == 2)
         {
            result.publicKey = StoreCertificate.KEY_TYPE_TWO;
         }
         else if (keyType == 3)
         {
            result.publicKey = StoreCertificate.KEY_TYPE_THREE;
         }
         else if (keyType == 4)
         {
            result.publicKey = StoreCertificate.KEY_TYPE_FOUR;
         }

         String keyText = CodecUtil.decodeUtf8(keyBytes);
         byte[] certificateBytes;

         // Text that does not match pemPattern is decoded as a whole; text that does has its group
         // 9 body decoded, and the digests below cover those decoded bytes.
         if (!new MatcherCursor(keyText, IoUtil.pemPattern.pattern.matcher(keyText)).found)
         {
            certificateBytes = IoUtil.decodeBlock(keyBytes);
         }
         else
         {
            certificateBytes = keyBytes;
            String pemText = CodecUtil.decodeUtf8(certificateBytes);
            MatcherCursor pemMatch = new MatcherCursor(pemText, IoUtil.pemPattern.pattern.matcher(pemText));

            if (pemMatch.found)
            {
               certificateBytes = IoUtil.decodeBlock(CodecUtil.toUtf8Bytes(pemMatch.group(9)));
            }
         }

         IoUtil.digest(StringTable.text(1333, 3, 79), certificateBytes);
         result.md5 = IoUtil.digest(StringTable.text(1336, 4, 19), certificateBytes);
         result.sha1 = IoUtil.digest(StringTable.text(1340, 6, 123), certificateBytes);

         if (this.entry != null)
         {
            this.entry.clear();
         }
      }
      else if (entry != null)
      {
         // A certificate match records its alias; for a bundle loaded through PkcsParser, the
         // parser switches to that alias and entry and attributes are rebuilt from its state, so
         // the key follows the chosen certificate.
         currentAlias = readAlias(entry.holder);

         if (parser != null)
         {
            parser.setAlias(currentAlias);
            this.entry = IoUtil.toKeyEntry(parser.getState(), providerName);
            attributes = parser.getState().attributes;
         }

         byte[] certificateBytes = getDerBytes(entry.holder);
         result.setData(certificateBytes);
         result.notBefore = notBeforeOf(entry.holder);
         result.notAfter = notAfterOf(entry.holder);
         result.embeddedCerts = getEmbeddedCerts(entry.holder);
         result.issuer = getIssuerName(entry.holder);
         result.issuerName = IoUtil.formatName(entry.holder.record.header.issuer.name, true);
         result.alias = entry.alias;
         result.publicKey = publicKeyString(entry.holder);
         IoUtil.validateKey(entry.holder.record.header.publicKey);
         result.thumbprint = getThumbprint(entry.holder);
         result.serialHex = IoUtil.toHexText(entry.holder.record.body.signer.keyBlock);
         result.entryAlias = currentAlias;
         result.aliasName = IoUtil.formatName(entry.holder.record.header.aliasBox.aliasName, true);
         IoUtil.digest(StringTable.text(1346, 3, 44), certificateBytes);
         result.md5 = IoUtil.digest(StringTable.text(1349, 4, 123), certificateBytes);
         result.sha1 = IoUtil.digest(StringTable.text(1353, 6, 124), certificateBytes);
         certVersion(entry.holder);
         result.selfSigned = entry.trusted;
         result.generated = entry.generated;
      }
      else if (this.entry == null)
      {
         throw new ProtocolException(272, StringTable.text(1359, 34, 126));
      }

      // Whatever data the result carries becomes what getCertificate returns next.
      this.certificateBytes = result.data;
      return result;
   }

   /**
    * Appends issuers of out to chain, one level per recursive call. A certificate whose alias name
    * equals its issuer name ends the walk. A candidate is appended only if out's signature checks
    * against it, and a CryptoException from a candidate moves the search on to the next entry;
    * when no candidate verifies, the chain simply ends at out.
    */
   public final void addChain(CertificateHolder out, Vector chain)
   {
      String ipName = IoUtil.toNameString(out.record.header.aliasBox.aliasName);
      String alt = getIssuerName(out);

      if (ipName.equals(alt))
      {
         return;
      }

      for (int index = 0; index < entries.size(); index++)
      {
         CertificateEntry candidate = (CertificateEntry)entries.get(index);
         String entryAlias = readAlias(candidate.holder);

         if (alt.equals(entryAlias))
         {
            // The candidate's DER is wrapped in marker text so it can be loaded as a
            // StoreCertificate for verifySignature.
            StoreCertificate issuer = new StoreCertificate(CodecUtil.wrapWithMarkers(getDerBytes(candidate.holder), StringTable.text(1441, 11, 63)));

            try
            {
               if (IoUtil.verifySignature(out.record.trailer.signature, out.record.header.getEncoding(), out.record.body.signer.keyBlock, issuer))
               {
                  chain.add(issuer);
                  addChain(candidate.holder, chain);
                  return;
               }
            }
            catch (CryptoException ignore)
            {
               // Ignore certificates that cannot be validated
            }
         }
      }
   }

   public byte[] getDerBytes(CertificateHolder value)
   {
      return CodecUtil.copyBytes(value.getDer());
   }

   /**
    * The stored version is the encoded value, one less than the displayed number, so 2 maps to
    * "V3"; any value other than 0, 1 or 2 gives an empty string.
    */
   public String certVersion(CertificateHolder out)
   {
      int version = ((VersionField)out.record.header.tbs.version).value;

      switch (version)
      {
         case 0 :
            return "V1";
         case 1 :
            return "V2";
         case 2 :
            return "V3";
      }

      return "";
   }

   public String getIssuerName(CertificateHolder out)
   {
      return IoUtil.toNameString(out.record.header.issuer.name);
   }

   public String notBeforeOf(CertificateHolder out)
   {
      TimeValue item = out.record.header.validity.notBefore;
      return TextCodec.decode(IoUtil.decodeTime(item.content, item.timeText), TextCodec.DEFAULT_CHARSET);
   }

   /**
    * Returns 0 for an empty store and -1 when only certificates are loaded; otherwise it returns
    * the key entry's own type.
    */
   @Override
   public int getKeyType()
   {
      if (entry == null)
      {
         return (entries.size() > 0 ? -1 : 0);
      }

      return entry.keyType;
   }

   public Vector getEmbeddedCerts(CertificateHolder out)
   {
      // Extension data is decoded as a tagged list only when the extensions are present; otherwise
      // an empty Vector is returned.
      if (out.record.header.extensions.present)
      {
         TaggedListBlock box = new TaggedListBlock();
         box.decode(out.record.header.extensions.data);
         return IoUtil.toList(box);
      }

      return new Vector();
   }

   @Override
   public StoreCertificate[] getChain(String name)
   {
      // This local vector shadows the entries field; the field is reached through this.entries
      // below.
      Vector entries = new Vector();
      CertificateHolder out = null;

      // There is no break, so the last entry with the requested alias wins; if none matches, the
      // first entry is used, and an empty store yields an empty array.
      for (int index = 0; index < this.entries.size(); index++)
      {
         CertificateEntry candidate = (CertificateEntry)this.entries.get(index);

         if (candidate.alias.equals(name))
         {
            out = candidate.holder;
         }
      }

      if (out == null && this.entries.size() > 0)
      {
         out = ((CertificateEntry)this.entries.get(0)).holder;
      }

      if (out != null)
      {
         // The chain starts with the selected certificate itself; addChain then appends its
         // issuers in order.
         entries.add(new StoreCertificate(CodecUtil.wrapWithMarkers(getDerBytes(out), StringTable.text(1430, 11, 38))));
         addChain(out, entries);
      }

      return (StoreCertificate[])entries.toArray(new StoreCertificate[0]);
   }

   /**
    * Despite the name, the result is the serial number in uppercase hex, padded with zeros to two
    * characters per serial byte. Example: serial bytes 00 0A give BigInteger 10, "A", then three
    * pad calls make a four-character string, so leading zero bytes are kept.
    */
   public String getThumbprint(CertificateHolder out)
   {
      byte[] serialBytes = out.record.header.serial.bytes;
      String result = new BigInteger(1, serialBytes).toString(16).toUpperCase();

      for (int i = result.length(); i < serialBytes.length * 2; i++)
      {
         result = TextBuilder.pad("0", result);
      }

      return result;
   }

   @Override
   public X509Certificate getCertificate()
   {
      // These bytes exist only after a resolveEntry call, so null comes back before that.
      if (certificateBytes != null && certificateBytes.length > 0)
      {
         return IoUtil.toCertificate(certificateBytes);
      }

      return null;
   }

   @Override
   public Certificate[] getCertificateChain(String alias)
   {
      StoreCertificate[] entries = getChain(alias);
      Certificate[] result = new Certificate[entries.length];

      // Keeps getChain's order: the requested certificate first, then each verified issuer.
      for (int index = 0; index < entries.length; index++)
      {
         result[index] = IoUtil.toCertificate(entries[index].getCertBytes());
      }

      return result;
   }

   @Override
   public PrivateKey getPrivateKey(String alias)
   {
      // The alias is ignored; the store's single key entry is returned whatever alias is asked
      // for.
      if (entry != null)
      {
         return entry.privateKey;
      }

      return null;
   }

   @Override
   public String getEntryText(String alias)
   {
      return "";
   }

   @Override
   public boolean hasPrivateKey(String alias)
   {
      boolean result = false;

      try
      {
         // As with getPrivateKey, the alias plays no part in the answer.
         if (entry == null)
         {
            return false;
         }

         if (entry.privateKey != null)
         {
            result = true;
         }
      }
      catch (Exception ex)
      {
         result = false;
      }

      return result;
   }

   @Override
   public PublicKey getPublicKey(String thumbprint, byte[] certificateBytes)
   {
      // A loaded key entry takes precedence over any certificate here, unlike getPublicKeyText,
      // which looks at certificates first.
      if (entry != null)
      {
         return entry.publicKey;
      }

      CertificateEntry entry = null;

      for (int index = 0; index < entries.size(); index++)
      {
         CertificateEntry candidate = (CertificateEntry)entries.get(index);

         // Same selection as in resolveEntry, but without a break: "*" matches every candidate, so
         // the last entry wins, and a DER match overrides the name matches.
         if (thumbprint.equals("*") || readAlias(candidate.holder).equals(thumbprint) || (entry == null && readAlias(candidate.holder).indexOf(thumbprint) > -1))
         {
            entry = candidate;
         }

         if (CodecUtil.bytesEqual(certificateBytes, getDerBytes(candidate.holder)))
         {
            entry = candidate;
         }
      }

      return publicKeyOf(entry == null ? null : entry.holder);
   }

   @Override
   public void addCertificate(X509Certificate certificate)
   {
      // The store cannot be changed this way: every call throws error 702.
      throw new ProtocolException(702, StringTable.text(1652, 27, 21));
   }

   @Override
   public void exportEntries(ClientSession session) throws KeyStoreException
   {
      // Each certificate is handed to the session as marker-wrapped DER, together with its alias
      // name, issuer name and serial hex.
      for (int index = 0; index < entries.size(); index++)
      {
         CertificateEntry entry = (CertificateEntry)entries.get(index);

         session.appendHeader(CodecUtil.wrapWithMarkers(getDerBytes(entry.holder), StringTable.text(1452, 11, 59)), IoUtil.toNameString(entry.holder.record.header.aliasBox.aliasName), getIssuerName(entry.holder), getThumbprint(entry.holder), false);
      }
   }

   @Override
   public ResultData findEntry(String keyType, byte[] thumbprint)
   {
      // The keyType argument is passed as the name, with an empty issuer and serial and no hash,
      // so resolveEntry uses alias and DER matching.
      return resolveEntry("", "", keyType, thumbprint, null);
   }

   /**
    * Parses data according to format into entries and entry. Text formats first try pemPattern
    * blocks; formats 14 through 21 never do and go straight to their own readers. If the load adds
    * no certificate but produces a private key, a certificate is generated for that key at the
    * end.
    */
   @Override
   public void load(int format, byte[] data, String passphrase)
   {
      this.password = passphrase;
      loadType = format;
      CodecUtil.copyBytes(data);

      String arg = CodecUtil.decodeArmored(data);
      byte[] certificateBytes = data;

      // Of each format pair handled together below (6/7, 8/9, 10/13, 14/15, 16/17, 18/19, 20/21),
      // one member first goes through decodeArmor, and both the text and the bytes are replaced by
      // the result.
      if (format == 6 || format == 8 || format == 13 || format == 14 || format == 16 || format == 18 || format == 20)
      {
         certificateBytes = IoUtil.decodeArmor(arg);
         arg = CodecUtil.newStringFromBytes(certificateBytes);
      }

      // Empty text ends the load with nothing added, although password and loadType have already
      // been updated.
      if (CodecUtil.isNullOrEmpty(arg))
      {
         return;
      }

      // Covers exactly formats 14 to 21.
      boolean binaryFormat = (format == 18 || format == 19 || format == 16 || format == 17 || format == 14 || format == 15 || format == 20 || format == 21);

      // Single-line text is unwrapped, and the unwrapped form is used only when it is non-empty.
      if (!binaryFormat && !arg.contains("\n"))
      {
         String text = IoUtil.unwrapText(arg);

         if (text.length() > 0)
         {
            arg = text;
         }
      }

      // The count before parsing tells the final step whether this load added any certificate.
      int temp = entries.size();
      MatcherCursor result = (binaryFormat ? new MatcherCursor("", null) : IoUtil.pemPattern.match(arg));

      if (result.found)
      {
         do
         {
            // Captured groups used below: 0 is the whole block, 3 the opening label, 5 the closing
            // label, 7 the key type, 8 the header lines and 9 the body.
            String body = result.group(0);
            String header = result.group(3);
            String footer = result.group(5);
            String keyType = result.group(7);
            String headers = result.group(8);
            String keyText = result.group(9);

            // A block without an opening label is rejected for formats 6 to 9; for 10 and 13 its
            // footer is rebuilt from a prefix plus the key type. In every other case keyType is
            // then replaced according to whether a password was given.
            if (header == null || header.length() == 0)
            {
               switch (format)
               {
                  case 6 :
                  case 7 :
                  case 8 :
                  case 9 :
                  {
                     String errorText = StringTable.text(14, 69, 121);

                     throw new ProtocolException(271, errorText);
                  }
                  case 10 :
                  case 13 :
                  {
                     footer = StringTable.text(83, 5, 36) + keyType;
                     break;
                  }
               }

               if (password != null && password.length() > 0)
               {
                  keyType = StringTable.text(88, 7, 120);
               }
               else
               {
                  keyType = StringTable.text(95, 6, 91);
               }
            }

            // A block with this opening label becomes a certificate entry; every other block is
            // parsed as a key.
            if (header != null && header.equalsIgnoreCase(StringTable.text(101, 11, 58)))
            {
               CertificateEntry entry = new CertificateEntry();
               entry.holder = parseCertificate(IoUtil.decodeBlock(keyText.getBytes()));
               entry.alias = readAlias(entry.holder);
               entries.add(entry);
            }
            else
            {
               // For this key type the whole matched block is kept in keyBytes, so resolveEntry
               // will return it rather than a certificate.
               if (keyType.equalsIgnoreCase(StringTable.text(112, 6, 123)))
               {
                  keyBytes = body.getBytes();
               }

               // Each key block replaces entry, so when the text has several keys the last one is
               // kept.
               this.entry = buildKeyEntry(CodecUtil.parseBytes(keyText), password, headers, keyType, footer, providerName);
            }
         }
         while (result.find());
      }
      else
      {
         if (format == 8 || format == 9)
         {
            // A decode failure is rethrown as error 271 with the original exception attached as
            // cause.
            String errorText = StringTable.text(118, 20, 6);

            try
            {
               CertificateEntry entry = new CertificateEntry();
               entry.holder = parseCertificate(IoUtil.decodeBlock(certificateBytes));
               entry.alias = readAlias(entry.holder);
               entries.add(entry);
            }
            catch (ProtocolException decodeError)
            {
               throw new ProtocolException(decodeError, 271, errorText);
            }
         }
         else if (format == 13 || format == 10)
         {
            // When certPattern matches, its group 6 becomes keyBytes; otherwise the whole input
            // does, and resolveEntry will then return these bytes.
            MatcherCursor certificates = IoUtil.certPattern.match(arg);

            if (certificates.found)
            {
               keyBytes = CodecUtil.toBytesLatin(certificates.group(6));
            }
            else
            {
               keyBytes = certificateBytes;
            }

            entry = buildKeyEntry(keyBytes, "", "", StringTable.text(138, 6, 71), StringTable.text(144, 11, 119), providerName);
         }
         else if (format == 14 || format == 15)
         {
            HandshakeState state = new HandshakeState();
            IoUtil.readPkcs8(state, arg, password);
            entry = IoUtil.toKeyEntry(state, providerName);
         }
         else if (format == 16 || format == 17)
         {
            // The text must contain one of three marker strings before it is parsed as markup;
            // otherwise error 271 is thrown.
            if (arg.indexOf(StringTable.text(155, 11, 70)) < 0 && arg.indexOf(StringTable.text(166, 11, 97)) < 0 && arg.indexOf(StringTable.text(177, 8, 61)) < 0)
            {
               String errorText = StringTable.text(247, 62, 21);

               throw new ProtocolException(271, errorText);
            }
            else
            {
               MarkupScanner document = new MarkupScanner(null, new Object());
               document.setNamespaceAware(true);
               document.appendInput(arg);
               Vector entries = new Vector();
               // Certificates land directly in this.entries and key entries in the local vector;
               // of the key entries only the first becomes entry.
               collectEntries(document.rootNode, providerName, this.entries, entries);

               if (this.entries.size() <= 0 && entries.size() <= 0)
               {
                  String errorText = StringTable.text(185, 62, 30);

                  throw new ProtocolException(271, errorText);
               }

               if (entries.size() > 0)
               {
                  entry = (KeyEntry)entries.get(0);
               }
            }
         }
         else if (format == 19 || format == 18)
         {
            HandshakeState state = new HandshakeState();
            IoUtil.parseKey(state, arg);
            attributes = state.attributes;

            // When the parsed state lacks required data, keyBytes is set to its encoded text plus
            // a fixed suffix, which then drives resolveEntry's key-bytes branch.
            if (!state.hasRequiredData())
            {
               keyBytes = CodecUtil.concatBytes(CodecUtil.toUtf8Bytes(IoUtil.getEncoded(state)), StringTable.text(309, 10, 56));
            }

            entry = IoUtil.toKeyEntry(state, providerName);
         }
         else if (format == 6 || format == 7)
         {
            try
            {
               CertificateEntry entry = new CertificateEntry();
               entry.holder = parseCertificate(IoUtil.decodeBlock(certificateBytes));
               entry.alias = readAlias(entry.holder);
               entries.add(entry);
            }
            catch (ProtocolException decodeError)
            {
               // Unlike formats 8 and 9, the decode failure is not attached as a cause.
               String errorText = StringTable.text(319, 57, 27);
               throw new ProtocolException(271, errorText);
            }
         }
         else if (format == 22)
         {
            throw new ProtocolException(702, StringTable.text(376, 43, 110));
         }
         else if (format == 21 || format == 20)
         {
            try
            {
               // The parser is kept in a field so resolveEntry can later switch it to the chosen
               // alias.
               parser = new PkcsParser();
               parser.parse(certificateBytes, password);

               if (parser.getState() == null)
               {
                  // This ProtocolException is caught by the handler below and replaced with error
                  // 271.
                  throw new ProtocolException(StringTable.text(419, 30, 64));
               }

               Vector keyEntries = parser.getEntries();

               for (int index = 0; index < keyEntries.size(); index++)
               {
                  ParsedEntry parsed = (ParsedEntry)keyEntries.get(index);
                  CertificateEntry entry = new CertificateEntry();
                  entry.holder = parsed.holder;
                  entry.alias = readAlias(entry.holder);
                  entries.add(entry);
               }
            }
            catch (ProtocolException decodeError)
            {
               String errorText = StringTable.text(449, 62, 17);

               throw new ProtocolException(271, errorText);
            }
         }
         else
         {
            // A format not handled above fails here only when the text had no pemPattern match;
            // with a match, any format code is accepted.
            String errorText = StringTable.text(511, 57, 42);

            throw new ProtocolException(271, errorText);
         }
      }

      // A lone private key gets a generated certificate entry
      if (entries.size() == temp && entry != null && entry.privateKey != null)
      {
         // The certificate is built from the key entry's state with a name made of a fixed prefix
         // and CodecUtil.idSuffix; an encoding failure is rethrown wrapped in a ProtocolException.
         CertificateEntry entry = new CertificateEntry();
         KeyEntry keyEntry = this.entry;
         CertificateHolder holder = new CertificateHolder();
         HandshakeState state = new HandshakeState();
         IoUtil.fillState(state, keyEntry);

         try
         {
            holder.record = IoUtil.buildCertificate(state, StringTable.text(568, 11, 73) + CodecUtil.idSuffix(), 1, 0, 365, null, null, StringTable.text(579, 4, 29));
         }
         catch (CryptoException encodeError)
         {
            throw new ProtocolException(encodeError);
         }

         entry.holder = holder;
         CodecUtil.inspectBytes(getDerBytes(entry.holder));
         entry.alias = readAlias(entry.holder);
         // This flag is reported as result.generated when resolveEntry later selects this
         // certificate.
         entry.generated = true;
         entries.add(entry);
      }
   }

   /**
    * Uses the same certificate selection as getPublicKey, but a matching certificate takes
    * precedence over the key entry. The chosen public key's encoding is wrapped in marker text;
    * when no key is found, the markers surround empty bytes.
    */
   @Override
   public String getPublicKeyText(String thumbprint, byte[] certificateBytes)
   {
      CertificateEntry entry = null;

      for (int index = 0; index < entries.size(); index++)
      {
         CertificateEntry candidate = (CertificateEntry)entries.get(index);

         if (thumbprint.equals("*") || readAlias(candidate.holder).equals(thumbprint) || (entry == null && readAlias(candidate.holder).indexOf(thumbprint) > -1))
         {
            entry = candidate;
         }

         if (CodecUtil.bytesEqual(certificateBytes, getDerBytes(candidate.holder)))
         {
            entry = candidate;
         }
      }

      byte[] emptyBytes = ClientContext.EMPTY_BYTES;
      PublicKey publicKey = null;

      if (entry != null && entry.holder != null)
      {
         publicKey = publicKeyOf(entry.holder);
         publicKeyString(entry.holder);
      }
      else if (this.entry != null)
      {
         publicKey = this.entry.publicKey;
         int keyType = this.entry.keyType;

         if (keyType == 1)
         {
            String keyTypeText = StoreCertificate.KEY_TYPE_ONE;
         }
         else if (keyType == 2)
         {
            String keyTypeText = StoreCertificate.KEY_TYPE_TWO;
         }
         else if (keyType == 3)
         {
            String keyTypeText = StoreCertificate.KEY_TYPE_THREE;
         }
         else if (keyType == 4)
         {
            String keyTypeText = StoreCertificate.KEY_TYPE_FOUR;
         }
      }

      return CodecUtil.newStringFromBytes(CodecUtil.wrapWithMarkers(publicKey != null ? publicKey.getEncoded() : emptyBytes, StringTable.text(1409, 10, 101)));
   }
}
