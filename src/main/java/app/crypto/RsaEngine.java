/*
 * Implements RSA encryption padding (OAEP and PKCS #1 v1.5), plus PKCS #1 v1.5 and PSS signing and
 * verification, on top of two modular-exponentiation primitives. initKey must run first. It parses
 * unsigned big-endian key bytes into the modulus, the exponents and the optional CRT fields that
 * every other method reads, and sets keySize to the modulus bit length. pad and both verifications
 * finish in privateTransform, which raises to privateExponent. unpad and both signing methods
 * finish in performRsa, which uses the CRT values when all five are present and publicExponent
 * otherwise. DigestInfo prefixes and empty-label hashes are static tables, chosen by hash name or
 * by hash length.
 */
package app.crypto;

import java.math.BigInteger;

/**
 *  RSA class. 
 */
public class RsaEngine extends BaseCipher {


    // SHA-1 hash of the empty label
    public static final byte [] defaultSeedSha1
       = {(byte)218, (byte)57, (byte)163, (byte)238, (byte)94, (byte)107,
          (byte)75, (byte)13, (byte)50, (byte)85, (byte)191,
          (byte)239, (byte)149, (byte)96, (byte)24, (byte)144,
          (byte)175, (byte)216, (byte)7, (byte)9};

    // SHA-224 hash of the empty label
    public static final byte [] defaultSeedSha224
       = {(byte)209, (byte)74, (byte)2, (byte)140, (byte)42, (byte)58,
          (byte)43, (byte)201, (byte)71, (byte)97, (byte)2,
          (byte)187, (byte)40, (byte)130, (byte)52, (byte)196, (byte)21,
          (byte)162, (byte)176, (byte)31, (byte)130, (byte)142,
          (byte)166, (byte)42, (byte)197, (byte)179, (byte)228, (byte)47};

    // SHA-256 hash of the empty label
    public static final byte [] defaultSeedSha256
       = {(byte)227, (byte)176, (byte)196, (byte)66, (byte)152, (byte)252,
          (byte)28, (byte)20, (byte)154, (byte)251, (byte)244,
          (byte)200, (byte)153, (byte)111, (byte)185, (byte)36, (byte)39,
          (byte)174, (byte)65, (byte)228, (byte)100, (byte)155, (byte)147,
          (byte)76, (byte)164, (byte)149, (byte)153, (byte)27, (byte)120,
          (byte)82, (byte)184, (byte)85};

    // SHA-384 hash of the empty label
    public static final byte [] defaultSeedSha384
       = {(byte)56, (byte)176, (byte)96, (byte)167, (byte)81, (byte)172,
          (byte)150, (byte)56, (byte)76, (byte)217, (byte)50, (byte)126,
          (byte)177, (byte)177, (byte)227, (byte)106, (byte)33, (byte)253,
          (byte)183, (byte)17, (byte)20, (byte)190, (byte)7, (byte)67, (byte)76,
          (byte)12, (byte)199, (byte)191, (byte)99, (byte)246, (byte)225, (byte)218,
          (byte)39, (byte)78, (byte)222, (byte)191, (byte)231, (byte)111, (byte)101,
          (byte)251, (byte)213, (byte)26, (byte)210, (byte)241, (byte)72, (byte)152,
          (byte)185, (byte)91};

    // SHA-512 hash of the empty label
    public static final byte [] defaultSeedSha512
       = {(byte)207, (byte)131, (byte)225, (byte)53, (byte)126, (byte)239,
          (byte)184, (byte)189, (byte)241, (byte)84, (byte)40, (byte)80,
          (byte)214, (byte)109, (byte)128, (byte)7, (byte)214, (byte)32,
          (byte)228, (byte)5, (byte)11, (byte)87, (byte)21, (byte)220, (byte)131,
          (byte)244, (byte)169, (byte)33, (byte)211, (byte)108, (byte)233, (byte)206,
          (byte)71, (byte)208, (byte)209, (byte)60, (byte)93, (byte)133, (byte)242,
          (byte)176, (byte)255, (byte)131, (byte)24, (byte)210, (byte)135, (byte)126,
          (byte)236, (byte)47, (byte)99, (byte)185, (byte)49, (byte)189, (byte)71,
          (byte)65, (byte)122, (byte)129, (byte)165, (byte)56, (byte)50, (byte)122,
          (byte)249, (byte)39, (byte)218, (byte)62};

    // MD2 0x30,0x20,0x30,0x0C,0x06,0x08,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x02,0x02,5,0,4,0x10
    public static final byte[] digestInfoMd2
       = {(byte)48, (byte)32, (byte)48, (byte)12, (byte)6, (byte)8, (byte)42,
          (byte)134, (byte)72, (byte)134, (byte)247, (byte)13, (byte)2, (byte)2, (byte)5, 
          (byte)0, (byte)4, (byte)16};

    // MD5 0x30,0x20,0x30,0x0C,0x06,0x08,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x02,5,5,0,4,0x10
    public static final byte[] digestInfoMd5
       = {(byte)48, (byte)32, (byte)48, (byte)12, (byte)6, (byte)8, (byte)42,
          (byte)134, (byte)72, (byte)134, (byte)247, (byte)13, (byte)2, (byte)5, (byte)5, 
          (byte)0, (byte)4, (byte)16};

    // SHA1 0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0E,0x03,0x02,0x1A,5,0,4,0x14
    public static final byte[] digestInfoSha1
       = {(byte)48, (byte)33, (byte)48, (byte)9, (byte)6, (byte)5, (byte)43, (byte)14, 
          (byte)3, (byte)2, (byte)26, (byte)5, (byte)0, (byte)4, (byte)20};

    // SHA256 0x30,0x31,0x30,0x0D,0x06,0x09,0x60,0x86,0x48,1,0x65,3,4,2,1,5,0,4,0x20
    public static final byte[] digestInfoSha256
       = {(byte)48, (byte)49, (byte)48, (byte)13, (byte)6, (byte)9, (byte)96,
          (byte)134, (byte)72, (byte)1, (byte)101, (byte)3, (byte)4, (byte)2, (byte)1, 
          (byte)5, (byte)0, (byte)4, (byte)32};

