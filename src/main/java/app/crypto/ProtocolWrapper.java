/*
 * Routes key operations to one Channel delegate, choosing on each call by the global
 * ClientContext.strictMode flag. In strict mode each method casts the delegate to ProxyConnection
 * and forwards its arguments. Otherwise it casts to SignatureEngine and either reads and writes
 * that engine's fields or computes the result locally. The delegate's runtime type must match the
 * mode at every call, or the cast throws ClassCastException. Locally, processCipher and processMac
 * work the same way: the engine's finalized flag picks either a branch that only validates and
 * then throws, or one that checks the keys, runs scalarMult and post-processes the shared secret.
 */
package app.crypto;

/**
 * Forwards key operations either to a ProxyConnection or to a SignatureEngine,
 * depending on ClientContext.strictMode.
 */
public class ProtocolWrapper {

  public Channel delegate = null;

  /**
   * Nothing is checked here; a null delegate passes the casts and then fails with
   * NullPointerException at its first field access or call.
   */
  public ProtocolWrapper(Channel delegate) {
    super();
    this.delegate = delegate;
  }

  /** delegate is set by the constructor, so there is nothing left to create. */
  public void ensureEngine() {
  }

  public void setStrictFlag(boolean strictFlag) {
    if (!ClientContext.strictMode) {
      ((SignatureEngine)delegate).strictFlag = strictFlag;
    }
  }

  /**
   * In strict mode this reports false and isStrictFlag reports true. The flag setters do nothing in
   * that mode.
   */
  public boolean isPrehashed() {
    if (ClientContext.strictMode) {
      return false;
    }
    return ((SignatureEngine)delegate).prehashed;
  }

  /**
   * The proxy's fetch result is cast to CurveKey, so any other object type raises
   * ClassCastException here rather than in the caller.
   */
  public CurveKey getKeyPair(boolean create) throws CryptoException {
    if (ClientContext.strictMode) {
      return (CurveKey)((ProxyConnection)delegate).fetch(create);
    }
    return ((SignatureEngine)delegate).generateKeyPair(create);
  }

  public void throwUnsupported() {
    if (ClientContext.strictMode) {
      throw new ProtocolException(MessageTable.get(1275, 37, 80));
    }
  }

  /**
   * The value goes to different storage in each mode, and getKeyType reads from the same place, so
   * a type set before strictMode flips is not seen after it.
   */
  public void setKeyType(int value) {
    if (ClientContext.strictMode) {
      ((ProxyConnection)delegate).keyType = value;
    }
    else {
      ((SignatureEngine)delegate).keys.typeId = value;
    }
  }

  public void importKeys(CurveKey packet) throws CryptoException {
    if (ClientContext.strictMode) {
      ((ProxyConnection)delegate).send(packet);
    }
    else {
      ((SignatureEngine)delegate).importKeys(packet);
    }
  }

  public boolean verifySignature(byte[] keyMaterial, byte[] signature) throws CryptoException {
    if (ClientContext.strictMode) {
      return ((ProxyConnection)delegate).verify(keyMaterial, "", signature, false);
    }
    return ((SignatureEngine)delegate).verify(keyMaterial, signature);
  }

