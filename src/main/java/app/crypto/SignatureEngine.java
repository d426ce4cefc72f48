/*
 * Signs and verifies with elliptic curve keys held in the keys field, and generates, imports and
 * parses those keys. sign and verify are the entry points. A key with a private seed goes to
 * signInternal or verifyRaw for EdDSA, and only when prehashed is set. Any other key takes the
 * ECDSA path, which calls validateKeys and reads curve constants from the CardProfile that
 * keys.getParams() returns. The mutable fields encodingMode, useFastPath, context, prehashed and
 * strictFlag are shared state: they choose the hash reduction, the signature encoding, the EdDSA
 * variant and the key check, so they must be set before signing or verifying. Once finalized is
 * set, signing, verifying and generating a missing key all throw.
 */
package app.crypto;

import lombok.SneakyThrows;

// Elliptic curve signature engine for ECDSA over Weierstrass curves and
// EdDSA (Ed25519, Ed448). Also generates and imports keys and performs
// X25519/X448 scalar multiplication.
public class SignatureEngine extends Handle {

    public static final String labelCurveA = StringDecoder.decode(0, 17, 112);
    public static final String labelCurveB = StringDecoder.decode(17, 4, 100);
    public static final String labelCurveC = StringDecoder.decode(21, 4, 19);
    public static final String labelCurveD = StringDecoder.decode(25, 7, 53);

    static {
        // Decoded without keeping the result
        StringDecoder.decode(32, 16, 32);
    }

    public static final String algoCurveB = StringDecoder.decode(48, 8, 117);

    static {
        // Decoded without keeping the results
        StringDecoder.decode(56, 10, 50);
        StringDecoder.decode(66, 10, 118);
        StringDecoder.decode(76, 10, 30);
        StringDecoder.decode(86, 5, 94);
        StringDecoder.decode(91, 39, 19);
    }

    // Empty byte array sentinel
    public static byte[] emptyBytes = new byte[0];

    // Thrown when the secret or public key has the wrong length for signing
    public static final String secretKeyLengthError =
        StringDecoder.decode(1948, 24, 93);
    // Thrown when the public key has the wrong length for verification
    public static final String keyLengthError =
        StringDecoder.decode(1972, 31, 107);

    static {
        // Decoded without keeping the result
        StringDecoder.decode(2003, 31, 121);
    }

    // Thrown when the signature has the wrong length
    // (64 bytes for Ed25519, 114 bytes for Ed448)
    public static final String signatureLengthError =
        StringDecoder.decode(2034, 30, 105);
    // Thrown when a prehashed message is not exactly 64 bytes
    public static final String messageLengthError =
        StringDecoder.decode(2064, 23, 95);
    // Thrown when the context is longer than 255 bytes
    public static final String contextTooLongError =
        StringDecoder.decode(2087, 28, 71);

    // Ed25519 DOM2 prefix (RFC 8032) - plain mode
    public static final byte[] ed25519PrefixPlain = {
        0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31,
        0x39, 0x20, 0x6E, 0x6F, 0x20, 0x45, 0x64, 0x32, 0x35,
        0x35, 0x31, 0x39, 0x20, 0x63, 0x6F, 0x6C, 0x6C, 0x69,
        0x73, 0x69, 0x6F, 0x6E, 0x73, 0x00 };
    // Ed25519 DOM2 prefix (RFC 8032) - prehash mode
    public static final byte[] ed25519PrefixPhased = {
        0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31,
        0x39, 0x20, 0x6E, 0x6F, 0x20, 0x45, 0x64, 0x32, 0x35,
        0x35, 0x31, 0x39, 0x20, 0x63, 0x6F, 0x6C, 0x6C, 0x69,
        0x73, 0x69, 0x6F, 0x6E, 0x73, 0x01 };
    // Ed448 DOM4 prefix (RFC 8032) - plain mode
    public static final byte[] ed448PrefixPlain = {
        0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x00 };
    // Ed448 DOM4 prefix (RFC 8032) - Ed448ph mode
    public static final byte[] ed448PrefixPhased = {
        0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x01 };

    //----- Key material -----//

    public CurveKey keys = new CurveKey();

    /**
     * A value of 0 makes sign return r followed by s with no framing; any other value passes r and
     * s to CryptoFactory.joinHalves instead. The value 1, together with useFastPath, also switches
     * the hash step of sign from bit truncation to reduction modulo the order.
     */
    public int encodingMode = 0;
    /**
     * Passed unchanged to CurveKey.verify by both validateKeys and importKeys, so it decides how
     * keys are checked on the signing, verifying and import paths alike.
     */
    public boolean strictFlag = false;
    /**
     * Read only in the ECDSA hash step. sign uses reduction modulo n when this is set and
     * encodingMode is 1; verify uses it when this is set and CryptoFactory.splitPair accepted the
     * signature.
     */
    public boolean useFastPath = false;
    /**
     * EdDSA context bytes, at most 255. For Ed25519 outside prehash mode, a non-empty value
     * selects the context variant; Ed448 hashes the context in every mode. By default it shares
     * the static emptyBytes array.
     */
    public byte[] context = emptyBytes;
    /**
     * Selects the prehash variants in signInternal and verifyRaw, where the message must be
     * exactly 64 bytes. sign and verify refuse seeded keys unless this is set.
     */
    public boolean prehashed = false;

    // Once set, signing and verification are refused
    public boolean finalized = false;

    // Hashes two inputs and a message with the hash selected by type index;
    // indices 7 to 11 use a variant engine configured with outputData
    public static byte[] applyCipher(int hashTypeIndex,
                                     byte[] initialState, byte[] extraData,
                                     byte[] messageData, byte[] outputData) {
        // Map hash type index to spec string and create the
        // appropriate hash engine
        String specString = null;
        // Stays null for indices 0 to 6 and for the default case until the plain engine is created
        // after the switch.
        DigestEngine hashEngine = null;
        // True only for indices 7 to 11, whose engine is cast to MacEngine and given outputData as
        // its payload.
        boolean requiresPayloadInit = false;
        // Each index picks a decoded spec string. Negative values and values above 11 fall to the
        // default spec, which also gets a plain engine.
        switch (hashTypeIndex) {
            case 0:
                specString = StringDecoder.decode(1335, 4, 39);
                break;
            case 1:
                specString = StringDecoder.decode(1347, 6, 17);
                break;
            case 2:
                specString = StringDecoder.decode(1363, 6, 34);
                break;
            case 3:
                specString = StringDecoder.decode(1379, 6, 24);
                break;
            case 4:
                specString = StringDecoder.decode(1395, 3, 67);
                break;
            case 5:
                specString = StringDecoder.decode(1398, 3, 87);
                break;
            case 6:
                specString = StringDecoder.decode(1401, 3, 96);
                break;
            case 7:
                specString = StringDecoder.decode(1339, 8, 3);
                // The variant engine is created at once, so the plain createSpec call after the
                // switch is skipped for these indices.
                hashEngine = CryptoFactory.createSpecVariant(specString);
                requiresPayloadInit = true;
                break;
            case 8:
                specString = StringDecoder.decode(1353, 10, 94);
                hashEngine = CryptoFactory.createSpecVariant(specString);
                requiresPayloadInit = true;
                break;
            case 9:
                specString = StringDecoder.decode(1369, 10, 109);
                hashEngine = CryptoFactory.createSpecVariant(specString);
                requiresPayloadInit = true;
                break;
            case 10:
                specString = StringDecoder.decode(1385, 10, 44);
                hashEngine = CryptoFactory.createSpecVariant(specString);
                requiresPayloadInit = true;
                break;
            case 11:
                specString = StringDecoder.decode(1404, 7, 127);
                hashEngine = CryptoFactory.createSpecVariant(specString);
                requiresPayloadInit = true;
                break;
            default:
                specString = StringDecoder.decode(1411, 4, 38);
                break;
        }

        // Create a plain hash engine for all indices without a variant
        if (!requiresPayloadInit) {
            // outputData is not read on this path, so indices 0 to 6 and the default accept any
            // value for it, including null.
            hashEngine = CryptoFactory.createSpec(specString);
        }

        // Configure payload hash variant if applicable (hashTypeIndex 7-11)
        if (requiresPayloadInit) {
            ((MacEngine) hashEngine).setPayload(outputData);
        }

        // Feed both inputs into the hash engine, then finalize
        // with the message data
        int initialStateLen = initialState.length;
        // Order matters: initialState is hashed first, then extraData, and messageData goes to
        // finish as the last input, so swapping arguments changes the digest. All three arrays
        // must be non-null, because their lengths are read.
        hashEngine.update(initialState, 0, initialStateLen);
        System.arraycopy(initialState, 0, initialState, 0, initialStateLen);
        int extraDataLen = extraData.length;
        hashEngine.update(extraData, 0, extraDataLen);
        System.arraycopy(extraData, 0, extraData, 0, extraDataLen);
        hashEngine.finish(messageData, 0, messageData.length);
        // The digest is read through CryptoFactory.digest once finish has run; the engine is local
        // and is dropped after this call.
        return CryptoFactory.digest(hashEngine);
    }

    // Splits an encoded pair, pads or truncates both halves to the length
    // of the key type and joins them; returns the input if it cannot be split
    public static byte[] toRawSignature(byte[] keyData, int keyType) {
        // Split the encoded value into its two components
        ByteKeyPair splitResult = new ByteKeyPair();
        // When splitPair rejects the input, the same array reference is returned rather than a
        // copy, so callers cannot count on a fresh buffer.
        if (!CryptoFactory.splitPair(keyData, splitResult)) return keyData;

        // Pad or truncate both components to the length required by this key type
        int maxLength = CurveKey.typeLength(keyType);
        // typeLength gives one length per key type, and both components are resized to that same
        // length so the two halves of the output line up.
        splitResult.key =
                   CurveKey.resizeKey(splitResult.key, maxLength);
        splitResult.iv =
                   CurveKey.resizeKey(splitResult.iv, maxLength);

        // Concatenate the aligned components back into a single array
        byte[] concatenated =
                   new byte[splitResult.key.length + splitResult.iv.length];
        // The key component fills the front and the iv component the back. This is the same front
        // and back layout verify falls back to when splitPair does not accept a signature.
        System.arraycopy(splitResult.key, 0, concatenated, 0, splitResult.key.length);
        System.arraycopy(
            splitResult.iv, 0, concatenated, splitResult.key.length, splitResult.iv.length);
        return concatenated;
    }