    // SHA384 0x30,0x41,0x30,0x0D,0x06,0x09,0x60,0x86,0x48,1,0x65,3,4,2,2,5,0,4,0x30
    public static final byte[] digestInfoSha384
       = {(byte)48, (byte)65, (byte)48, (byte)13, (byte)6, (byte)9, (byte)96,
          (byte)134, (byte)72, (byte)1, (byte)101, (byte)3, (byte)4, (byte)2, (byte)2, 
          (byte)5, (byte)0, (byte)4, (byte)48};

    // SHA512 0x30,0x51,0x30,0x0D,0x06,0x09,0x60,0x86,0x48,1,0x65,3,4,2,3,5,0,4,0x40
    public static final byte[] digestInfoSha512
       = {(byte)48, (byte)81, (byte)48, (byte)13, (byte)6, (byte)9, (byte)96,
          (byte)134, (byte)72, (byte)1, (byte)101, (byte)3, (byte)4, (byte)2, (byte)3, 
          (byte)5, (byte)0, (byte)4, (byte)64};

    // SHA224 0x30,0x2D,0x30,0x0D,0x06,0x09,0x60,0x86,0x48,1,0x65,3,4,2,4,5,0,4,0x1C
    public static final byte[] digestInfoSha224
       = {(byte)48, (byte)45, (byte)48, (byte)13, (byte)6, (byte)9, (byte)96,
          (byte)134, (byte)72, (byte)1, (byte)101, (byte)3, (byte)4, (byte)2, (byte)4, 
          (byte)5, (byte)0, (byte)4, (byte)28};

    // 0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x24,0x03,0x02,0x01,5,0,4,0x14
    public static final byte[] digestInfoSha1Alt
       = {(byte)48, (byte)33, (byte)48, (byte)9, (byte)6, (byte)5, (byte)43, (byte)36, 
          (byte)3, (byte)2, (byte)1, (byte)5, (byte)0, (byte)4, (byte)20};

    // Marker for raw input without a DigestInfo prefix; its last byte is the expected input length.
    public static final byte[] emptyLabel = {(byte)36};

    /**
     * Zero-length array used as the starting labelHash before a real one is chosen; getDigestInfo
     * never returns it, and a zero-length digestInfo makes signPkcs1 skip its hash-length check.
     */
    public static final byte[] emptyBytes = {};

    /**
     * One message shared by all three structural failures in PKCS #1 v1.5 decoding in unpad, so a
     * bad block type, a short padding string and a missing separator all raise the same text.
     */
    public static final String PADDING_ERROR = StringPool.formatFive(0, 126, 117);

    /**
     * Key material stays null until initKey succeeds; each transform checks the fields it needs
     * and throws CryptoException when they are missing.
     */
    public BigInteger modulus = null;
    public BigInteger privateExponent = null;
    public BigInteger publicExponent = null;

    /*Optional values for faster decrypt using the chinese reminder theorem*/
    public BigInteger p = null;
    /**
     * p, q, qInv, dP and dQ switch performRsa to its CRT path only when all five are non-null;
     * initKey clears them on every call, so parts of an earlier key never survive.
     */
    public BigInteger q = null;
    public BigInteger qInv = null;
    public BigInteger dP = null;
    public BigInteger dQ = null;

    /**
     * When true, initKey checks the modulus bit length against keySizes; the constructor leaves it
     * false, so any nonzero modulus is taken.
     */
    public boolean strictKeySize = false;

    /**
     * RSA cipher.
     */
    public RsaEngine() {
        this.strictKeySize = false;
        // These allowed sizes are consulted only when strictKeySize is set.
        keySizes = new SizeRange[] {
            new SizeRange(384, 4096, 8)
        };
        // Placeholder until initKey replaces it with the real modulus bit length, which
        // privateTransform uses as its output width.
        this.keySize = 1024;
    }

    /**
     * A String is resolved through CryptoFactory.createSpec, while a DigestEngine is returned as
     * is, so its state is shared with the caller. null raises BadValueException and any other type
     * IllegalArgumentException.
     */
    public static DigestEngine toDigest(Object digestSpecOrName) {
        if (digestSpecOrName == null) {
            throw new BadValueException(StringPool.formatFive(220, 4, 96));
        }
        DigestEngine digest;
        if (digestSpecOrName instanceof String) {
            digest = CryptoFactory.createSpec((String) digestSpecOrName);
        } else if (digestSpecOrName instanceof DigestEngine) {
            digest = (DigestEngine) digestSpecOrName;
        } else {
            throw new IllegalArgumentException(StringPool.formatFive(224, 20, 58));
        }
        return digest;
    }

    /**
     * Maps a hash name, compared after upper-casing, to one of the static DigestInfo tables. A
     * null name takes the first branch and yields digestInfoSha1, and an unknown name throws
     * CryptoException. The arrays themselves are returned, not copies, so a caller writing into
     * one changes it for every later call. Callers read each table's last byte as the required
     * hash length.
     */
    public static byte[] getDigestInfo(String name) throws CryptoException {
        if (name != null) {
            name = name.toUpperCase();
        }
        if (name == null || name.equals(StringPool.formatFive(143, 4, 26))) {
            return digestInfoSha1;
        } else if (name.equals(StringPool.formatFive(147, 3, 23))) {
            return digestInfoMd5;
        } else if (name.equals(StringPool.formatFive(150, 3, 106))) {
            return digestInfoMd2;
        } else if (name.equals(StringPool.formatFive(153, 6, 85))) {
            return digestInfoSha256;
        } else if (name.equals(StringPool.formatFive(159, 6, 111))) {
            return digestInfoSha384;
        } else if (name.equals(StringPool.formatFive(165, 6, 14))) {
            return digestInfoSha512;
        } else if (name.equals(StringPool.formatFive(171, 6, 23))) {
            return digestInfoSha224;
        } else if (name.equals(StringPool.formatFive(177, 9, 6))
                || name.equals(StringPool.formatFive(186, 10, 14))) {
            return digestInfoSha1Alt;
        } else if (name.equals(StringPool.formatFive(196, 7, 120))) {
            // verifyPkcs1 and signPkcs1 compare against this marker by reference, so only this
            // exact array selects the raw layout with no DigestInfo prefix.
            return emptyLabel;
        } else {
            throw new CryptoException(StringPool.formatFive(203, 17, 122));
        }
    }