  public byte[] processCipher(CurveKey keyMaterial, int flags, byte[] info, byte[] payload, byte[] prefix) throws CryptoException {
    if (ClientContext.strictMode) {
      return ((ProxyConnection)delegate).process(keyMaterial, flags, info, payload, prefix);
    }
    SignatureEngine engine = (SignatureEngine)delegate;
    String label = null;
    byte[] derived = null;
    if (engine.finalized) {
      if (engine.keys.isX25519() || engine.keys.isX448()) {
        throw new CryptoException(Texts.get(449,36,94));
      }
      label = SignatureEngine.labelCurveB;
      // Flags 7 to 11 select labelCurveC, 12 selects labelCurveD and 99 selects labelCurveA. Any
      // other value keeps labelCurveB.
      if (flags >= 7 && flags <= 11) {
        label = SignatureEngine.labelCurveC;
      }
      else if (flags == 12) {
        label = SignatureEngine.labelCurveD;
      }
      else if (flags == 99) {
        label = SignatureEngine.labelCurveA;
      }
      // The key comparison runs before any argument check, so a mismatched key is reported ahead
      // of bad info or payload.
      engine.checkKeyMatch(keyMaterial);
      // Only the labelCurveD case (flags 12) has argument checks here; for example, a non-empty
      // info with a 32-byte payload passes this test and fails the 64-byte one.
      if (label == SignatureEngine.labelCurveD && (info == null || payload == null || payload.length == 0 || info.length == 0)) {
        throw new CryptoException(Texts.get(683,33,76));
      }
      if (label == SignatureEngine.labelCurveD && payload.length != 64) {
        throw new CryptoException(Texts.get(716,30,92));
      }
      if (label == SignatureEngine.labelCurveD && (info == null || info.length <= 0)) {
        throw new CryptoException(Texts.get(746,27,110));
      }
      // Each path through the finalized branch ends in an exception; the checks above only decide
      // which one, and any other label reaches this ProtocolException with code 702.
      throw new ProtocolException(702, Texts.get(773,16,86));
    }
    else {
      // Flags 12 is checked before the keys are touched: both arrays must be non-empty and the
      // payload exactly 64 bytes, so a 16-byte info with a 64-byte payload passes.
      if (flags == 12) {
        if (info == null || payload == null || payload.length == 0 || info.length == 0) {
          throw new CryptoException(Texts.get(1139,33,16));
        }
        if (payload.length != 64) {
          throw new CryptoException(Texts.get(1172,30,17));
        }
        if (info.length <= 0) {
          throw new CryptoException(Texts.get(1202,27,27));
        }
      }
      engine.validateKeys();
      engine.checkKeyMatch(keyMaterial);
      if (engine.keys.isStandardType()) {
        derived = SignatureEngine.scalarMult(engine.keys.inputBytes, keyMaterial, false);
      }
      else {
        derived = SignatureEngine.scalarMult(engine.keys.privateBytes, keyMaterial, false);
      }
      // Flags 12 puts info in front of payload, so 16 bytes of info and 64 of payload give an
      // 80-byte message, and TlsPrf.derive then turns the shared secret and that message into 48
      // bytes.
      if (flags == 12) {
        byte[] message = payload;
        byte[] iv = info;
        if (iv != null && iv.length > 0) {
          byte[] blob = new byte[message.length + iv.length];
          System.arraycopy(iv, 0, blob, 0, iv.length);
          System.arraycopy(message, 0, blob, iv.length, message.length);
          message = blob;
        }
        info = TlsPrf.derive(derived, message, 48);
        derived = info;
      }
      else if (flags != 99) {
        info = SignatureEngine.applyCipher(flags, info, derived, payload, prefix);
        derived = info;
      }
      return derived;
    }
  }