    // Multiplies the key pair's public point by a scalar and returns the
    // x coordinate; X25519 and X448 keys use their own primitives
    public static byte[] scalarMult(byte[] scalar,
                                    CurveKey keyPair,
                                    boolean doubleFlag) throws CryptoException {
        // X25519 and X448 keys skip the curve profile and multiply against keyPair.publicBytes;
        // doubleFlag has no effect for them.
        if (keyPair.isX25519()) {
            // Allocate a 32-byte output for the X25519 shared secret
            byte[] result = new byte[32];
            CurveOps.x25519(scalar, keyPair.publicBytes, result);
            return result;
        }
        if (keyPair.isX448()) {
            // Allocate a 56-byte output for the X448 shared secret
            byte[] result = new byte[56];
            CurveOps.x448(scalar, keyPair.publicBytes, result);
            return result;
        }

        // Extract the curve parameters for this key type
        CardProfile profile = keyPair.getParams();

        // For all other keys the point comes from firstPart and secondPart and the constants from
        // the profile. Here they are read straight into BigInt values with fromBytesRange, whereas
        // sign and verify first pass the base point and coefficients through
        // CardProfile.decryptBlock.
        byte[] pointXBytes = keyPair.firstPart;
        byte[] pointYBytes = keyPair.secondPart;
        byte[] orderBytes = profile.keyE;
        byte[] primeBytes = profile.fileAid;
        byte[] coeffA = profile.keyA;
        byte[] coeffB = profile.keyB;
        int curveMode = profile.mode;
        int fieldType = profile.cipherMode;

        BigInt x0 = new BigInt();           // public point X
        BigInt x1 = new BigInt();           // public point Y
        BigInt coeffAValue = new BigInt();
        BigInt coeffBValue = new BigInt();
        BigInt orderValue = new BigInt();
        BigInt fieldValue = new BigInt();
        BigInt scalarValue = new BigInt();
        BigInt resultX = new BigInt();
        BigInt resultY = new BigInt();
        BigInt.fromBytesRange(pointXBytes, 0, pointXBytes.length, x0);
        BigInt.fromBytesRange(pointYBytes, 0, pointYBytes.length, x1);
        BigInt.fromBytesRange(orderBytes, 0, orderBytes.length, orderValue);
        BigInt.fromBytesRange(scalar, 0, scalar.length, scalarValue);
        BigInt.fromBytesRange(primeBytes, 0, primeBytes.length, fieldValue);
        BigInt.fromBytesRange(coeffA, 0, coeffA.length, coeffAValue);
        BigInt.fromBytesRange(coeffB, 0, coeffB.length, coeffBValue);

        // Multiply the scalar by the profile's key version
        if (doubleFlag && profile.keyVersion > 1) {
            // The scalar is copied so that each loop pass adds the original value rather than the
            // running sum. Adding scalarValue to itself would double it on every pass: keyVersion
            // 3 would then give four times the input instead of three.
            BigInt scalarClone = new BigInt();
            BigInt.copyFrom(scalarClone, scalarValue);
            // The loop runs keyVersion - 1 times, adding the original scalar each time. keyVersion
            // 4 adds it for i = 1, 2 and 3, giving four times the input. keyVersion 2 doubles the
            // scalar.
            for (int i = 1; i < profile.keyVersion; i++) {
                BigInt.add(scalarValue, scalarClone, scalarValue);
            }
        }

        // (resultX, resultY) = scalar * public point
        if (fieldType == 24577) {
            // Field type 24577 uses ladderStepA, which takes only coefficient a; 24578 uses
            // ladderStepB with both coefficients. Any other field type throws before an output is
            // built.
            CurveMath.ladderStepA(x0, x1, fieldValue, coeffAValue, scalarValue,
                    curveMode, resultX,
                    resultY);
        } else if (fieldType == 24578) {
            CurveMath.ladderStepB(x0, x1, coeffAValue, coeffBValue, fieldValue,
                    scalarValue, curveMode, resultX,
                    resultY);
        } else {
            throw new CryptoException(
                StringDecoder.decode(1318, 17, 117));
        }

        // size counts 32-bit words, so the width is four bytes per word: a 9-word x coordinate
        // gives a 36-byte array before slicing.
        int maxVal = resultX.size * 4;
        byte[] rawResult = CurveMath.toBytesFixed(resultX, maxVal);

        // Keep only the lower bytes that fit the curve's bit size
        int bitSize;
        // Field type 24578 takes its bit size from counterI; other types measure the bit length of
        // the prime stored in fileAid.
        if (profile.cipherMode == 24578) {
            bitSize = profile.counterI;
        } else {
            bitSize = CardProfile.bitLength(profile.fileAid);
        }
        // Rounds the bit size up to whole bytes: 256 bits give 32 bytes and 521 bits give 66.
        int numBytes = (bitSize + 7) >>> 3;
        if (rawResult.length > numBytes) {
            byte[] sliced = new byte[numBytes];
            // The trailing numBytes bytes are kept, so with 36 raw bytes and 32 wanted, bytes 4 to
            // 35 are returned. A raw array that is already short enough is returned as it is.
            System.arraycopy(rawResult, rawResult.length - numBytes, sliced, 0,
                             numBytes);
            return sliced;
        }
        return rawResult;
    }

    // Concatenates five byte arrays, handling nullable arrays
    public static byte[] concatFive(byte[] a, byte[] b,
                                    byte[] c, byte[] d,
                                    byte[] e) {
        // a, b and c must be non-null; d and e may be null and then count as zero length. Lengths
        // 3, 2, 0, null and 4 give a 9-byte result.
        byte[] res = new byte[a.length + b.length + c.length +
                              (d != null ? d.length : 0) +
                              (e != null ? e.length : 0)];
        // pos is the write offset and moves past each part after it is copied, so the parts land
        // back to back in argument order.
        int pos = 0;
        System.arraycopy(a, 0, res, pos, a.length);
        pos += a.length;
        System.arraycopy(b, 0, res, pos, b.length);
        pos += b.length;
        System.arraycopy(c, 0, res, pos, c.length);
        pos += c.length;
        if (d != null) { System.arraycopy(d, 0, res, pos, d.length); pos += d.length; }
        if (e != null) { System.arraycopy(e, 0, res, pos, e.length); }
        return res;
    }

    // Splits a byte array into two equal halves and recombines them
    // via CryptoFactory.joinHalves
    public static byte[] splitAndCombine(byte[] data) {
        // Integer division drops the last byte of an odd-length input: 65 bytes give two 32-byte
        // halves, and byte 64 is not used.
        int half = data.length / 2;
        byte[] upper = new byte[half];
        byte[] lower = new byte[half];
        System.arraycopy(data, 0, upper, 0, half);
        System.arraycopy(data, half, lower, 0, half);
        // joinHalves gets the front half first and the back half second, the same argument order
        // sign uses for r and s.
        return CryptoFactory.joinHalves(upper, lower);
    }

    // Signs the data with the loaded key material
    @Override
    public byte[] sign(byte[] data) throws CryptoException {
        // Keys with a private seed are signed by signInternal
        if (keys.hasSeed()) {
            // A seeded key is signed only in prehash mode. Without prehash mode the call throws
            // before any other check, including the finalized check.
            if (!prehashed) {
                throw new ProtocolException(
                    StringDecoder.decode(237, 39, 3));
            }
            // signInternal makes its own finalized and key-length checks and picks Ed25519 or
            // Ed448 from the key type.
            return signInternal(data);
        }
        // Checks on the ECDSA path run in this order: data, public point, private scalar,
        // finalized. A finalized engine with missing keys therefore reports the missing keys
        // first.
        if (data == null) throw new BadValueException(
            StringDecoder.decode(276, 7, 40));
        // The public point and the private scalar must be loaded
        if (keys.firstPart == null || keys.secondPart == null) {
            throw new CryptoException(
                StringDecoder.decode(283, 37, 87));
        }
        if (keys.inputBytes == null) {
            throw new CryptoException(
                StringDecoder.decode(320, 34, 20));
        }
        // Code 702 marks this finalized refusal; verify and generateKeyPair use the same code for
        // theirs.
        if (finalized) {
            throw new ProtocolException(
                702, StringDecoder.decode(924, 16, 80));
        }
        // Extract all curve parameters needed for signing
        CardProfile profile = keys.getParams();
        // Order, prime, coefficients and base point all come from the profile looked up from the
        // key type. Like the private scalar, none of them may be null or empty, and the check
        // below throws before any arithmetic.
        byte[] orderBytes = profile.keyE;
        byte[] primeBytes = profile.fileAid;
        byte[] scalarBytes = keys.inputBytes;
        byte[] coeffA = profile.keyA;
        byte[] coeffB = profile.keyB;
        byte[] baseXBytes = profile.keyC;
        byte[] baseYBytes = profile.keyD;
        int curveMode = profile.mode;
        int fieldType = profile.cipherMode;
        if (orderBytes == null || orderBytes.length == 0
                || primeBytes == null || primeBytes.length == 0
                || scalarBytes == null || scalarBytes.length == 0
                || coeffA == null || coeffA.length == 0
                || coeffB == null || coeffB.length == 0
                || baseXBytes == null || baseXBytes.length == 0
                || baseYBytes == null || baseYBytes.length == 0) {
            throw new CryptoException(
                StringDecoder.decode(1071, 17, 109));
        }
        // Validate the key material and the curve profile
        validateKeys();
        BigInt hashValue = new BigInt();     // message hash e
        BigInt baseX = new BigInt();         // base point X
        BigInt baseY = new BigInt();         // base point Y
        BigInt coeffAValue = new BigInt();
        BigInt coeffBValue = new BigInt();
        BigInt orderValue = new BigInt();    // order n
        BigInt primeValue = new BigInt();    // field modulus
        BigInt privateValue = new BigInt();  // private scalar d
        BigInt rValue = new BigInt();
        BigInt sVal = new BigInt();
        BigInt pointX = new BigInt();
        BigInt pointY = new BigInt();
        BigInt nonce = new BigInt();         // random nonce k
        BigInt nonceInverse = new BigInt();
        BigInt remainder = new BigInt();
        // The prime and the order are read directly, but the base point and both coefficients pass
        // through CardProfile.decryptBlock with primeValue before the ladder uses them.
        BigInt.fromBytesRange(primeBytes, 0, primeBytes.length, primeValue);
        BigInt.fromBytesRange(orderBytes, 0, orderBytes.length, orderValue);
        CardProfile.decryptBlock(baseXBytes, primeValue, baseX);
        CardProfile.decryptBlock(baseYBytes, primeValue, baseY);
        CardProfile.decryptBlock(coeffA, primeValue, coeffAValue);
        CardProfile.decryptBlock(coeffB, primeValue, coeffBValue);
        // byteLen is the order's size in bytes and sets the width of r and s. A 256-bit order
        // gives 32, so encodingMode 0 yields a 64-byte signature.
        int byteLen = (BigInt.bitLength(orderValue) + 7) >> 3;
        BigInt.fromBytesRange(data, 0, data.length, hashValue);
        BigInt.fromBytesRange(scalarBytes, 0, scalarBytes.length, privateValue);
        // Reduce the hash modulo n, or truncate it to the bit length of n
        if (encodingMode == 1 && useFastPath) {
            // In the reduction mode a hash that is not above n is kept as it is; a larger one is
            // replaced by the remainder that BigInt.divide leaves.
            if (BigInt.isGreater(hashValue, orderValue)) {
                BigInt.divide(hashValue, orderValue, remainder);
                BigInt.copyFrom(hashValue, remainder);
            }
        } else {
            // Truncation keeps the leftmost bits of the hash. A 64-byte hash has 512 bits, so
            // against a 256-bit order n is 256 and the value is shifted right by 256 bits. A hash
            // no longer than the order is left untouched.
            int msgBits = data.length << 3;
            int n = msgBits - BigInt.bitLength(orderValue);
            if (n > 0) BigInt.shiftRight(hashValue, n);
        }
        byte[] rBytes;
        byte[] sBytes;
        // Pick a random nonce k, compute r = x([k]G) mod n and retry while r is zero
        do {
            // The nonce gets (byteLen + 3) >> 2 random words, enough to cover byteLen bytes: 32
            // bytes need 8 words and 66 bytes need 17.
            BigInt.fillRandom(nonce, (byteLen + 3) >> 2);
            // Reducing modulo n puts the nonce below the order. The branch below handles a zero
            // remainder; any other remainder becomes k directly.
            BigInt.divide(nonce, orderValue, remainder);
            if (BigInt.isZero(remainder)) {
                // nonce = remainder + 1, carried across words
                int sLen = remainder.size;
                if (sLen > BigInt.CAPACITY) throw new CryptoException(BigInt.overflowMessage);
                nonce.size = sLen;
                if (remainder.size != 0) {
                    int[] words = remainder.words;
                    if ((words[0] & 0xFFFFFFFFL) > 0xFFFFFFFFL - (1 & 0xFFFFFFFFL)) {
                        nonce.words[0] = words[0] + 1;
                        int ci = 1;
                        int remainderSize;
                        while (true) {
                            remainderSize = remainder.size;
                            if (ci >= remainderSize || remainder.words[ci] != -1) {
                                break;
                            }
                            nonce.words[ci] = 0;
                            ci++;
                        }
                        if (ci < remainderSize) {
                            nonce.words[ci] = remainder.words[ci] + 1;
                        } else {
                            int nonceSize = nonce.size;
                            if (nonceSize >= BigInt.CAPACITY) throw new CryptoException(BigInt.overflowMessage);
                            nonce.words[ci] = 1;
                            nonceSize++;
                            nonce.size = nonceSize;
                        }
                    } else {
                        nonce.words[0] = words[0] + 1;
                        for (int ci = 1; ci < remainder.size; ci++) {
                            nonce.words[ci] = remainder.words[ci];
                        }
                    }
                }
            } else BigInt.copyFrom(nonce, remainder);
            // [k]G = (pointX, pointY)
            if (fieldType == 24577) {
                // pointX and pointY receive [k]G. Only pointX is needed for r, so both are free to
                // serve as scratch once the loop ends.
                CurveMath.ladderStepA(baseX, baseY, primeValue, coeffAValue, nonce, curveMode, pointX, pointY);
            } else if (fieldType == 24578) {
                CurveMath.ladderStepB(baseX, baseY, coeffAValue, coeffBValue, primeValue, nonce, curveMode, pointX, pointY);
            } else throw new CryptoException(
                StringDecoder.decode(1088, 17, 72));

            // r is the remainder of x([k]G) divided by n. A zero r sends the loop back for a fresh
            // random nonce, so the loop only ends with a non-zero r.
            BigInt.divide(pointX, orderValue, rValue);
        } while (BigInt.isZero(rValue));
        // s = k^(-1) * (e + d*r) mod n
        BigInt.modInverse(nonce, orderValue, remainder, nonceInverse);
        // These steps must stay in this order because pointY and pointX are reused as temporaries.
        // d times r goes into pointY, adding e puts the sum in pointX, multiplying by the nonce
        // inverse puts the product back in pointY, and the final reduction writes s.
        BigInt.multiply(privateValue, rValue, pointY);
        BigInt.add(pointY, hashValue, pointX);
        BigInt.multiply(pointX, nonceInverse, pointY);
        BigInt.divide(pointY, orderValue, sVal);
        // Convert signature components (r, s) to fixed-length byte arrays
        rBytes = CurveMath.toBytesFixed(rValue, byteLen);
        sBytes = CurveMath.toBytesFixed(sVal, byteLen);
        // Concatenate r and s, or join them with the configured encoding
        byte[] result;
        // With encodingMode 0 the result is r followed by s with no framing, for example 64 bytes
        // when byteLen is 32. verify splits such a value in the middle when splitPair does not
        // accept it.
        if (encodingMode == 0) {
            result = new byte[rBytes.length + sBytes.length];
            System.arraycopy(rBytes, 0, result, 0, rBytes.length);
            System.arraycopy(sBytes, 0, result, rBytes.length, sBytes.length);
        } else result = CryptoFactory.joinHalves(rBytes, sBytes);
        return result;
    }