    /**
     * Context is: Public/Private exponent and modulus.
     * 
     * @param k key
     */
    @Override
    public void initKey(Binding k) {
        // All validation runs before any field is written, so a key rejected by these checks
        // leaves the previous key in place.
        try {
            BigInteger modulusLocal = null;
            BigInteger publicExponentLocal = null;
            BigInteger privateExponentLocal = null;

            if (k.modulus == null) {
                throw new CryptoException(StringPool.formatFive(667, 31, 107));
            }
            // Key bytes are read as unsigned big-endian, so an empty modulus array parses to zero
            // and is caught by the next check.
            modulusLocal = new BigInteger(1, k.modulus);

            if (modulusLocal.equals(BigInteger.ZERO)) {
                throw new CryptoException(StringPool.formatFive(698, 46, 27));
            }

            // At least one exponent is required; a key carrying only publicExponent cannot drive
            // privateTransform, which throws without privateExponent.
            if (k.privateExponent == null && k.publicExponent == null) {
                throw new CryptoException(StringPool.formatFive(744, 67, 63));
            }

            if (k.privateExponent != null) {
                privateExponentLocal = new BigInteger(1, k.privateExponent);
                if (privateExponentLocal.equals(BigInteger.ZERO)) {
                    throw new CryptoException(StringPool.formatFive(811, 47, 93));
                }
            }

            if (k.publicExponent != null) {
                publicExponentLocal = new BigInteger(1, k.publicExponent);
                if (publicExponentLocal.equals(BigInteger.ZERO)) {
                    throw new CryptoException(StringPool.formatFive(858, 39, 84));
                }
            }

            // This check applies only when strictKeySize is set; bitLength counts significant
            // bits, so a 128-byte modulus whose top bit is set gives 1024.
            if (this.strictKeySize && !CryptoFactory.isKeySizeSupported(keySizes, modulusLocal.bitLength())) {
                CryptoFactory.failKeySizes(keySizes);
            }

            // keySize becomes the exact bit length, so (keySize + 7) / 8 in privateTransform
            // equals the modulus byte length used elsewhere, e.g. 128 for a 1024-bit modulus.
            this.keySize = modulusLocal.bitLength();
            this.modulus = modulusLocal;
            this.privateExponent = privateExponentLocal;
            this.publicExponent = publicExponentLocal;
            // Clears the CRT values so that a key supplied without them cannot inherit an earlier
            // key's primes.
            this.p = this.q = this.dP = this.dQ = this.qInv = null;

            // Empty arrays count as absent for the CRT parts, unlike the modulus and exponents,
            // where an empty array parses to zero and is rejected.
            if (k.p != null && k.p.length > 0) {
                this.p = new BigInteger(1, k.p);
            }
            if (k.q != null && k.q.length > 0) {
                this.q = new BigInteger(1, k.q);
            }
            if (k.dP != null && k.dP.length > 0) {
                this.dP = new BigInteger(1, k.dP);
            } else if (this.publicExponent != null && this.p != null) {
                // When dP is not supplied it is derived from publicExponent and p; dQ below is
                // derived the same way from q. Both need the matching prime to be present.
                this.dP = this.publicExponent.mod(this.p.subtract(BigInteger.ONE));
            }
            if (k.dQ != null && k.dQ.length > 0) {
                this.dQ = new BigInteger(1, k.dQ);
            } else if (this.publicExponent != null && this.q != null) {
                this.dQ = this.publicExponent.mod(this.q.subtract(BigInteger.ONE));
            }
            if (k.qInv != null && k.qInv.length > 0) {
                this.qInv = new BigInteger(1, k.qInv);
            } else if (this.p != null && this.q != null) {
                // A derived qInv needs both primes. modInverse throws ArithmeticException when q
                // has no inverse mod p, and that happens after the modulus and exponents have
                // already been replaced.
                this.qInv = this.q.modInverse(this.p);
            }
        } catch (Throwable t) {
            // Rethrows the original Throwable unchanged, so callers receive the CryptoException
            // itself even though initKey declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * PKCS #1 v1.5 or PSS signature verification.
     */
    @Override
    public boolean verifyPkcs1(byte[] precalculatedInput, String digest,
                byte[] signature, boolean pss, String mgfName, int sLen, boolean oaep) throws CryptoException {

        // PSS inputs go to verifyPssSignature together with the digest name and mgfName; sLen is
        // used only by that path.
        if (pss) {
            return this.verifyPssSignature(precalculatedInput, digest, mgfName, signature, sLen);
        }

        // The digest name is resolved before the null checks, so an unknown name fails with
        // CryptoException even when the other arguments are null.
        byte[] digestInfo = RsaEngine.getDigestInfo(digest);
        if (precalculatedInput == null) {
            throw new BadValueException(StringPool.formatFive(1155, 7, 13));
        }
        if (signature == null) {
            throw new BadValueException(StringPool.formatFive(1162, 12, 118));
        }
        // The table's last byte is the hash length the caller must supply; for the raw marker
        // emptyLabel that byte is 36.
        if (precalculatedInput.length != digestInfo[digestInfo.length - 1]) {
            throw new CryptoException(StringPool.formatFive(1174, 18, 43));
        }
        if (this.modulus == null) {
            throw new CryptoException(StringPool.formatFive(1192, 23, 19));
        }
        // 1) Length checking
        int cLen = (this.modulus.bitLength() + 7) / 8;
        // cLen is the modulus size in bytes, e.g. 128 for a 1024-bit key; the 11 covers the 00 01
        // header, at least eight padding bytes and the 00 separator.
        if (cLen < (digestInfo.length + precalculatedInput.length + 11)) {
            throw new CryptoException(StringPool.formatFive(1215, 37, 61));
        }
        // 2) RSA verification
        byte[] dataInt = this.padToLength(this.privateTransform(signature), cLen);
        // 3) EMSA-v1.5
        if (dataInt[0] != 0 || dataInt[1] != 1) { // NOPMD
            // The decoded block must start 00 01; privateTransform already left-pads to the key
            // byte width, so index 0 is the true leading byte.
            return false;
        }
        // A wrong padding byte only sets result to false and stops the scan. The checks below
        // still run from where the scan stopped, and any mismatch there returns false directly.
        boolean result = true;
        int i = 2;
        // endIndex is the position of the 00 separator in the prefixed layout, because the
        // separator, DigestInfo and hash fill the final bytes.
        int endIndex = cLen - digestInfo.length - precalculatedInput.length - 1;
        for (; i < endIndex; i++) {
            if (dataInt[i] != (byte) 0xFF) {
                result = false;
                break;
            }
        }
        // Reference comparison: only the emptyLabel array itself selects the raw branch. Raw
        // example with cLen 128 and a 36-byte input: endIndex is 128 - 1 - 36 - 1 = 90, FF fills
        // 2..89, byte 90 must be FF, byte 91 must be 00, and the input occupies 92..127, the same
        // layout signPkcs1 writes.
        if (digestInfo != emptyLabel) {
            // 00 separator, then the DigestInfo prefix.
            if (dataInt[i++] != 0) { // NOPMD
                return false;
            }
            for (int j = 0; j < digestInfo.length; j++) {
                if (digestInfo[j] != dataInt[i++]) { // NOPMD
                    return false;
                }
            }
        } else {
            // Raw input without a DigestInfo prefix: last FF padding byte, then the 00 separator.
            if (dataInt[i++] != (byte) 0xFF) { // NOPMD
                return false;
            }
            if (dataInt[i++] != 0) { // NOPMD
                return false;
            }
        }

        // The input must match the remaining bytes exactly; the length check on cLen above keeps i
        // inside the array.
        for (int j = 0; j < precalculatedInput.length; j++) {
            if (precalculatedInput[j] != dataInt[i++]) { // NOPMD
                return false;
            }
        }
        // Returns true only when every byte matched, including the padding bytes scanned by the
        // loop above.
        return result;

    }

    /**
     * OAEP or PKCS #1 v1.5 padding followed by the raw RSA transformation.
     */
    @Override
    public byte[] pad(byte[] plainBytes, boolean oaep,
                byte[] label, Object digestSpecOrName, String mgfName) throws CryptoException {
        // Random source for the OAEP seed; the PKCS #1 v1.5 branch draws its padding through
        // CryptoFactory.fillNonZero instead.
        EntropySource rndSource = new EntropySource();
        if (oaep) {
            // EME-OAEP encoding
            if (plainBytes == null) {
                throw new BadValueException(StringPool.formatFive(581, 3, 10));
            }
            if (this.modulus == null) {
                throw new CryptoException(StringPool.formatFive(584, 23, 89));
            }
            DigestEngine digest = null;
            // Without a digest argument the hash length stays 20, and a non-empty label is hashed
            // with Sha1Digest.
            int hlen = 20;
            if (digestSpecOrName != null) {
                digest = RsaEngine.toDigest(digestSpecOrName);
                hlen = CryptoFactory.digestBits(digest) / 8;
            }
            // 1) Length checking
            int k = (this.modulus.bitLength() + 7) / 8;
            // The largest message is k - 2*hlen - 2 bytes, e.g. 128 - 40 - 2 = 86 for a 1024-bit
            // key with hlen 20.
            if (plainBytes.length > (k - 2 * hlen - 2)) {
                throw new CryptoException(StringPool.formatFive(607, 17, 18));
            }
            // 2)
            byte[] labelHash = emptyBytes;
            // A null or empty label uses the precomputed table that matches hlen; any unlisted
            // length falls back to defaultSeedSha1.
            if (label != null && label.length > 0) {
                if (digest != null) {
                    labelHash = digest.hash(label);
                } else {
                    labelHash = new Sha1Digest().hash(label);
                }
            } else if (hlen == 20) {
                labelHash = RsaEngine.defaultSeedSha1;
            } else if (hlen == 28) {
                labelHash = RsaEngine.defaultSeedSha224;
            } else if (hlen == 32) {
                labelHash = RsaEngine.defaultSeedSha256;
            } else if (hlen == 48) {
                labelHash = RsaEngine.defaultSeedSha384;
            } else if (hlen == 64) {
                labelHash = RsaEngine.defaultSeedSha512;
            } else {
                labelHash = RsaEngine.defaultSeedSha1;
            }
            // 3) length of the zero padding string
            int n = k - plainBytes.length - 2 * hlen - 2;
            // DB spans k - hlen - 1 bytes and starts zero-filled, so the PS region needs no
            // writes. With k 128, hlen 20 and a 10-byte message, n is 76: lHash takes 0..19, zeros
            // fill 20..95, the 01 byte sits at 96 and the message at 97..106.
            byte[] dataBlock = new byte[k - hlen - 1];
            int loc = 0;

            /*DB = lHash || PS || 01 || M*/
            System.arraycopy(labelHash, 0, dataBlock, loc, labelHash.length);
            // loc advances by hlen rather than labelHash.length, so the 01 byte always lands at
            // hlen + n.
            loc += hlen;
            loc += n;
            dataBlock[loc++] = 1;
            System.arraycopy(plainBytes, 0, dataBlock, loc, plainBytes.length);

            KdfGenerator kdf = new KdfGenerator();

            // A null or empty mgfName keeps whatever algorithm KdfGenerator starts with; a
            // rejected name becomes a CryptoException carrying its message.
            if (!CodecUtil.isNullOrEmpty(mgfName)) {
                try {
                    kdf.setAlgorithm(mgfName);
                } catch (Exception e) {
                    throw new CryptoException(e.getMessage());
                }
            }

            byte[] seed = CryptoFactory.randomBytes(rndSource, hlen);
            // The DB mask comes from the unmasked seed, and the seed mask below comes from the
            // masked DB, so unpad can undo them in reverse order.
            byte[] dbMask = kdf.derive(seed, k - hlen - 1);
            // Masked Data Block.
            for (int i = 0; i < dataBlock.length; i++) {
                dataBlock[i] ^= dbMask[i];
            }

            byte[] seedMask = kdf.derive(dataBlock, hlen);
            for (int i = 0; i < hlen; i++) {
                seed[i] ^= seedMask[i];
            }

            // EM = 00 || maskedSeed || maskedDB
            byte[] en = new byte[k];
            // en[0] stays zero, and the masked seed and masked DB fill bytes 1..k-1 exactly, since
            // 1 + hlen + (k - hlen - 1) is k.
            System.arraycopy(seed, 0, en, 1, hlen);
            System.arraycopy(dataBlock, 0, en, 1 + hlen, dataBlock.length);
            // This is the raw RSA transformation.
            return privateTransform(en);
        } else {
            // EME-PKCS1-v1_5 encoding: 00 02 PS 00 M

            if (plainBytes == null) {
                throw new BadValueException(StringPool.formatFive(624, 3, 20));
            }
            if (this.modulus == null) {
                throw new CryptoException(StringPool.formatFive(627, 23, 28));
            }
            // Length checking
            int k = (this.modulus.bitLength() + 7) / 8;
            if (plainBytes.length > (k - 11)) {
                throw new CryptoException(StringPool.formatFive(650, 17, 84));
            }
            // Layout for k 128 and a 10-byte message: en[0] is 0, en[1] is 2, psLen 115 nonzero
            // bytes occupy 2..116, en[117] stays zero as the separator, and the message fills
            // 118..127.
            byte[] en = new byte[k];
            en[1] = 2;
            int psLen = k - plainBytes.length - 3;
            CryptoFactory.fillNonZero(en, 2, psLen);
            // Any zero left in PS is turned into 1, because unpad treats the first zero after the
            // block type as the separator.
            int i = 2;
            for (; i < 2 + psLen; i++) {
                if (en[i] == 0) { // NOPMD
                    en[i] = 1;
                }
            }
            // Copying the message to the end of the block leaves the separator as the only zero
            // between PS and the message.
            System.arraycopy(plainBytes, 0, en, k - plainBytes.length, plainBytes.length);
            // The encoded block is raised to privateExponent by privateTransform.
            return this.privateTransform(en);
        }
    }

    /**
     * Reverses pad: performRsa runs first, then OAEP or PKCS #1 v1.5 decoding; both paths return a
     * new array holding only the message.
     */
    @Override
    public byte[] unpad(byte[] enBytes, boolean oaep,
                byte[] label, Object digestSpecOrName, String mgfName) throws CryptoException {

        if (oaep) {
            // EME-OAEP decoding
            if (enBytes == null) {
                throw new BadValueException(StringPool.formatFive(393, 3, 13));
            }
            if (this.modulus == null) {
                throw new CryptoException(StringPool.formatFive(396, 23, 49));
            }
            DigestEngine digest = null;
            int hlen = 20;
            if (digestSpecOrName != null) {
                digest = RsaEngine.toDigest(digestSpecOrName);
                hlen = CryptoFactory.digestBits(digest) / 8;
            }
            // 1) Length checking
            int k = (this.modulus.bitLength() + 7) / 8;
            // The block needs room for the leading zero, the masked seed and the lHash part of DB.
            if (k < 2 * hlen + 2) {
                throw new CryptoException(StringPool.formatFive(419, 18, 112));
            }

            // performRsa's output has no leading zero bytes, so a block that began with 00 comes
            // back shorter than k; it is right-aligned into a k-byte array below so the OAEP
            // offsets hold.
            byte[] em = this.performRsa(enBytes);
            if (em.length > k) {
                throw new CryptoException(StringPool.formatFive(437, 27, 19));
            }
            byte[] localBytes = new byte[k];
            System.arraycopy(em, 0, localBytes, localBytes.length - em.length, em.length);

            KdfGenerator kdf = new KdfGenerator();

            if (!CodecUtil.isNullOrEmpty(mgfName)) {
                try {
                    kdf.setAlgorithm(mgfName);
                } catch (Exception e) {
                    throw new CryptoException(e.getMessage());
                }
            }

            // DB is copied from offset hlen + 1, after the zero byte and the masked seed.
            byte[] dataBlock = new byte[k - hlen - 1];
            System.arraycopy(localBytes, hlen + 1, dataBlock, 0, dataBlock.length);

            // Unmasking runs in the opposite order to pad: the seed mask comes from the masked DB,
            // then the DB mask comes from the recovered seed.
            byte[] seedMask = kdf.derive(dataBlock, hlen);
            //Masked Seed
            byte[] seed = new byte[hlen];
            for (int i = 0; i < hlen; i++) {
                seed[i] = (byte) (localBytes[i + 1] ^ seedMask[i]);
            }

            byte[] dbMask = kdf.derive(seed, k - hlen - 1);

            //Masked Data Block
            for (int i = 0; i < dataBlock.length; i++) {
                dataBlock[i] ^= dbMask[i];
            }

            // Check the label.
            byte res = localBytes[0];
            byte[] labelHash = emptyBytes;

            if (label != null && label.length > 0) {
                if (digest != null) {
                    labelHash = digest.hash(label);
                } else {
                    labelHash = new Sha1Digest().hash(label);
                }
            } else if (hlen == 20) {
                labelHash = RsaEngine.defaultSeedSha1;
            } else if (hlen == 28) {
                labelHash = RsaEngine.defaultSeedSha224;
            } else if (hlen == 32) {
                labelHash = RsaEngine.defaultSeedSha256;
            } else if (hlen == 48) {
                labelHash = RsaEngine.defaultSeedSha384;
            } else if (hlen == 64) {
                labelHash = RsaEngine.defaultSeedSha512;
            } else {
                labelHash = RsaEngine.defaultSeedSha1;
            }
            // res starts as the leading byte and ORs in every difference between DB's lHash part
            // and the expected label hash, so any mismatch leaves it nonzero until the single test
            // below.
            for (int i = 0; i < hlen; i++) {
                res |= (dataBlock[i] ^ labelHash[i]); // NOPMD
            }
            int i = hlen;
            // The zero scan stops at the first nonzero byte, or at DB's last index when every byte
            // before it is zero.
            int endIndex = dataBlock.length - 1;

            // Skip the zero padding string.
            for (; i < endIndex; i++) {
                if (dataBlock[i] != 0) { // NOPMD
                    break;
                }
            }
            // The byte after the zeros must be 01, since XOR with 1 is zero only then. With zeros
            // at 20..95 and 01 at 96, i ends at 97, the first message byte.
            res |= (dataBlock[i++] ^ 1); // NOPMD
            if (res != 0) {
                throw new CryptoException(StringPool.formatFive(464, 27, 122));
            }
            // The message length is DB's length minus i; it is empty when the 01 byte is DB's
            // last.
            byte[] m = new byte[dataBlock.length - i];
            System.arraycopy(dataBlock, i, m, 0, m.length);
            return m;
        } else {

            // EME-PKCS1-v1_5 decoding

            if (enBytes == null) {
                throw new BadValueException(StringPool.formatFive(491, 3, 105));
            }
            if (this.modulus == null) {
                throw new CryptoException(StringPool.formatFive(494, 23, 70));
            }
            // Length checking
            int k = (this.modulus.bitLength() + 7) / 8;
            // Fewer than 11 bytes leave no room for a block type, eight padding bytes and a
            // separator.
            if (k < 11) {
                throw new CryptoException(StringPool.formatFive(517, 37, 90));
            }
            // As in the OAEP branch, em has no leading zero, so em[0] holds the block type and
            // padding starts at index 1.
            byte[] em = this.performRsa(enBytes);
            if (em.length > k) {
                throw new CryptoException(StringPool.formatFive(554, 27, 88));
            }
            // Only leading values up to 2 pass; anything higher is rejected as a padding error.
            if ((em[0] & 0xff) > 2) {
                throw new CryptoException(RsaEngine.PADDING_ERROR);
            }

            // 00 BT PS 00 D
            int i = 1;
            // Finds the first zero after the block type, which is taken as the separator.
            for (; i < em.length; i++) {
                if (em[i] == 0) {
                    break;
                }
            }
            // i below 9 means fewer than eight padding bytes. For example, 02, then eight padding
            // bytes, then 00 puts the separator at index 9, the smallest accepted.
            if (i < 9) {
                throw new CryptoException(RsaEngine.PADDING_ERROR);
            }
            if (i == em.length) { // NOPMD Cannot find padding separator (0)
                throw new CryptoException(RsaEngine.PADDING_ERROR);
            }
            // The message is everything after the separator; a separator at the last index yields
            // an empty array.
            byte[] dataBlock = new byte[em.length - i - 1];
            System.arraycopy(em, i + 1, dataBlock, 0, dataBlock.length);
            return dataBlock;
        }
    }

    /**
     * PKCS #1 v1.5 signature: 00 01 FF..FF 00 DigestInfo Hash, then the raw RSA transformation.
     */
    public final byte[] signPkcs1(byte[] hash, byte[] digestInfo) throws CryptoException {
        if (hash == null) {
            throw new BadValueException(StringPool.formatFive(897, 7, 34));
        }
        // A zero-length digestInfo skips this check; otherwise its last byte must equal the hash
        // length, as verifyPkcs1 requires.
        if (digestInfo.length > 0 && hash.length != digestInfo[digestInfo.length - 1]) {
            throw new CryptoException(StringPool.formatFive(904, 18, 42));
        }
        if (this.modulus == null) {
            throw new CryptoException(StringPool.formatFive(922, 23, 16));
        }
        int k = (this.modulus.bitLength() + 7) / 8;
        // The 11 extra bytes cover 00 01, at least eight FF bytes and the 00 separator.
        if (k < digestInfo.length + hash.length + 11) {
            throw new CryptoException(StringPool.formatFive(945, 34, 25));
        }
        // The new array is zero-filled, so en[0] and the separator need no writes.
        byte[] en = new byte[k];
        en[1] = 1;
        int i = 2;
        // Prefixed layout: start is where DigestInfo begins, FF fills index 2 up to start - 2, and
        // en[start - 1] stays zero as the separator.
        if (digestInfo != emptyLabel) {
            int start = k - digestInfo.length - hash.length;
            for (; i < start - 1; i++) {
                en[i] = (byte) 0xFF;
            }
            System.arraycopy(digestInfo, 0, en, start, digestInfo.length);
            System.arraycopy(hash, 0, en, start + digestInfo.length, hash.length);
        } else {
            // Raw input without a DigestInfo prefix.
            int start = k - hash.length - 3;
            // Raw layout with k 128 and a 36-byte input: start is 89, FF fills 2..90, en[91] stays
            // zero, and after start += 3 the input sits at 92..127, as verifyPkcs1 expects.
            for (; i < start + 2; i++) {
                en[i] = (byte) 0xFF;
            }
            start += 3;
            System.arraycopy(hash, 0, en, start, hash.length);
        }
        // performRsa's output drops leading zeros, so padToLength restores the full k-byte width
        // of the signature.
        return this.padToLength(this.performRsa(en), k);
    }

    /**
     * Raw RSA with the modulus and privateExponent.
     */
    public final byte[] privateTransform(byte[] inputData)
            throws CryptoException {
        if (this.modulus == null || this.privateExponent == null) {
            throw new CryptoException(StringPool.formatFive(244, 49, 101));
        }
        // The input bytes are read as an unsigned big-endian number.
        BigInteger ci = new BigInteger(1, inputData);
        BigInteger result = ci.modPow(this.privateExponent, this.modulus);
        byte[] resultBytes = CryptoFactory.toUnsignedBytes(result);
        // Left-pad with zeros to the key size.
        if (resultBytes.length < (keySize + 7) / 8) {
            // Left-pads to (keySize + 7) / 8 bytes so callers get the fixed key byte width; a
            // result that is already that long is returned unchanged.
            byte[] localBytes = new byte[(keySize + 7) / 8];
            System.arraycopy(resultBytes, 0, localBytes,
                    localBytes.length - resultBytes.length, resultBytes.length);
            resultBytes = localBytes;
        }
        return resultBytes;
    }

    /**
     * EMSA-PSS encoding followed by the raw RSA transformation.
     */
    public final byte[] encodePss(byte[] input, Object digestSpecOrName, String mgfName, int sLen,
                Session s) throws CryptoException {
        // mgfName is required here, unlike OAEP, where an empty name keeps the generator's
        // starting algorithm.
        if (mgfName == null || mgfName.length() == 0) {
            throw new BadValueException(StringPool.formatFive(979, 11, 123));
        }
        if (input == null) {
            throw new BadValueException(StringPool.formatFive(990, 7, 91));
        }
        if (this.modulus == null) {
            throw new CryptoException(StringPool.formatFive(997, 23, 50));
        }
        // emBits is one less than the modulus bit length, and emlen is its byte size: 128 for both
        // a 1024-bit and a 1025-bit modulus.
        int emBits = this.modulus.bitLength() - 1;
        DigestEngine digest = RsaEngine.toDigest(digestSpecOrName);
        int h = input.length;
        int emlen = (emBits + 7) / 8;
        int sLenLocal = sLen;
        // A negative sLen selects a salt as long as the digest output, e.g. 32 bytes for a 256-bit
        // digest.
        if (sLenLocal < 0) {
            sLenLocal = CryptoFactory.digestBits(digest) / 8;
        }
        // Worked check: emlen 128 with a 32-byte input and a 32-byte salt needs 66 bytes, which
        // fits.
        if (emlen < (h + sLenLocal + 2)) {
            throw new CryptoException(StringPool.formatFive(1020, 34, 101));
        }
        byte[] salt = new byte[0];
        // With sLen 0 the salt stays empty and no random bytes are drawn from the session.
        if (sLenLocal > 0) {
            // Random salt.
            salt = CryptoFactory.randomBytes(s, sLenLocal);
        }
        byte[] mPrime = new byte[input.length];
        // Eight zero byte prefix of M'.
        byte[] pad8 = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                 (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        /*M' = (0x)00 00 00 00 00 00 00 00 || mHash || salt*/
        digest.update(pad8, 0, pad8.length);
        System.arraycopy(pad8, 0, mPrime, 0, pad8.length);
        digest.update(input, 0, input.length);
        System.arraycopy(input, 0, mPrime, 0, input.length);
        /*H = Hash(M')*/
        digest.finish(salt, 0, salt.length);
        // H is read from the digest's output field after finish; that same field is copied into
        // ret below.
        byte[] H = digest.output;
        /*
         * DB = PS || 01 || salt ...
         * DB is used to produce the mask used for tagging on the hash
         */
        byte[] db = new byte[emlen - input.length - 1];
        /*MGF(H,emlen - h - 1)*/
        KdfGenerator kdf = new KdfGenerator();
        try {
            kdf.setAlgorithm(mgfName);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
        // The DB mask is derived from H, so verification can rebuild it from the hash stored in
        // the signature.
        byte[] dbMask = kdf.derive(H, db.length);
        /*DB*/
        int loc = db.length - sLenLocal;
        // DB starts zero-filled, so PS is the zeros before loc - 1, then 01, then the salt at the
        // end. With a DB length of 95 and sLen 32, loc is 63, the 01 byte sits at 62 and the salt
        // fills 63..94.
        db[loc - 1] = 1;
        System.arraycopy(salt, 0, db, loc, sLenLocal);
        for (int i = 0; i < db.length; i++) {
            db[i] = (byte) (db[i] ^ dbMask[i]);
        }
        // mod8 equals emBits.
        int mod8 = this.modulus.bitLength() - 1;
        /* msbBits indicates how many bits to set in the first byte of DB (db[0]).
         * That RSA length might not be octet aligned.
         */
        int msbBits = 7 & mod8;
        // msbBits is emBits mod 8. For a 1024-bit modulus emBits is 1023 and msbBits is 7, so 255
        // >> 1 clears db[0]'s top bit; for a 1025-bit modulus msbBits is 0 and nothing is cleared.
        if (msbBits > 0) {
            // Clear the unused high bits
            db[0] &= (byte) (255 >> (8 - msbBits));
        }
        // The encoded message is maskedDB, then H, then the BC trailer; its length equals emlen
        // when the input is as long as the digest output.
        byte[] ret = new byte[db.length + digest.output.length + 1];
        System.arraycopy(db, 0, ret, 0, db.length);
        System.arraycopy(digest.output, 0, ret, db.length, digest.output.length);
        ret[ret.length - 1] = (byte) 0xbc;
        // This is the raw RSA transformation.
        return this.padToLength(this.performRsa(ret), (this.modulus.bitLength() + 7) / 8);

    }

    /**
     * EMSA-PSS signature verification.
     */
    public final boolean verifyPssSignature(byte[] input, Object digestSpecOrName, String mgfName,
            byte[] signature, int sLen) throws CryptoException {
        if (input == null) {
            throw new BadValueException(StringPool.formatFive(1084, 7, 0));
        }
        if (signature == null) {
            throw new BadValueException(StringPool.formatFive(1091, 12, 98));
        }
        if (mgfName == null || mgfName.length() == 0) {
            throw new BadValueException(StringPool.formatFive(1103, 11, 83));
        }
        if (this.modulus == null) {
            throw new CryptoException(StringPool.formatFive(1114, 23, 120));
        }
        int cLen = (this.modulus.bitLength() + 7) / 8;
        // Unlike verifyPkcs1, PSS verification requires the signature to be exactly cLen bytes.
        if (signature.length != cLen) {
            throw new CryptoException(StringPool.formatFive(1137, 18, 120));
        }
        // The signature is decoded with privateTransform; padToLength changes nothing when that
        // already returned cLen bytes.
        byte[] dataInt = this.padToLength(this.privateTransform(signature), cLen);
        int emBits = this.modulus.bitLength() - 1;
        DigestEngine digest = RsaEngine.toDigest(digestSpecOrName);
        int sLenLocal = sLen;
        int h = input.length;
        if (sLenLocal < 0) {
            sLenLocal = CryptoFactory.digestBits(digest) / 8;
        }
        int emlen = (emBits + 7) / 8;
        // Returns false early when the sizes cannot fit or when the last byte is not the BC
        // trailer.
        if (emlen < (h + sLenLocal + 2) || dataInt[dataInt.length - 1] != (byte) 0xbc) {
            return false;
        }
        int mod8 = this.modulus.bitLength() - 1;
        int msbBits = 7 & mod8;
        // Bits of dataInt[0] at or above msbBits must be zero. The byte is sign-extended to an
        // int, so any byte with its top bit set fails. For msbBits 0 (bit length 8k+1) the mask
        // 255 rejects any nonzero leading byte.
        if ((dataInt[0] & (255 << msbBits)) != 0) {
            return false;
        }
        // EM is the last emlen bytes; with a bit length of 8k+1 the leading byte checked above is 0.
        dataInt = java.util.Arrays.copyOfRange(dataInt, cLen - emlen, cLen);
        /*Decode*/
        /*DB*/
        byte[] db = new byte[emlen - h - 1];
        /*masked H*/
        byte[] h1 = new byte[h];
        // db takes the first emlen - h - 1 bytes, h1 takes the next h bytes, and the trailer is
        // the last byte.
        System.arraycopy(dataInt, 0, db, 0, db.length);
        System.arraycopy(dataInt, db.length, h1, 0, h1.length);
        KdfGenerator kdf = new KdfGenerator();
        try {
            kdf.setAlgorithm(mgfName);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
        // The mask is derived from the stored hash h1, mirroring encodePss.
        byte[] dbMask = kdf.derive(h1, db.length);
        for (int i = 0; i < db.length; i++) {
            db[i] = (byte) (db[i] ^ dbMask[i]);
        }

        // Uses the same high-bit clearing as encodePss, so bits outside emBits cannot disturb the
        // zero scan.
        if (msbBits > 0) {
            db[0] = (byte) (db[0] & (byte) (255 >> (8 - msbBits)));
        }
        int i = 0;
        // The scan stops at the first nonzero byte or at the last index, so the i++ below never
        // passes db.length.
        for (; db[i] == 0 && i < db.length - 1; i++) {
        }
        // That byte must be 01; an all-zero DB fails here.
        if (db[i++] != 1) {
            return false;
        }
        // With a positive sLen, the bytes after 01 must be exactly the salt; with sLen 0 this
        // check is skipped and the salt below is empty.
        if (sLenLocal > 0 && db.length - i != sLenLocal) {
            return false;
        }
        byte[] salt = new byte[sLenLocal];
        System.arraycopy(db, db.length - salt.length, salt, 0, salt.length);
        byte[] mPrime = new byte[h1.length];
        byte[] pad8 = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                 (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        // toDigest may return a caller-supplied DigestEngine as is, and the digest was already
        // resolved before this point; reset runs before M' is hashed.
        digest.reset();
        digest.update(pad8, 0, pad8.length);
        System.arraycopy(pad8, 0, mPrime, 0, pad8.length);
        digest.update(input, 0, input.length);
        System.arraycopy(input, 0, mPrime, 0, input.length);
        // H2 hashes eight zero bytes, then input, then salt: the same sequence as encodePss.
        digest.finish(salt, 0, salt.length);
        byte[] H2 = digest.output;
        // The comparison runs over h1.length, the input length, against the recomputed output.
        for (i = 0; i < h1.length; i++) {
            if (h1[i] != H2[i]) { // NOPMD
                return false;
            }
        }
        return true;
    }

    /**
     * Raw RSA with the publicExponent and modulus, or with the CRT values when present.
     */
    public final byte[] performRsa(byte[] inputData)
            throws CryptoException {
        // This guard accepts publicExponent with modulus, or p, q and qInv. The CRT branch also
        // needs dP and dQ, so p, q and qInv alone reach the throw below.
        if (!((this.publicExponent != null && this.modulus != null)
                || (this.p != null && this.q != null && this.qInv != null))) {
            throw new CryptoException(StringPool.formatFive(293, 50, 45));
        }
        BigInteger ci = new BigInteger(1, inputData);
        BigInteger result;
        // CRT is chosen whenever all five values are set, even when publicExponent is also
        // present. mod stays non-negative for a negative m1 - m2. Example with p 5, q 3, qInv 2,
        // dP and dQ 1 and input 7: m1 is 2, m2 is 1, h is 2, and the result is 1 + 3*2 = 7.
        if (this.dP != null && this.dQ != null && this.p != null && this.q != null && this.qInv != null) {
            // CRT version.
            /*m1 = c^dP mod p  */
            BigInteger m1 = ci.modPow(this.dP, this.p);
            /*m2 = c^dQ mod q  */
            BigInteger m2 = ci.modPow(this.dQ, this.q);
            /*h = qInv * (m1 - m2) mod p  */
            BigInteger h = m1.subtract(m2).multiply(this.qInv).mod(this.p);
            /*m = m2 + q * h  */
            result = m2.add(this.q.multiply(h));
        } else if (this.publicExponent != null && this.modulus != null) {
            result = ci.modPow(this.publicExponent, this.modulus);
        } else {
            throw new CryptoException(StringPool.formatFive(343, 50, 73));
        }
        // toByteArray adds a zero sign byte when the top bit is set, and only that single byte is
        // stripped: 0x80 arrives as {0x00, 0x80} and leaves as {0x80}. A zero result leaves as an
        // empty array, and no result is padded to the key width.
        byte[] resultBytes = result.toByteArray();
        if (resultBytes[0] == 0) {
            byte[] localBytes = new byte[resultBytes.length - 1];
            System.arraycopy(resultBytes, 1, localBytes, 0, localBytes.length);
            resultBytes = localBytes;
        }

        return resultBytes;
    }

    /**
     * If in is shorter than sz, pad it to sz using zeros.
     * @param in input.
     * @param sz size to pad to.
     * @return padded array.
     */
    public final byte[] padToLength(byte[] in, int sz) {
        // An array already at least sz long is returned as the same object, not copied.
        if (in.length < sz) {
            byte[] localBytes = new byte[sz];
            System.arraycopy(in, 0, localBytes, localBytes.length - in.length, in.length);
            in = localBytes;
        }
        return in;
    }

    /**
     * The cast to T is unchecked and erased at runtime, so the original Throwable passes through
     * without wrapping; the RuntimeException return type only lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