  public byte[] processMac(CurveKey keyMaterial, String label, byte[] info, byte[] payloadBytes, byte[] errBytes, byte[] prefix, byte[] suffix) throws CryptoException {
    if (ClientContext.strictMode) {
      return ((ProxyConnection)delegate).mac(keyMaterial, label, info, payloadBytes, errBytes, prefix, suffix);
    }
    SignatureEngine engine = (SignatureEngine)delegate;
    byte[] derived = null;
    if (engine.finalized) {
      // A non-empty label must equal a fixed table string after upper-casing, so the case of the
      // caller's label does not matter; an empty or null label is accepted.
      if (label != null && label.length() > 0 && !label.toUpperCase().equals(Texts.get(485,6,47))) {
        throw new CryptoException(Texts.get(491,31,11));
      }
      engine.checkKeyMatch(keyMaterial);
      if (info == null || info.length <= 0) {
        throw new CryptoException(Texts.get(789,30,0));
      }
      if (payloadBytes == null || payloadBytes.length <= 0) {
        throw new CryptoException(Texts.get(819,29,5));
      }
      if (errBytes != null && errBytes.length > 0) {
        throw new ProtocolException(702, Texts.get(878,16,80));
      }
      throw new CryptoException(Texts.get(848,30,11));
    }
    else {
      // The digest spec defaults to a table string, and a non-empty label replaces it;
      // CryptoFactory.create builds the digest from whichever is chosen.
      String spec = Texts.get(522,6,31);
      if (label != null && label.length() != 0) {
        spec = label;
      }
      engine.validateKeys();
      engine.checkKeyMatch(keyMaterial);
      if (info == null || info.length <= 0) {
        throw new CryptoException(Texts.get(1229,30,41));
      }
      if (payloadBytes == null || payloadBytes.length <= 0) {
        throw new CryptoException(Texts.get(1259,29,121));
      }
      if (errBytes == null || errBytes.length <= 0) {
        throw new CryptoException(Texts.get(1288,30,13));
      }
      if (engine.keys.isStandardType()) {
        derived = SignatureEngine.scalarMult(engine.keys.inputBytes, keyMaterial, false);
      }
      else {
        derived = SignatureEngine.scalarMult(engine.keys.privateBytes, keyMaterial, false);
      }
      byte[] msg = SignatureEngine.concatFive(info, payloadBytes, errBytes, prefix, suffix);
      DigestEngine hmac = CryptoFactory.create(spec);
      // len is the output size in bytes and block is the number of bytes each round adds. For
      // example, 512 blockBits and a 256-bit block size give len 64, block 32 and two rounds;
      // rounds is held to at least 1.
      int len = hmac.blockBits;
      len /= 8;
      int block = CryptoFactory.blockSize(hmac);
      block /= 8;
      int rounds = len / block;
      if (rounds < 1) {
        rounds = 1;
      }
      byte[] output = new byte[len];
      // Each round hashes a 4-byte counter, the derived key and the message into the next block.
      for (int pass = 1; pass <= rounds; pass += 1) {
        byte[] prefixBytes = CodecUtil.intToBytes(pass, 4);
        // reset clears the state left by the previous round, so each block depends only on its own
        // counter, the secret and the message.
        hmac.reset();
        hmac.update(prefixBytes, 0, prefixBytes.length);
        System.arraycopy(prefixBytes, 0, prefixBytes, 0, prefixBytes.length);
        hmac.update(derived, 0, derived.length);
        System.arraycopy(derived, 0, derived, 0, derived.length);
        hmac.finish(msg, 0, msg.length);
        // Round pass fills the bytes from block*(pass-1) onward, so in the two-round example round
        // 2 writes bytes 32 to 63.
        System.arraycopy(hmac.output, 0, output, block * (pass - 1), block);
      }
      return output;
    }
  }

  public void resetSession() {
    if (ClientContext.strictMode) {
      ((ProxyConnection)delegate).session = null;
      ((ProxyConnection)delegate).cache = null;
    }
    else {
      ((SignatureEngine)delegate).keys.reset();
    }
  }

  public int getKeyType() {
    if (ClientContext.strictMode) {
      return ((ProxyConnection)delegate).keyType;
    }
    return ((SignatureEngine)delegate).keys.typeId;
  }

  public void setPrehashed(boolean prehashed) {
    if (ClientContext.strictMode) {
      return;
    }
    ((SignatureEngine)delegate).prehashed = prehashed;
  }

  /**
   * The finalized flag set here picks which branch processCipher and processMac take on the local
   * engine.
   */
  public void setFinalized(boolean finalized) {
    if (ClientContext.strictMode) {
      return;
    }
    ((SignatureEngine)delegate).finalized = finalized;
  }

  public boolean isStrictFlag() {
    if (ClientContext.strictMode) {
      return true;
    }
    return ((SignatureEngine)delegate).strictFlag;
  }


}
