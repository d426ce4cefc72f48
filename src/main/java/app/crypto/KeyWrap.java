/*
 * Wraps and unwraps key material with a key-encryption key. In strict mode both directions go to
 * the JCE through jceWrapOrUnwrap, which keeps one Cipher in a field; otherwise the wrapping
 * rounds run here over a 16-byte block transform built from a KeyedRecord holding the kek. putLong
 * writes the round counter t, and defaultIv is placed in front when wrapping and checked after
 * unwrapping.
 */
package app.crypto;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC3394 key-wrapping utility class
 */
public class KeyWrap {

   /**
    * Created on the first strict-mode call and reused by later calls on the same instance.
    */
   public Cipher cipher;

   public byte[] wrapKey(byte[] kek, byte[] in, int offset, int length) throws CryptoException {
      if (Config.strictMode) {
         return jceWrapOrUnwrap(kek, null, in, offset, length, true);
      }
      byte[] A, R;
      CipherTransform cipher;
      int n, t;
      byte[] iv = defaultIv;
      // Input must be at least two 8-byte blocks and a whole number of blocks, so a 16-byte key
      // passes and a 20-byte one is rejected.
      if (length < 16 || length % 8 != 0 || iv.length != 8)
         throw new CryptoException(KeyWrapStrings.get(0, 15, 96));
      BlockCipher cipherParams = new KeyedRecord();
      cipherParams.direction = 1;
      cipherParams.modeIndex = 2;
      cipherParams.setKey(kek);
      cipher = cipherParams.newEncryptor();
      // A 16-byte key gives n = 2, so the loops call the cipher 12 times with t running from 1 to
      // 12, and the result is 24 bytes.
      n = length / 8;
      R = new byte[(n + 1) * 8];
      A = new byte[16];
      System.arraycopy(iv, 0, R, 0, 8);
      System.arraycopy(in, offset, R, 8, length);
      for (int j = 0; j <= 5; j++) {
         for (int i = 1; i <= n; i++) {
            // The first 8 bytes of R act as the running check register; they are joined with block
            // i into 16 bytes that are encrypted in place.
            System.arraycopy(R, 0, A, 0, 8);
            System.arraycopy(R, i * 8, A, 8, 8);
            cipher.update(A, 0, 16, A, 0);
            t = n * j + i;
            // The register becomes t XOR the high half of the output, and block i takes the low
            // half.
            putLong(t, R, 0);
            for (int k = 0; k < 8; k++) {
               R[k] = (byte) (R[k] ^ A[k]);
            }
            System.arraycopy(A, 8, R, i * 8, 8);
         }
      }
      return R;
   }

   public byte[] unwrapKey(byte[] kek, byte[] in, int offset, int length) throws CryptoException {
      if (Config.strictMode) {
         return jceWrapOrUnwrap(kek, null, in, offset, length, false);
      }
      byte[] A, R;
      CipherTransform cipher;
      int n, t;
      byte[] iv = defaultIv;
      if (length < 16 || length % 8 != 0 || iv.length != 8)
         throw new CryptoException(KeyWrapStrings.get(15, 15, 39));
      BlockCipher cipherParams = new KeyedRecord();
      cipherParams.direction = 1;
      cipherParams.modeIndex = 2;
      cipherParams.setKey(kek);
      cipher = cipherParams.newDecryptor();
      R = new byte[length - 8];
      A = new byte[8];
      byte[] B = new byte[16];
      // Input holds the check register plus n blocks, so a 24-byte input gives n = 2 and a 16-byte
      // result.
      n = length / 8 - 1;
      System.arraycopy(in, offset, A, 0, 8);
      System.arraycopy(in, offset + 8, R, 0, length - 8);
      // Undoes the wrap rounds in reverse order, rebuilding each t so that register XOR t plus
      // block i is decrypted back into the register and block.
      for (int j = 5; j >= 0; j--) {
         for (int i = n; i > 0; i--) {
            t = n * j + i;
            putLong(t, B, 0);
            for (int k = 0; k < 8; k++) {
               B[k] = (byte) (B[k] ^ A[k]);
            }
            System.arraycopy(R, (i - 1) * 8, B, 8, 8);
            cipher.update(B, 0, 16, B, 0);
            System.arraycopy(B, 0, A, 0, 8);
            System.arraycopy(B, 8, R, (i - 1) * 8, 8);
         }
      }
      // Every byte difference is ORed in rather than stopping at the first mismatch; any nonzero
      // bit means the recovered register differs from defaultIv.
      int sum = 0;
      for (int i = 0; i < 8; i++) {
         sum = sum | (iv[i] ^ A[i]);
      }
      if (sum != 0)
         throw new CryptoException(KeyWrapStrings.get(30, 23, 24));
      return R;
   }

   public final byte[] jceWrapOrUnwrap(byte[] kek, byte[] iv, byte[] in, int offset, int length, boolean wrap) throws CryptoException {
      // A null or empty iv, or one equal to defaultIv, is accepted; both callers here pass null.
      if (iv != null && iv.length != 0 && !Arrays.equals(defaultIv, iv))
         throw new ProtocolException(KeyWrapStrings.get(53, 35, 81));
      try {
         if (cipher == null) {
            cipher = javax.crypto.Cipher.getInstance(KeyWrapStrings.get(88, 5, 26), KeyWrapStrings.get(93, 6, 76));
         }
         SecretKeySpec key = new SecretKeySpec(kek, KeyWrapStrings.get(99, 3, 112));
         if (wrap) {
            SecretKeySpec txKey = new SecretKeySpec(in, offset, length, KeyWrapStrings.get(102, 3, 80));
            cipher.init(javax.crypto.Cipher.WRAP_MODE, key);
            return cipher.wrap(txKey);
         }
         byte[] inBuffer = in;
         // Cipher.unwrap takes a whole array, so a slice is copied out when offset and length do
         // not cover all of in.
         if (offset != 0 || in.length != length) {
            inBuffer = new byte[length];
            System.arraycopy(in, offset, inBuffer, 0, length);
         }
         cipher.init(javax.crypto.Cipher.UNWRAP_MODE, key);
         Key txKey = cipher.unwrap(inBuffer, KeyWrapStrings.get(105, 3, 124), javax.crypto.Cipher.SECRET_KEY);
         return txKey.getEncoded();
      } catch (Exception ex) {
         throw new CryptoException(ex.getMessage());
      }
   }

   /**
    * Writes l as 8 big-endian bytes at offs, so 12 becomes seven zero bytes followed by 0x0C.
    */
   public static void putLong(long l, byte[] ret, int offs) {
      for (int i = 7; i >= 0; i--) {
         ret[offs + i] = (byte) (l & 255);
         l >>>= 8;
      }
   }

   public static final byte[] defaultIv = { (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6 };
}