    // Generates a key pair for the configured key type if no complete key is
    // loaded, then returns a copy of the engine's key material
    @Override
    @SneakyThrows
    public CurveKey generateKeyPair(boolean resetKeys) {
        CurveKey result;
        // Generation happens only when the loaded key is incomplete. A complete key is returned as
        // a copy without the finalized flag being consulted.
        if (!keys.isComplete()) {
            // A finalized engine refuses to generate: standard key types get a ProtocolException
            // with code 702, and other types a ProtocolException without that code.
            if (finalized) {
                if (keys.isStandardType()) {
                    throw new ProtocolException(702,
                            StringDecoder.decode(956, 16, 125));
                }
                throw new ProtocolException(
                        StringDecoder.decode(173, 27, 18));
            }
            // The type id set through setKeyType, parseKey or an import picks the curve family.
            // Ids 0, 1, 2 and 7 to 10 take the Weierstrass branch, and every other id takes the
            // default branch.
            int type = keys.typeId;
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 7: case 8: case 9: case 10:
                        // Weierstrass curves: random private scalar and its public point
                        CurveKey ecResult = new CurveKey();
                        // typeId is set on the new key before getParams is called, so the profile
                        // that is read matches the requested type.
                        ecResult.typeId = type;
                        CardProfile profile = ecResult.getParams();
                        BigInt baseX = new BigInt();
                        BigInt baseY = new BigInt();
                        BigInt coeffAValue = new BigInt();
                        BigInt coeffBValue = new BigInt();
                        BigInt orderValue = new BigInt();
                        BigInt primeValue = new BigInt();
                        BigInt privateValue = new BigInt();
                        BigInt pointX = new BigInt();
                        BigInt pointY = new BigInt();
                        BigInt randomValue = new BigInt();
                        byte[] fieldBytes = profile.fileAid;
                        BigInt.fromBytesRange(fieldBytes, 0, fieldBytes.length, primeValue);
                        byte[] orderBytes = profile.keyE;
                        BigInt.fromBytesRange(orderBytes, 0, orderBytes.length, orderValue);
                        // As in sign and verify, the base point and coefficients go through
                        // decryptBlock with the prime, while the order and the prime are read raw.
                        CardProfile.decryptBlock(profile.keyC, primeValue, baseX);
                        CardProfile.decryptBlock(profile.keyD, primeValue, baseY);
                        CardProfile.decryptBlock(profile.keyA, primeValue, coeffAValue);
                        CardProfile.decryptBlock(profile.keyB, primeValue, coeffBValue);
                        // Draw a private scalar below the order until it is non-zero
                        do {
                            // fillRandom draws as many words as the order has, and the remainder
                            // modulo n is the candidate. The loop therefore exits only with a
                            // scalar in the range 1 to n - 1.
                            BigInt.fillRandom(randomValue, orderValue.size);
                            BigInt.divide(randomValue, orderValue, privateValue);
                        } while (BigInt.isZero(privateValue));

                        // The private scalar is stored at the order's byte width, for example 32
                        // bytes for a 256-bit order.
                        int byteLen = (CardProfile.bitLength(profile.keyE) + 7) >>> 3;
                        int fieldType = profile.cipherMode;
                        int byteLen2;
                        // For 24577 the public coordinates take the full byte width of the prime.
                        // For 24578 the width is computed with one bit less, so a 233-bit field
                        // gives 30 bytes in the first case and 29 in the second. Any other field
                        // type throws before a key is stored.
                        if (fieldType == 24577) {
                            byteLen2 =
                                    (CardProfile.bitLength(profile.fileAid) + 7) >>> 3;
                            CurveMath.ladderStepA(baseX, baseY, primeValue, coeffAValue,
                                                   privateValue, profile.mode, pointX, pointY);
                        } else {
                            if (fieldType != 24578) {
                                throw new CryptoException(
                                        StringDecoder.decodeAlt(134, 17, 77));
                            }
                            byteLen2 =
                                    (CardProfile.bitLength(profile.fileAid) + 7 - 1) >>> 3;
                            CurveMath.ladderStepB(baseX, baseY, coeffAValue,
                                                               coeffBValue, primeValue,
                                                               privateValue, profile.mode, pointX,
                                                               pointY);
                        }
                        // Store the private scalar and the public point coordinates
                        ecResult.inputBytes = CurveMath.toBytesFixed(
                                privateValue, byteLen);
                        // firstPart and secondPart hold the public point's x and y, the same
                        // fields that sign, verify and scalarMult read back later.
                        ecResult.firstPart = CurveMath.toBytesFixed(
                                pointX, byteLen2);
                        ecResult.secondPart = CurveMath.toBytesFixed(
                                pointY, byteLen2);
                        result = ecResult;
                    break;
                default:
                    // Edwards and Montgomery keys
                    CurveKey standardResult = new CurveKey();
                    // For Edwards and Montgomery types no curve profile is used. The private value
                    // is random bytes of the key length, and the public value is derived from it.
                    standardResult.typeId = type;
                    // Allocate private and public key byte arrays
                    // sized to the key length
                    int len = standardResult.getLength();
                    standardResult.privateBytes = new byte[len];
                    standardResult.publicBytes = new byte[len];
                    CryptoFactory.nextBytes(standardResult.privateBytes);
                    // Clamp X25519 and X448 private keys
                    if (standardResult.isX25519()) {
                        // X25519 clamping clears the low three bits of byte 0, then sets bit 6 and
                        // clears bit 7 of byte 31.
                        standardResult.privateBytes[0] &= (byte) 0xF8;
                        standardResult.privateBytes[31] |= 0x40;
                        standardResult.privateBytes[31] &= 0x7F;
                    } else if (standardResult.isX448()) {
                        // X448 clamping clears the low two bits of byte 0 and sets the top bit of
                        // byte 55.
                        standardResult.privateBytes[0] &= (byte) 0xFC;
                        standardResult.privateBytes[55] |= 0x80;
                    }
                    // Derive the public key from the private key
                    if (standardResult.isEd25519()) {
                        // Ed25519 and Ed448 seeds are not clamped here; signInternal clamps the
                        // hash of the seed instead.
                        CurveKey.deriveEd25519(standardResult.privateBytes, standardResult.publicBytes);
                    } else if (standardResult.isEd448()) {
                        CurveKey.deriveEd448(standardResult.privateBytes, standardResult.publicBytes);
                    } else if (standardResult.isX25519()) {
                        CurveKey.deriveX25519(standardResult.privateBytes, standardResult.publicBytes);
                    } else if (standardResult.isX448()) {
                        CurveKey.deriveX448(standardResult.privateBytes, standardResult.publicBytes);
                    } else {
                        // A type that matches none of the four families throws here, so keys is
                        // not replaced.
                        throw new ProtocolException(StringDecoder.decodeAlt(151, 24, 127));
                    }
                    result = standardResult;
                    break;
            }
            // keys changes only to a freshly generated key. Every call returns a new CurveKey
            // filled by copyFrom, never the engine's own object.
            keys = result;
        }
        // resetKeys is used only here and is passed unchanged to copyFrom.
        CurveKey promoted = new CurveKey();
        promoted.copyFrom(keys, resetKeys);
        return promoted;
    }

    // Checks that the curve profile is complete and valid and that the key
    // material passes its own check
    public final void validateKeys() throws CryptoException {
        boolean valid = false;
        // When getParams returns null, valid stays false, and the method throws the profile error
        // without checking the key material.
        boolean isWeierstrass = keys.getParams() != null;
        if (isWeierstrass) {
            CardProfile profile = keys.getParams();
            // profileIndex must lie in the range 0 to 80 inclusive; outside that range the other
            // profile fields are not inspected.
            boolean profileValid = profile.profileIndex >= 0 && profile.profileIndex <= 80;
            if (profileValid) {
                // Cipher mode must be 0x6001 or 0x6002, curve mode in 0x6100..0x610A,
                // and all parameter fields must be non-empty
                valid = (profile.cipherMode == 24577 || profile.cipherMode == 24578)
                        && profile.mode >= 24832 && profile.mode <= 24842
                        && profile.keyA.length != 0 && profile.keyB.length != 0
                        && profile.fileAid.length != 0 && profile.keyE.length != 0
                        && profile.keyC.length != 0 && profile.keyD.length != 0;
            }
        }
        // The key material is checked only after the profile passes. The two failures carry
        // different messages, so the message tells which check failed.
        if (valid) {
            valid = keys.verify(strictFlag);
            if (!valid)
                throw new CryptoException(
                    StringDecoder.decode(1053, 18, 28));
        } else
            throw new CryptoException(
                StringDecoder.decode(1029, 24, 106));
    }

    /**
     * Changes only the type id. Loaded coordinates, scalar and seed stay as they are, so later
     * calls see the new type alongside the old bytes.
     */
    @Override
    public void setKeyType(int keychain) {
        keys.typeId = keychain;
    }

    // Validates that key material is loaded and that the given key is
    // complete and of the same type
    public final void checkKeyMatch(CurveKey input) throws CryptoException {
        // Checks run in this order: engine key loaded, input present and complete, equal type ids.
        // Each failure throws with its own message.
        if (!keys.hasInput()) {
            throw new CryptoException(
                StringDecoder.decode(559, 47, 49));
        }
        if (input == null || !input.isComplete()) throw new CryptoException(
                                      StringDecoder.decode(606, 24, 52));
        if (keys.typeId != input.typeId) throw new CryptoException(
                                          StringDecoder.decode(630, 53, 55));
    }

    // EdDSA signature verification for Ed25519 and Ed448 with
    // DOM2/DOM4 contexts
    @Override
    public boolean verifyRaw(byte[] message, byte[] signature) throws CryptoException {
        // A finalized engine throws here rather than returning false.
        if (finalized) {
            throw new CryptoException(
                StringDecoder.decode(1918, 30, 60));
        }
        // The public key must be loaded with the key type's length
        if (keys.publicBytes == null || keys.publicBytes.length != keys.getLength()) return false;

        // ─── Ed25519 RFC 8032 Verification ───

        if (keys.isEd25519()) {
            // A signature that is not 64 bytes is rejected with false, not with an exception.
            if (signature.length != 64) return false;

            // Prehash mode takes priority over the context test: with prehashed set, the context
            // is hashed even when it is empty, using the prefix whose last byte is 0x01.
            if (prehashed) {
                // Ed25519ph: the message is a 64-byte digest
                int msgLen = message.length;
                byte[] ctx = context;
                byte[] pubKey = keys.publicBytes;

                // A wrong key length or context length throws, while an undecodable public key or
                // bad S bits return false.
                if (pubKey.length != 32) throw new CryptoException(keyLengthError);
                if (signature.length != 64) throw new CryptoException(signatureLengthError);
                if (ctx.length > 255)
                    throw new CryptoException(contextTooLongError);

                Quad A = new Quad();
                Quad registers = new Quad();

                // The top three bits of byte 63, the last byte of S, must be clear, and
                // decodePoint must accept the public key into A; otherwise the signature is
                // invalid.
                if ((signature[63] & 0xE0) != 0 || !CurveOps.decodePoint(A, pubKey)) {
                    return false;
                }

                DigestEngine specCompliant = CryptoFactory.createSpec(
                    StringDecoder.decode(2145, 6, 114));

                // In prehash mode the message must be the 64-byte digest; any other length throws
                // instead of returning false.
                if (msgLen != 64)
                    throw new CryptoException(messageLengthError);

                byte[] combined = new byte[msgLen];
                System.arraycopy(message, 0, combined, 0, msgLen);

                // sBytes receives bytes 32 to 63 of the signature, the S half. R stays in bytes 0
                // to 31 and is what computedR is compared with.
                byte[] sBytes = new byte[32];
                System.arraycopy(signature, 32, sBytes, 0, 32);

                // The context length is encoded with CodecUtil.intToMinimalBytes and hashed
                // between the domain prefix and the context bytes.
                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);

                // h = H(prefix || len(ctx) || ctx || R || A || M)
                {
                    byte[] prefix = ed25519PrefixPhased;
                    // absorb starts the hash with the domain prefix, so it has to come before
                    // every update call that follows.
                    specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);
                }
                int ctxLenBytesLen = ctxLenBytes.length;
                specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                int ctxLen = ctx.length;
                specCompliant.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                // Only the first 32 signature bytes, R, and the 32-byte public key go into h; S is
                // kept out of the hash.
                specCompliant.update(signature, 0, 32); // R
                System.arraycopy(signature, 0, signature, 0, 32);
                specCompliant.update(pubKey, 0, 32); // A
                System.arraycopy(pubKey, 0, pubKey, 0, 32);
                // finish takes the digest copy as the last input and leaves the hash in
                // specCompliant.output, which is read next.
                specCompliant.finish(combined, 0, combined.length);

                byte[] output = specCompliant.output;

                CurveOps.pruneScalar(output);

                // Recompute R from S, h and A and compare it with the signature's R
                CurveOps.baseMinusScaledPoint(registers, output, A, sBytes);
                // computedR receives the encoding of the point rebuilt from S, h and A; it must
                // equal the signature's R byte for byte.
                byte[] computedR = new byte[32];
                CurveOps.encodeScalar(computedR, registers);

                // The loop stops at the first differing byte, so the result is true only when all
                // 32 bytes match.
                boolean rMatches = true;
                for (int j = 0; j < 32; j++) {
                    if (computedR[j] != signature[j]) {
                        rMatches = false;
                        break;
                    }
                }

                return rMatches;
            }
            byte[] ctx = context;
            // Outside prehash mode, a null or empty context falls through to plain Ed25519, and a
            // non-empty one selects the context variant with the prefix ending in 0x00.
            if (ctx != null && ctx.length != 0) {
                // Ed25519ctx: hash with the context
                int msgLen = message.length;
                byte[] sig = signature;
                byte[] pubKey = keys.publicBytes;

                if (pubKey.length != 32) throw new CryptoException(keyLengthError);
                if (sig.length != 64) throw new CryptoException(signatureLengthError);
                if (ctx.length == 0 || ctx.length > 255)
                    throw new CryptoException(contextTooLongError);

                Quad A = new Quad();
                Quad registers = new Quad();

                DigestEngine specCompliant = CryptoFactory.createSpec(
                    StringDecoder.decode(2139, 6, 110));

                if ((sig[63] & 0xE0) != 0 || !CurveOps.decodePoint(A, pubKey)) {
                    return false;
                }

                byte[] sBytes = new byte[32];
                System.arraycopy(sig, 32, sBytes, 0, 32);

                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);

                // h = H(prefix || len(ctx) || ctx || R || A || M)
                {
                    byte[] prefix = ed25519PrefixPlain;
                    specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);
                }
                int ctxLenBytesLen = ctxLenBytes.length;
                specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                int ctxLen = ctx.length;
                specCompliant.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                specCompliant.update(sig, 0, 32); // R
                System.arraycopy(sig, 0, sig, 0, 32);
                specCompliant.update(pubKey, 0, 32); // A
                System.arraycopy(pubKey, 0, pubKey, 0, 32);
                // Unlike the prehash branch, the message itself, of any length, is the last hash
                // input here.
                specCompliant.finish(message, 0, msgLen);

                byte[] output = specCompliant.output;

                CurveOps.pruneScalar(output);

                // Recompute R from S, h and A and compare it with the signature's R
                CurveOps.baseMinusScaledPoint(registers, output, A, sBytes);
                byte[] computedR = new byte[32];
                CurveOps.encodeScalar(computedR, registers);

                boolean rMatches = true;
                for (int j = 0; j < 32; j++) {
                    if (computedR[j] != sig[j]) {
                        rMatches = false;
                        break;
                    }
                }

                return rMatches;
            }
            // Plain Ed25519: h = H(R || A || M)
            int msgLen = message.length;
            byte[] sig = signature;
            byte[] pubKey = keys.publicBytes;

            if (pubKey.length != 32) throw new CryptoException(keyLengthError);
            if (sig.length != 64) throw new CryptoException(signatureLengthError);

            Quad A = new Quad();
            Quad registers = new Quad();

            DigestEngine specCompliant = CryptoFactory.createSpec(
                StringDecoder.decode(2133, 6, 86));

            // The same S-bit check and public-key decoding as in the context branches decide an
            // early false.
            if ((sig[63] & 0xE0) != 0 || !CurveOps.decodePoint(A, pubKey)) {
                return false;
            }

            byte[] sBytes = new byte[32];
            System.arraycopy(sig, 32, sBytes, 0, 32);
            specCompliant.update(sig, 0, 32); // R
            System.arraycopy(sig, 0, sig, 0, 32);
            specCompliant.update(pubKey, 0, 32); // A
            System.arraycopy(pubKey, 0, pubKey, 0, 32);
            specCompliant.finish(message, 0, msgLen);

            byte[] output = specCompliant.output;

            CurveOps.pruneScalar(output);

            // Recompute R from S, h and A and compare it with the signature's R
            CurveOps.baseMinusScaledPoint(registers, output, A, sBytes);
            byte[] computedR = new byte[32];
            CurveOps.encodeScalar(computedR, registers);

            boolean rMatches = true;
            for (int j = 0; j < 32; j++) {
                if (computedR[j] != sig[j]) {
                    rMatches = false;
                    break;
                }
            }

            return rMatches;
        }

        // ─── Ed448 RFC 8032 Verification ───

        if (keys.isEd448()) {
            // Ed448 signatures are 114 bytes: a 57-byte R followed by a 57-byte S.
            if (signature.length != 114) return false;

            // h = SHAKE-style hash of (dom4(f,C) || R || A || M),
            // then compare [S]B with R + [h]A
            if (prehashed) {
                int msgLen = message.length;
                byte[] ctx = context;
                byte[] pubKey = keys.publicBytes;
                byte[] sig = signature;

                // Ed448 public keys are 57 bytes. A wrong key length throws, while bad signature
                // content returns false.
                if (pubKey.length != 57) throw new CryptoException(keyLengthError);
                if (sig.length != 114) throw new CryptoException(signatureLengthError);
                if (ctx.length > 255) throw new CryptoException(contextTooLongError);

                FieldElement Z = new FieldElement();
                FieldElement X = new FieldElement();
                FieldElement Y = new FieldElement();
                ProjectiveElement P = new ProjectiveElement();
                CompressedPoint origCompressed = new CompressedPoint();
                CompressedPoint cmpCompressed = new CompressedPoint();

                // The last byte of S must be zero. signInternal writes S as 56 bytes and sets byte
                // 113 to zero, so its output passes this test.
                if (sig[113] != 0) {
                    return false;
                }

                // A public key or R that decodeCompressed rejects makes the signature invalid
                // instead of throwing.
                if (!CurveOps.decodeCompressed(origCompressed, pubKey)) {
                    return false;
                }

                if (!CurveOps.decodeCompressed(cmpCompressed, sig)) {
                    return false;
                }

                // S is taken from bytes 57 to 113 and decoded into 14 words; a zero result from
                // decodeField makes the method return false.
                byte[] sBytes = new byte[57];
                int[] s = new int[14];
                System.arraycopy(sig, 57, sBytes, 0, 57);
                if (CurveOps.decodeField(s, sBytes) == 0) {
                    return false;
                }

                Shake256Digest specCompliant = new Shake256Digest();

                // Ed448ph needs the 64-byte prehash digest as the message; any other length
                // throws.
                if (msgLen != 64) throw new CryptoException(messageLengthError);

                byte[] message2 = new byte[msgLen];
                System.arraycopy(message, 0, message2, 0, msgLen);

                {
                    specCompliant.reset();
                    // 912 bits is 114 bytes, the hash length that Ed448 uses for h and for the
                    // expanded key.
                    specCompliant.lengthBits = 912;
                }

                byte[] prefix = ed448PrefixPhased;
                specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);
                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);
                int ctxLenBytesLen = ctxLenBytes.length;
                specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                int ctxLen = ctx.length;
                specCompliant.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                specCompliant.update(sig, 0, 57); // R
                System.arraycopy(sig, 0, sig, 0, 57);
                specCompliant.update(pubKey, 0, 57); // A
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                specCompliant.finish(message2, 0, message2.length);
                // The SHAKE output is read through CryptoFactory.digest and decoded by decodeLong
                // into the 14-word h used in the point check.
                byte[] output = CryptoFactory.digest(specCompliant);
                int[] output2 = new int[14];
                int[] decodedS = new int[14];
                CurveOps.decodeLong(output2, output, output.length);
                CurveOps.decodeField(decodedS, sig);

                CurveOps.multiplyBase(Z, s, 448);   // Z = [S]B
                CurveOps.toField(X, origCompressed);   // X = A
                CurveOps.mulField(X, output2);         // X = [h]A
                CurveOps.toField(Y, cmpCompressed);    // Y = R
                CurveOps.toProjective(P, Y);
                CurveOps.fromProjective(X, P);         // X = [h]A + R
                CurveOps.clearField(Z);
                CurveOps.clearField(X);

                return CurveOps.pointsEqual(X, Z);
            } else {
                // The plain Ed448 branch differs from the prehash one in its domain prefix and in
                // hashing the message itself rather than a 64-byte digest.
                int msgLen = message.length;
                byte[] ctx = context;
                byte[] pubKey = keys.publicBytes;
                byte[] sig = signature;

                if (pubKey.length != 57) throw new CryptoException(keyLengthError);
                if (sig.length != 114) throw new CryptoException(signatureLengthError);
                // Ed448 has no separate no-context variant: an empty context is still hashed
                // together with its length.
                if (ctx.length > 255) throw new CryptoException(contextTooLongError);

                FieldElement Z = new FieldElement();
                FieldElement X = new FieldElement();
                FieldElement Y = new FieldElement();
                ProjectiveElement P = new ProjectiveElement();
                CompressedPoint origCompressed = new CompressedPoint();
                CompressedPoint cmpCompressed = new CompressedPoint();

                if (sig[113] != 0) {
                    return false;
                }

                // Decode public key A
                if (!CurveOps.decodeCompressed(origCompressed, pubKey)) {
                    return false;
                }

                // Decode R from the start of the signature
                if (!CurveOps.decodeCompressed(cmpCompressed, sig)) {
                    return false;
                }

                // Decode S from 57 bytes
                byte[] sBytes = new byte[57];
                int[] s = new int[14];
                System.arraycopy(sig, 57, sBytes, 0, 57);
                if (CurveOps.decodeField(s, sBytes) == 0) {
                    return false;
                }

                DigestEngine specCompliant = new Shake256Digest();

                {
                    specCompliant.lengthBits = 912;
                }

                // Feed prefix: dom4(f,C) = "SigEd448" || octets(f) || octets(len(C)) || C
                byte[] prefix = ed448PrefixPlain;
                specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);

                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);
                int ctxLenBytesLen = ctxLenBytes.length;
                specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                int ctxLen = ctx.length;
                specCompliant.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                // Feed R (first 57 bytes) and A (public key)
                specCompliant.update(sig, 0, 57); // R bytes
                System.arraycopy(sig, 0, sig, 0, 57);
                specCompliant.update(pubKey, 0, 57); // A bytes
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                specCompliant.finish(message, 0, msgLen);

                // Get hash and decode it as an integer h
                byte[] output = CryptoFactory.digest(specCompliant);
                int[] output2 = new int[14];
                CurveOps.decodeLong(output2, output, output.length);
                CurveOps.decodeField(new int[14], sig);

                CurveOps.multiplyBase(Z, s, 448);   // Z = [S]B
                CurveOps.toField(X, origCompressed);   // X = A
                CurveOps.mulField(X, output2);         // X = [h]A
                CurveOps.toField(Y, cmpCompressed);    // Y = R
                CurveOps.toProjective(P, Y);
                CurveOps.fromProjective(X, P);         // X = [h]A + R
                CurveOps.clearField(Z);
                CurveOps.clearField(X);

                return CurveOps.pointsEqual(X, Z);
            }
        }

        // Keys that are neither Ed25519 nor Ed448 give false rather than an exception.
        return false;
    }

    // EdDSA signing for Ed25519 and Ed448 with the loaded private key,
    // optional context and prehash mode
    public byte[] signInternal(byte[] message) throws CryptoException {
        // Checks run finalized first, then key presence with equal private and public lengths,
        // then the per-curve key lengths.
        if (finalized) {
            throw new CryptoException(
                StringDecoder.decode(1854, 30, 58));
        }
        // Both halves of the key pair must be loaded and of equal length; further down, Ed25519
        // needs 32 bytes for each and Ed448 needs 57.
        if (keys.privateBytes == null || keys.publicBytes == null
                || keys.privateBytes.length != keys.publicBytes.length) {
            throw new CryptoException(
                StringDecoder.decode(1884, 17, 119));
        }

        // ─── Ed25519 RFC 8032 Sign ───

        if (keys.isEd25519()) {
            // The 64-byte signature is built in place, with R in bytes 0 to 31 and S in bytes 32
            // to 63.
            byte[] sig = new byte[64];
            // As in verifyRaw, prehash mode takes priority over the context test, and the context
            // is hashed even when it is empty.
            if (prehashed) {
                byte[] ctx = context;

                int msgLen = message.length;
                byte[] pubKey = keys.publicBytes;
                byte[] pvtKey = keys.privateBytes;

                // A private or public key of the wrong length throws secretKeyLengthError,
                // whichever half is wrong.
                if (pvtKey.length != 32 || pubKey.length != 32) {
                    throw new CryptoException(secretKeyLengthError);
                }
                if (ctx.length > 255) {
                    throw new CryptoException(contextTooLongError);
                }

                Quad r = new Quad();
                DigestEngine specCompliant =
                    CryptoFactory.createSpec(
                        StringDecoder.decode(2127, 6, 60));

                // Ed25519ph: the message must be a 64-byte digest
                if (msgLen != 64)
                    throw new CryptoException(messageLengthError);

                byte[] combined = new byte[msgLen];
                System.arraycopy(message, 0, combined, 0, msgLen);
                // hashKey expands the seed. Its first 32 bytes are clamped into the secret scalar,
                // and bytes 32 to 63 serve as the nonce prefix.
                byte[] clamped = specCompliant.hashKey(pvtKey, 0, pvtKey.length);
                // Clamping clears the low three bits of byte 0, and clears bit 7 while setting bit
                // 6 of byte 31. A byte 31 of 0xFF becomes 0x7F.
                clamped[0] &= 0xF8;
                clamped[31] = (byte) ((clamped[31] & 0x3F) | 0x40);

                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);

                // r = H(prefix || len(ctx) || ctx || nonce prefix || M)
                {
                    byte[] prefix = ed25519PrefixPhased;
                    // The engine is reset after hashKey so that the nonce hash starts from the
                    // domain prefix alone.
                    specCompliant.reset();
                    specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);
                }
                int ctxLenBytesLen = ctxLenBytes.length;
                specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                int ctxLen = ctx.length;
                specCompliant.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                // The nonce prefix is hashed together with the context and the message, so r
                // depends only on the key, context and message and the same input gives the same
                // signature.
                specCompliant.update(clamped, 32, 32); // second half = nonce prefix
                System.arraycopy(clamped, 32, clamped, 32, 32);
                specCompliant.finish(combined, 0, combined.length);
                byte[] output = specCompliant.output;

                // The first hash becomes the nonce scalar r through pruneScalar and
                // scalarFromHash; output has to stay intact until assembleSignature reads it.
                CurveOps.pruneScalar(output);
                CurveOps.scalarFromHash(r, output);

                // Encode R = [r]B into sig[0:32]
                CurveOps.encodeNonce(sig, r);

                // k = H(prefix || len(ctx) || ctx || R || A || M)
                {
                    byte[] prefix = ed25519PrefixPhased;
                    // A second reset starts h. It uses the same prefix, context length and context
                    // as the nonce hash, but R and A take the place of the nonce prefix.
                    specCompliant.reset();
                    specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);
                }
                int ctxLenBytesLen2 = ctxLenBytes.length;
                specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen2);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen2);
                int ctxLen2 = ctx.length;
                specCompliant.update(ctx, 0, ctxLen2);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
                // sig bytes 0 to 31 already hold R from encodeNonce, so this hash must run after
                // it.
                specCompliant.update(sig, 0, 32);
                System.arraycopy(sig, 0, sig, 0, 32);
                specCompliant.update(pubKey, 0, 32);
                System.arraycopy(pubKey, 0, pubKey, 0, 32);
                specCompliant.finish(combined, 0, combined.length);
                byte[] output2 = specCompliant.output;
                CurveOps.pruneScalar(output2);

                // Write S = r + k*a into sig[32:64]
                CurveOps.assembleSignature(sig, 32, output2, clamped, output);
            } else {
                byte[] ctx = context;
                // Outside prehash mode a null or empty context selects plain Ed25519, and any
                // other context selects the context variant.
                if (ctx != null && ctx.length != 0) {
                    // Ed25519ctx: hash with the context
                    int msgLen = message.length;
                    byte[] pubKey = keys.publicBytes;
                    byte[] pvtKey = keys.privateBytes;

                    if (pvtKey.length != 32 || pubKey.length != 32) {
                        throw new CryptoException(secretKeyLengthError);
                    }
                    if (ctx.length == 0 || ctx.length > 255) {
                        throw new CryptoException(contextTooLongError);
                    }

                    Quad r = new Quad();
                    DigestEngine specCompliant =
                        CryptoFactory.createSpec(
                            StringDecoder.decode(2121, 6, 67));

                    byte[] clamped = specCompliant.hash(pvtKey);
                    clamped[0] &= 0xF8;
                    clamped[31] = (byte) ((clamped[31] & 0x3F) | 0x40);

                    // r = H(prefix || len(ctx) || ctx || nonce prefix || M)
                    byte[] ctxLenBytes;
                    {
                        byte[] prefix1 = ed25519PrefixPlain;
                        specCompliant.reset();
                        specCompliant.absorb(prefix1, 0, prefix1.length, prefix1, 0);
                        ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);
                        int ctxLenLen = ctxLenBytes.length;
                        specCompliant.update(ctxLenBytes, 0, ctxLenLen);
                        System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                        int ctxLen1 = ctx.length;
                        specCompliant.update(ctx, 0, ctxLen1);
                        System.arraycopy(ctx, 0, ctx, 0, ctxLen1);
                        specCompliant.update(clamped, 32, 32); // second half = nonce prefix
                        System.arraycopy(clamped, 32, clamped, 32, 32);
                    }
                    // In the context variant the message itself, of any length, is the last input
                    // of the nonce hash.
                    specCompliant.finish(message, 0, msgLen);
                    byte[] output = specCompliant.output;

                    CurveOps.pruneScalar(output);
                    CurveOps.scalarFromHash(r, output);

                    // Encode R = [r]B into sig[0:32]
                    CurveOps.encodeNonce(sig, r);

                    // k = H(prefix || len(ctx) || ctx || R || A || M)
                    {
                        byte[] prefix = ed25519PrefixPlain;
                        specCompliant.reset();
                        specCompliant.absorb(prefix, 0, prefix.length, prefix, 0);
                    }
                    int ctxLenBytesLen2 = ctxLenBytes.length;
                    specCompliant.update(ctxLenBytes, 0, ctxLenBytesLen2);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen2);
                    int ctxLen2 = ctx.length;
                    specCompliant.update(ctx, 0, ctxLen2);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
                    specCompliant.update(sig, 0, 32);
                    System.arraycopy(sig, 0, sig, 0, 32);
                    specCompliant.update(pubKey, 0, 32);
                    System.arraycopy(pubKey, 0, pubKey, 0, 32);
                    specCompliant.finish(message, 0, msgLen);
                    byte[] output2 = specCompliant.output;
                    CurveOps.pruneScalar(output2);

                    // Write S = r + k*a into sig[32:64]
                    CurveOps.assembleSignature(sig, 32, output2, clamped, output);
                } else {
                    // Plain Ed25519
                    int msgLen = message.length;
                    byte[] pubKey = keys.publicBytes;
                    byte[] pvtKey = keys.privateBytes;

                    if (pvtKey.length != 32 || pubKey.length != 32) {
                        throw new CryptoException(secretKeyLengthError);
                    }

                    Quad r = new Quad();
                    DigestEngine specCompliant =
                        CryptoFactory.createSpec(
                            StringDecoder.decode(2115, 6, 106));

                    // Plain Ed25519 has no domain prefix. r hashes only the nonce prefix and the
                    // message, and h only R, A and the message.
                    byte[] clamped = specCompliant.hashKey(pvtKey, 0, pvtKey.length);
                    clamped[0] &= 0xF8;
                    clamped[31] = (byte) ((clamped[31] & 0x3F) | 0x40);

                    // r = H(nonce prefix || M)
                    specCompliant.reset();
                    specCompliant.update(clamped, 32, 32); // second half = nonce prefix
                    System.arraycopy(clamped, 32, clamped, 32, 32);
                    specCompliant.finish(message, 0, msgLen);
                    byte[] output = specCompliant.output;

                    CurveOps.pruneScalar(output);
                    CurveOps.scalarFromHash(r, output);

                    // Encode R = [r]B into sig[0:32]
                    CurveOps.encodeNonce(sig, r);

                    // k = H(R || A || M)
                    specCompliant.reset();
                    // This must follow encodeNonce, because bytes 0 to 31 of sig have to hold R by
                    // now.
                    specCompliant.update(sig, 0, 32);
                    System.arraycopy(sig, 0, sig, 0, 32);
                    specCompliant.update(pubKey, 0, 32);
                    System.arraycopy(pubKey, 0, pubKey, 0, 32);
                    specCompliant.finish(message, 0, msgLen);
                    byte[] output2 = specCompliant.output;
                    CurveOps.pruneScalar(output2);

                    // Write S = r + k*a into sig[32:64]
                    CurveOps.assembleSignature(sig, 32, output2, clamped, output);
                }
            }
            return sig;
        }

        // ─── Ed448 RFC 8032 Sign ───

        if (keys.isEd448()) {
            // The 114-byte signature holds R in bytes 0 to 56, S in bytes 57 to 112 and a zero
            // byte 113, which is the layout verifyRaw checks.
            byte[] sig = new byte[114];
            if (prehashed) {
                byte[] ctx = context;

                int msgLen = message.length;
                byte[] pubKey = keys.publicBytes;
                byte[] pvtKey = keys.privateBytes;

                // Both key halves must be 57 bytes for Ed448.
                if (pvtKey.length != 57 || pubKey.length != 57) {
                    throw new CryptoException(secretKeyLengthError);
                }
                if (ctx.length > 255) {
                    throw new CryptoException(contextTooLongError);
                }

                CompressedPoint A = new CompressedPoint();
                Shake256Digest shake = new Shake256Digest();

                // Ed448ph: the message must be a 64-byte digest
                if (msgLen != 64)
                    throw new CryptoException(messageLengthError);

                byte[] combined = new byte[msgLen];
                System.arraycopy(message, 0, combined, 0, msgLen);
                // The SHAKE engine is reset and set to 912 bits, or 114 bytes, before each of the
                // three hashes: seed expansion, nonce and h.
                shake.reset();
                {
                    shake.lengthBits = 912;
                }

                // Hash the private key to 114 bytes
                byte[] clamped = shake.hashKey(pvtKey, 0, 57);

                // Clamping clears the low two bits of byte 0 and sets the top bit of byte 55; byte
                // 56 and the nonce prefix in bytes 57 to 113 stay as hashed.
                clamped[0] &= (byte) 0xFC;
                clamped[55] |= (byte) 0x80;

                // Decode the clamped secret scalar a
                int[] scalar = new int[14];
                CurveOps.decodeField(scalar, clamped);

                {
                    shake.reset();
                    shake.lengthBits = 912;
                }

                // r = H(dom4(f,C) || nonce prefix || M)
                byte[] prefix = ed448PrefixPhased;
                shake.absorb(prefix, 0, prefix.length, prefix, 0);
                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);
                {
                    int ctxLenBytesLen = ctxLenBytes.length;
                    shake.update(ctxLenBytes, 0, ctxLenBytesLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                    int ctxLen = ctx.length;
                    shake.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                }

                // Feed nonce prefix (clamped[57:114])
                shake.update(clamped, 57, 57);
                System.arraycopy(clamped, 57, clamped, 57, 57);
                // The 64-byte prehash digest is the last input of the nonce hash.
                shake.finish(combined, 0, combined.length);

                // The 114-byte output is decoded by decodeLong into the 14-word nonce r, which
                // later receives S as well.
                byte[] output = CryptoFactory.digest(shake);

                int[] r = new int[14];
                CurveOps.decodeLong(r, output, output.length);

                // Encode R = [r]B into sig[0:57]
                CurveOps.multiplyBase(A, r);
                // encodeCompressed writes the encoded R at the start of sig, so it is in place
                // before the second hash reads sig bytes 0 to 56.
                CurveOps.encodeCompressed(sig, A);

                // k = H(dom4(f,C) || R || A || M)
                shake.reset();
                shake.lengthBits = 912;
                shake.absorb(prefix, 0, prefix.length, prefix, 0);
                {
                    int ctxLenBytesLen = ctxLenBytes.length;
                    shake.update(ctxLenBytes, 0, ctxLenBytesLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                    int ctxLen = ctx.length;
                    shake.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                }
                shake.update(sig, 0, 57); // R
                System.arraycopy(sig, 0, sig, 0, 57);
                shake.update(pubKey, 0, 57); // A
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                shake.finish(combined, 0, combined.length);
                byte[] output2 = shake.output;

                int[] h = new int[14];
                // h is decoded into 14 words, like r, so that scalarMultiplyAdd can combine it
                // with the secret scalar.
                CurveOps.decodeLong(h, output2, output2.length);

                // S = (r + k * a) mod L, written into r
                CurveOps.scalarMultiplyAdd(r, 14, h, 14, scalar, 14, -1);

                // Encode S into sig[57:113]; the last byte is zero
                byte[] sBytes = new byte[56];
                // encodeField writes 56 bytes of r, which now holds S. verifyRaw rejects any
                // signature whose byte 113 is not zero.
                CurveOps.encodeField(sBytes, r, 56);
                System.arraycopy(sBytes, 0, sig, 57, 56);
                sig[113] = (byte) 0x00;

            } else {
                // Plain Ed448 runs the same three hashes as Ed448ph, but with the plain prefix and
                // the full message instead of a 64-byte digest; the context is still hashed even
                // when empty.
                byte[] clamped;
                int msgLen = message.length;
                byte[] ctx = context;
                byte[] pubKey = keys.publicBytes;
                byte[] pvtKey = keys.privateBytes;

                if (pvtKey.length != 57 || pubKey.length != 57) {
                    throw new CryptoException(secretKeyLengthError);
                }
                if (ctx.length > 255) {
                    throw new CryptoException(contextTooLongError);
                }

                CompressedPoint A = new CompressedPoint();
                Shake256Digest shake = new Shake256Digest();

                // Hash the private key to 114 bytes
                {
                    shake.lengthBits = 912;
                }
                clamped = shake.hashKey(pvtKey, 0, 57);

                clamped[0] &= (byte) 0xFC;
                clamped[55] |= (byte) 0x80;

                // Decode the clamped secret scalar a
                int[] scalar = new int[14];
                CurveOps.decodeField(scalar, clamped);

                {
                    shake.reset();
                    shake.lengthBits = 912;
                }

                // r = H(dom4(f,C) || nonce prefix || M)
                byte[] prefix = ed448PrefixPlain;
                shake.absorb(prefix, 0, prefix.length, prefix, 0);
                byte[] ctxLenBytes = CodecUtil.intToMinimalBytes(ctx.length);
                {
                    int ctxLenBytesLen = ctxLenBytes.length;
                    shake.update(ctxLenBytes, 0, ctxLenBytesLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                    int ctxLen = ctx.length;
                    shake.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                }

                // Feed nonce prefix (clamped[57:114])
                shake.update(clamped, 57, 57);
                System.arraycopy(clamped, 57, clamped, 57, 57);
                // In plain mode the message itself is the last input of the nonce hash, and of the
                // h hash below.
                shake.finish(message, 0, msgLen);

                byte[] output = CryptoFactory.digest(shake);

                int[] r = new int[14];
                CurveOps.decodeLong(r, output, output.length);

                // Encode R = [r]B into sig[0:57]
                CurveOps.multiplyBase(A, r);
                CurveOps.encodeCompressed(sig, A);

                // k = H(dom4(f,C) || R || A || M)
                shake.reset();
                shake.lengthBits = 912;
                shake.absorb(prefix, 0, prefix.length, prefix, 0);
                {
                    int ctxLenBytesLen = ctxLenBytes.length;
                    shake.update(ctxLenBytes, 0, ctxLenBytesLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenBytesLen);
                    int ctxLen = ctx.length;
                    shake.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                }
                shake.update(sig, 0, 57); // R
                System.arraycopy(sig, 0, sig, 0, 57);
                shake.update(pubKey, 0, 57); // A
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                // h covers the domain prefix, the context, R, A and the full message, in that
                // order.
                shake.finish(message, 0, msgLen);
                byte[] output2 = shake.output;

                int[] h = new int[14];
                CurveOps.decodeLong(h, output2, output2.length);

                // S = (r + k * a) mod L, written into r
                CurveOps.scalarMultiplyAdd(r, 14, h, 14, scalar, 14, -1);

                // Encode S into sig[57:113]; the last byte is zero
                byte[] sBytes = new byte[56];
                CurveOps.encodeField(sBytes, r, 56);
                System.arraycopy(sBytes, 0, sig, 57, 56);
                sig[113] = (byte) 0x00;

            }
            return sig;
        }

        // Any key that is neither Ed25519 nor Ed448 reaching this point throws; sign calls this
        // method only for seeded keys.
        throw new CryptoException(
            StringDecoder.decode(1901, 17, 100));
    }

    // Imports key material after checking it
    public void importKeys(CurveKey key) throws CryptoException {
        // The key is checked with strictFlag before anything is copied, so a failing key leaves
        // the engine's keys unchanged.
        if (!key.verify(strictFlag)) {
            throw new CryptoException(
                StringDecoder.decode(200, 37, 18));
        }
        // The copy goes into the existing keys object rather than replacing it, with true as the
        // reset argument.
        keys.copyFrom(key, true);
    }

    // Parses a raw key blob into the engine's key components. Blobs with the
    // "ECDP"/"ECDV" magic and all other blobs use different layouts; both
    // start the key data at offset 8.
    public void parseKey(byte[] keyblob) {
        int type;
        // The magic test reads bytes 0 to 3. Byte 3 equal to 0x56 marks a blob with a third
        // component, and 0x50 one without. A blob shorter than 4 bytes raises
        // ArrayIndexOutOfBoundsException.
        if (keyblob[0] == 0x45 && keyblob[1] == 0x43
                   && keyblob[2] == 0x44
                   && (keyblob[3] == 0x50 || keyblob[3] == 0x56)) {
            // keyLength starts at 20, and that is the length type 7 keeps, because its branch does
            // not change it.
            int keyLength = 20;
            if (keyblob[3] != 0x56 && keyblob[3] != 0x50) throw new ProtocolException(
                    StringDecoder.decode(986, 20, 72));

            // 'V' blobs carry a third component
            boolean hasPrivatePart = (keyblob[3] == 0x56);

            // Whether padding bytes follow the first two components
            boolean padded = false;

            // Two or three components of equal size follow the header
            int componentCount;
            componentCount = hasPrivatePart ? 3 : 2;
            // The header is 8 bytes, and the rest is split evenly between the components by
            // integer division. A 0x50 blob of 72 bytes gives 32 bytes per component and type 10.
            int dataSize = (keyblob.length - 8) / componentCount;

            if (dataSize == 32) {
                type = 10;
                keyLength = dataSize;
            } else if (dataSize == 29) {
                // A 29-byte slot holds 28 bytes of data plus padding, and a 21-byte slot holds 20
                // bytes plus padding. Both padded types skip one byte after the first component
                // and two more before the third.
                type = 9;
                padded = true;
                keyLength = 28;
            } else if (dataSize == 24) {
                type = 8;
                keyLength = dataSize;
            } else if (dataSize == 21) {
                type = 7;
                padded = true;
            } else {
                // Any other slot size is refused with a ProtocolException before keys is touched.
                throw new ProtocolException(StringDecoder.decode(972, 14, 6));
            }

            keys.typeId = type;

            keys.firstPart = new byte[keyLength];
            keys.secondPart = new byte[keyLength];
            // Worked layout for a 71-byte 0x56 blob of type 7: first component at bytes 8 to 27,
            // one padding byte, second at 29 to 48, two padding bytes, third at 51 to 70.
            System.arraycopy(keyblob, 8, keys.firstPart, 0, keys.firstPart.length);

            // Unpadded types place the second component right after the first, for example at
            // offset 40 for 32-byte components.
            int offset = 8 + keyLength;
            if (padded) {
                offset++;
            }

            System.arraycopy(keyblob, offset, keys.secondPart, 0,
                             keys.secondPart.length);

            // inputBytes is assigned only for 0x56 blobs; a 0x50 blob leaves whatever inputBytes
            // held before.
            if (hasPrivatePart) {
                keys.inputBytes = new byte[keyLength];
                offset += keyLength;

                // Skip 2 padding bytes before the third component
                if (padded) {
                    offset += 2;
                }

                System.arraycopy(keyblob, offset, keys.inputBytes, 0,
                                 keys.inputBytes.length);
            }
            return;
        }

        // ─── Standard EC key format ───
        // An even format byte means a third component is present
        boolean hasPrivateKey = (keyblob[3] % 2 == 0);

        int keyDataSize;
        // Without the magic header, byte 3's parity is the only header byte read; bytes 0 to 7 are
        // otherwise skipped.
        int componentCount = hasPrivateKey ? 3 : 2;
        // Component sizes of 32, 48 and 66 bytes map to types 0, 1 and 2. A 152-byte blob with an
        // even byte 3 has three 48-byte components and type 1. Any other size throws before keys
        // changes.
        keyDataSize = (keyblob.length - 8) / componentCount;
        int curveType;
        if (keyDataSize == 32) {
            curveType = 0;
        } else if (keyDataSize == 48) {
            curveType = 1;
        } else if (keyDataSize == 66) {
            curveType = 2;
        } else {
            throw new ProtocolException(
                StringDecoder.decode(894, 14, 54));
        }

        // Extract key material from keyblob at offset 8
        keys.typeId = curveType;
        // Components sit back to back with no padding: the first at 8, the second at 8 + size, the
        // third at 8 + 2 * size.
        keys.firstPart = new byte[keyDataSize];
        keys.secondPart = new byte[keyDataSize];
        System.arraycopy(keyblob, 8, keys.firstPart, 0,
                         keys.firstPart.length);
        System.arraycopy(keyblob, 8 + keyDataSize, keys.secondPart, 0,
                         keys.secondPart.length);
        // As in the magic layout, inputBytes keeps its old value when the blob has no third
        // component.
        if (hasPrivateKey) {
            keys.inputBytes = new byte[keyDataSize];
            System.arraycopy(keyblob, 8 + keyDataSize * 2, keys.inputBytes, 0,
                             keys.inputBytes.length);
        }
    }

    // Verifies a signature over the digest; keys with a private seed are
    // verified by verifyRaw, all others with ECDSA
    @Override
    public boolean verify(byte[] digestData, byte[] signature) throws CryptoException {
        // Seeded keys go to verifyRaw only in prehash mode, so digestData must then be the 64-byte
        // digest that verifyRaw requires.
        if (keys.hasSeed()) {
            if (!prehashed) {
                throw new ProtocolException(
                    StringDecoder.decode(354, 39, 19));
            }
            return verifyRaw(digestData, signature);
        }
        // On the ECDSA path the null checks come before the key and finalized checks, so null
        // inputs throw BadValueException ahead of any other error.
        if (digestData == null) throw new BadValueException(
            StringDecoder.decode(393, 7, 89));
        if (signature == null) throw new BadValueException(
            StringDecoder.decode(400, 12, 23));
        // The public point must be loaded
        if (keys.firstPart == null || keys.secondPart == null) {
            throw new CryptoException(
                StringDecoder.decode(412, 37, 40));
        }
        // A finalized engine throws a ProtocolException with code 702 instead of verifying.
        if (finalized) {
            toRawSignature(signature, keys.typeId);
            throw new ProtocolException(
                702, StringDecoder.decode(940, 16, 92));
        }
        CardProfile profile = keys.getParams();
        // validateKeys runs after the finalized check and throws on a bad profile or key, so those
        // cases never return false.
        validateKeys();
        // Split the signature into r and s; a value that is not an encoded
        // pair is split into two halves
        ByteKeyPair parts = new ByteKeyPair();
        // encoded records whether splitPair accepted the signature; it also picks the hash
        // reduction mode further down.
        boolean encoded = CryptoFactory.splitPair(signature, parts);
        if (!encoded) {
            // Fallback split: 64 bytes give r and s of 32 each, 65 bytes give r of 32 and s of 33,
            // and an empty signature makes rest zero and returns false.
            int half = signature.length >> 1;
            int rest = signature.length - half;
            if (rest <= 0) {
                return false;
            }
            parts.key = new byte[half];
            parts.iv = new byte[rest];
            System.arraycopy(signature, 0, parts.key, 0, half);
            System.arraycopy(signature, half, parts.iv, 0, rest);
        }
        // Extract all curve parameters needed for the ECDSA verification equation
        byte[] orderBytes = profile.keyE;
        byte[] primeBytes = profile.fileAid;
        byte[] coeffA = profile.keyA;
        byte[] coeffB = profile.keyB;
        byte[] baseXBytes = profile.keyC;
        byte[] baseYBytes = profile.keyD;
        byte[] pubXBytes = keys.firstPart;
        byte[] pubYBytes = keys.secondPart;
        int curveMode = profile.mode;
        int fieldType = profile.cipherMode;
        // Validate all required curve parameters are present and non-empty
        if (orderBytes == null || orderBytes.length == 0
                || primeBytes == null || primeBytes.length == 0
                || coeffA == null || coeffA.length == 0
                || coeffB == null || coeffB.length == 0
                || baseXBytes == null || baseXBytes.length == 0
                || baseYBytes == null || baseYBytes.length == 0
                || pubXBytes == null || pubXBytes.length == 0
                || pubYBytes == null || pubYBytes.length == 0) {
            throw new CryptoException(
                StringDecoder.decode(1105, 17, 24));
        }

        BigInt hashValue = new BigInt();     // message hash e
        BigInt baseX = new BigInt();         // base point X, later the result X
        BigInt baseY = new BigInt();         // base point Y, later the result Y
        BigInt coeffAValue = new BigInt();
        BigInt coeffBValue = new BigInt();
        BigInt orderValue = new BigInt();    // order n
        BigInt primeValue = new BigInt();    // field modulus
        BigInt pubX = new BigInt();          // public point X
        BigInt pubY = new BigInt();          // public point Y
        BigInt rValue = new BigInt();
        BigInt sValue = new BigInt();
        BigInt sInverse = new BigInt();
        BigInt x6 = new BigInt();            // [u1]G X
        BigInt x7 = new BigInt();            // [u1]G Y
        BigInt x8 = new BigInt();            // [u2]Q X
        BigInt x9 = new BigInt();            // [u2]Q Y
        BigInt u1 = new BigInt();
        BigInt u2 = new BigInt();
        BigInt scratch = new BigInt();
        BigInt.fromBytesRange(primeBytes, 0, primeBytes.length, primeValue);
        BigInt.fromBytesRange(orderBytes, 0, orderBytes.length, orderValue);
        CardProfile.decryptBlock(baseXBytes, primeValue, baseX);
        CardProfile.decryptBlock(baseYBytes, primeValue, baseY);
        CardProfile.decryptBlock(coeffA, primeValue, coeffAValue);
        CardProfile.decryptBlock(coeffB, primeValue, coeffBValue);
        // byteLen here is the prime's size in bytes, not the order's. Public coordinates longer
        // than that return false before they are decoded.
        int byteLen = (BigInt.bitLength(primeValue) + 7) >> 3;
        if (pubXBytes.length > byteLen || pubYBytes.length > byteLen) {
            return false;
        }

        CardProfile.decryptBlock(pubXBytes, primeValue, pubX);
        CardProfile.decryptBlock(pubYBytes, primeValue, pubY);
        BigInt.fromBytesRange(digestData, 0, digestData.length, hashValue);
        BigInt.fromBytesRange(parts.key, 0, parts.key.length, rValue);
        BigInt.fromBytesRange(parts.iv, 0, parts.iv.length, sValue);
        // Reduce the hash modulo n, or truncate it to the bit length of n
        if (encoded && useFastPath) {
            // In the reduction mode a hash that is not above n is kept; otherwise its remainder
            // modulo n replaces it.
            if (BigInt.isGreater(hashValue, orderValue)) {
                BigInt.divide(hashValue, orderValue, scratch);
                BigInt.copyFrom(hashValue, scratch);
            }
        } else {
            // Truncation keeps the top bits: a 48-byte hash against a 256-bit order is shifted
            // right by 384 - 256 = 128 bits.
            int msgBits = digestData.length << 3;
            int n = msgBits - BigInt.bitLength(orderValue);
            if (n > 0) {
                BigInt.shiftRight(hashValue, n);
            }
        }

        // r and s must be in [1, n]
        if (BigInt.isGreater(rValue, orderValue) || BigInt.isGreater(sValue, orderValue)
                || BigInt.isZero(rValue) || BigInt.isZero(sValue)) return false;

        // u1 = e * s^(-1) mod n, u2 = r * s^(-1) mod n
        BigInt.modInverse(sValue, orderValue, scratch, sInverse);
        // scratch holds each product only until the divide that follows, so u1 and u2 both end up
        // reduced modulo n.
        BigInt.multiply(sInverse, hashValue, scratch);
        BigInt.divide(scratch, orderValue, u1);
        BigInt.multiply(sInverse, rValue, scratch);
        BigInt.divide(scratch, orderValue, u2);

        // Compute (baseX, baseY) = [u1]G + [u2]Q
        if (fieldType == 24577) {
            // For field type 24577, [u1]G and [u2]Q are computed separately and then added with
            // affine formulas; a size of zero marks the point at infinity.
            CurveMath.ladderStepA(baseX, baseY, primeValue, coeffAValue, u1,
                    curveMode, x6, x7);
            CurveMath.ladderStepA(pubX, pubY, primeValue, coeffAValue, u2,
                    curveMode, x8, x9);

            // When one product is the point at infinity, the sum is simply the other product.
            if (x6.size == 0) {
                BigInt.copyFrom(baseX, x8);
                BigInt.copyFrom(baseY, x9);
            } else if (x8.size == 0) {
                BigInt.copyFrom(baseX, x6);
                BigInt.copyFrom(baseY, x7);
            } else {
                BigInt t0 = new BigInt();
                BigInt t1 = new BigInt();
                BigInt t2 = new BigInt();
                BigInt t3 = new BigInt();
                BigInt t4 = new BigInt();
                BigInt t5 = new BigInt();
                // t1 and t2 hold the x and y differences of the two products modulo p, and they
                // choose between doubling, infinity and plain addition.
                CurveMath.subMod(x8, x6, primeValue, t1);
                CurveMath.subMod(x9, x7, primeValue, t2);
                if (CurveMath.isReduced(t1, primeValue)) {
                    // Same x coordinate: double the point if it is the same point
                    if (CurveMath.isReduced(t2, primeValue) && x6.size != 0
                            && !CurveMath.isReduced(x7, primeValue)) {
                        BigInt t6 = new BigInt();
                        BigInt t7 = new BigInt();
                        BigInt t8 = new BigInt();
                        BigInt t9 = new BigInt();
                        BigInt t10 = new BigInt();
                        // Doubling computes lambda = (3x^2 + a) / (2y), x3 = lambda^2 - 2x and y3
                        // = lambda(x - x3) - y, and writes the result into baseX and baseY.
                        CurveMath.mulMont(x6, x6, primeValue, t9, t10, curveMode, t6);
                        CurveMath.addMod(t6, t6, primeValue, t7);
                        CurveMath.addMod(t7, t6, primeValue, t8);
                        CurveMath.addMod(t8, coeffAValue, primeValue, t7);
                        CurveMath.addMod(x7, x7, primeValue, t6);
                        CurveMath.divideMod(t7, t6, primeValue, t8);
                        CurveMath.mulMont(t8, t8, primeValue, t9, t10, curveMode, t6);
                        CurveMath.addMod(x6, x6, primeValue, t7);
                        CurveMath.subMod(t6, t7, primeValue, baseX);
                        CurveMath.subMod(x6, baseX, primeValue, t6);
                        CurveMath.mulMont(t8, t6, primeValue, t9, t10, curveMode, t7);
                        CurveMath.subMod(t7, x7, primeValue, baseY);
                    } else {
                        // Otherwise the sum is marked as the point at infinity with size 0, and
                        // the final test then returns false.
                        baseX.size = 0;
                    }
                } else {
                    // Addition computes lambda = (y2 - y1) / (x2 - x1), x3 = lambda^2 - x1 - x2
                    // and y3 = lambda(x1 - x3) - y1.
                    CurveMath.divideMod(t2, t1, primeValue, t3);
                    CurveMath.mulMont(t3, t3, primeValue, t4, t5, curveMode, t1);
                    CurveMath.subMod(t1, x6, primeValue, t0);
                    CurveMath.subMod(t0, x8, primeValue, baseX);
                    CurveMath.subMod(x6, baseX, primeValue, t1);
                    CurveMath.mulMont(t3, t1, primeValue, t4, t5, curveMode, t0);
                    CurveMath.subMod(t0, x7, primeValue, baseY);
                }
            }
        } else if (fieldType == 24578) {
            // Field type 24578 uses ladderStepB and its own formulas to combine the products, with
            // compareMod deciding whether the two products share x and y.
            CurveMath.ladderStepB(baseX, baseY, coeffAValue, coeffBValue, primeValue,
                               u1, curveMode, x6, x7);
            CurveMath.ladderStepB(pubX, pubY, coeffAValue, coeffBValue, primeValue,
                               u2, curveMode, x8, x9);
            if (x8.size == 0) {
                BigInt.copyFrom(baseX, x6);
                BigInt.copyFrom(baseY, x7);
            } else if (x6.size == 0) {
                BigInt.copyFrom(baseX, x8);
                BigInt.copyFrom(baseY, x9);
            } else {
                BigInt t0 = new BigInt();
                BigInt t1 = new BigInt();
                BigInt t2 = new BigInt();
                BigInt t3 = new BigInt();
                if (CurveMath.compareMod(x6, x8, primeValue) == 0) {
                    // Same x coordinate: double the point if it is the same point
                    if (CurveMath.compareMod(x7, x9, primeValue) == 0 && x6.size != 0
                            && !CurveMath.isReduced(x6, primeValue)) {
                        BigInt t4 = new BigInt();
                        BigInt t5 = new BigInt();
                        BigInt t6 = new BigInt();
                        CurveMath.subtractMod(x7, x6, primeValue, t4);
                        CurveMath.mulModFast(x6, t4, primeValue, t4);
                        CurveMath.inverseMod(t4, primeValue, curveMode, t5);
                        CurveMath.mulModFast(t4, t5, primeValue, baseX);
                        CurveMath.mulModFast(baseX, coeffAValue, primeValue, baseX);
                        CurveMath.inverseMod(x6, primeValue, curveMode, baseY);
                        CurveMath.ladderRecover(t4, baseX, primeValue, curveMode, t6, t5);
                        CurveMath.mulModFast(baseY, t5, primeValue, baseY);
                        CurveMath.mulModFast(baseY, baseX, primeValue, baseY);
                    } else {
                        baseX.size = 0;
                    }
                } else {
                    CurveMath.mulModFast(x6, x8, primeValue, t0);
                    CurveMath.mulModFast(x7, x9, primeValue, t1);
                    CurveMath.subtractMod(t1, t0, primeValue, t2);
                    CurveMath.inverseMod(t2, primeValue, curveMode, baseX);
                    CurveMath.mulModFast(baseX, t2, primeValue, baseX);
                    CurveMath.mulModFast(baseX, t0, primeValue, baseX);
                    CurveMath.mulModFast(baseX, coeffAValue, primeValue, baseX);
                    CurveMath.mulModFast(x6, baseX, primeValue, t0);
                    CurveMath.ladderRecover(t2, t0, primeValue, curveMode, t3, baseY);
                    CurveMath.mulModFast(baseY, baseX, primeValue, baseY);
                    CurveMath.mulModFast(baseY, x7, primeValue, baseY);
                }
            }
        } else
            throw new CryptoException(StringDecoder.decode(1122, 17, 124));

        // The signature is valid if x mod n equals r
        if (baseX.size != 0) {
            // The x coordinate of the sum is reduced modulo n and compared with r; a point at
            // infinity skips this and returns false.
            BigInt.divide(baseX, orderValue, scratch);
            return BigInt.isEqual(scratch, rValue);
        }
        return false;
    }

}
