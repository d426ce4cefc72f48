/*
 * Describes a block cipher by algorithm name and optional JCE provider, sets key, IV and block
 * sizes for two recognised names, and builds JCE-backed encrypting and decrypting transforms. Mode
 * and padding codes become a transformation string through modeName and paddingName. Each
 * Encryptor or Decryptor creates its javax.crypto Cipher lazily on its first update or finish
 * call. Keys come from a KeyGenerator kept in a field, and IVs are random bytes of ivSize bits.
 */
package app.crypto;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BlockCipherSpec extends BlockCipher {

   public String algorithm;
   public String provider;
   public KeyGenerator keyGenerator = null;

   /**
    * The name is upper-cased before comparing, so the match ignores the caller's case, and a null
    * name throws NullPointerException. For a name matching neither branch, algorithm keeps the
    * upper-cased name and the size, mode and direction fields are left untouched.
    */
   public BlockCipherSpec(String name, String provider) {
      this.algorithm = name.toUpperCase();
      this.provider = provider;
      if (algorithm.equals(CipherStrings.get(188, 3, 10))) {
         keySizes = new SizeRange[] { new SizeRange(128, 256, 64) };
         ivSizes = new SizeRange[] { new SizeRange(128, 128, 0) };
         ivSize = 128;
         blockSize = 128;
         keySize = 256;
         modeIndex = 1;
         direction = 1;
      } else if (algorithm.equals(CipherStrings.get(191, 4, 75)) || algorithm.equals(CipherStrings.get(195, 9, 65))) {
         // Either of the two names tested above leads here, and algorithm is replaced by one
         // common name that KeyGenerator, Cipher and SecretKeySpec all receive; modeIndex and
         // direction are not set in this branch.
         algorithm = CipherStrings.get(204, 6, 31);
         keySizes = new SizeRange[] { new SizeRange(128, 192, 64) };
         keySize = 128;
         ivSize = 64;
         blockSize = 64;
      }
   }

   /**
    * Codes 0 and any unknown code give an empty string, code 2 picks one of two names depending on
    * whether a provider is set, and code 3 throws a CryptoException that the catch passes on
    * unchanged through rethrow.
    */
   public static String paddingName(int padding, String provider) {
      try {
         switch (padding) {
            case 0:
               return "";
            case 1:
               return CipherStrings.get(228, 9, 35);
            case 2:
               if (provider == null) {
                  return CipherStrings.get(237, 12, 126);
               }
               return CipherStrings.get(249, 12, 63);
            case 3:
               throw new CryptoException(CipherStrings.get(290, 21, 58));
            case 4:
               return CipherStrings.get(278, 12, 32);
            case 5:
               return CipherStrings.get(261, 17, 95);
            default:
               return "";
         }
      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   /**
    * Codes 1 to 6 each have a name, while 0 and any other code give an empty string, which leaves
    * an empty segment between the slashes of the transformation.
    */
   public static String modeName(int mode) {
      switch (mode) {
         case 0:
            return "";
         case 1:
            return CipherStrings.get(210, 3, 114);
         case 2:
            return CipherStrings.get(213, 3, 19);
         case 3:
            return CipherStrings.get(216, 3, 80);
         case 4:
            return CipherStrings.get(219, 3, 122);
         case 5:
            return CipherStrings.get(222, 3, 41);
         case 6:
            return CipherStrings.get(225, 3, 87);
         default:
            return "";
      }
   }

   @Override
   public void generateKey() {
      try {
         // The generator is built and sized with keySize once, then reused for every later key.
         if (keyGenerator == null) {
            try {
               // Create key generator based on specified algorithm and possibly non-standard provider
               keyGenerator = provider != null ? KeyGenerator.getInstance(algorithm, provider) : KeyGenerator
                  .getInstance(algorithm);
            } catch (Exception ex) {
               // Only the message of the lookup failure is kept; a missing algorithm or a missing
               // provider both become a CryptoException.
               throw new CryptoException(ex.getMessage());
            }
            keyGenerator.init(keySize);
         }
         setKey(keyGenerator.generateKey().getEncoded());
      } catch (Exception ex) {
         throw rethrow(ex);
      }
   }

   @Override
   public void generateIv() {
      // Only the IV is filled, with ivSize/8 random bytes, for example 16 when ivSize is
      // 128.
      setIv(CryptoFactory.randomBytes(ivSize / 8));
   }

   @Override
   public CipherTransform createDecryptor(byte[] key, byte[] initIv) {
      // modeIndex is passed as the mode code and direction as the padding code, so direction
      // selects the name paddingName returns.
      return new Decryptor(key, initIv, modeIndex, direction, blockSize, algorithm, provider);
   }

   @Override
   public CipherTransform createEncryptor(byte[] key, byte[] initIv) {
      return new Encryptor(key, initIv, modeIndex, direction, blockSize, algorithm, provider);
   }

   // Rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The declared RuntimeException return type lets callers write throw rethrow(ex), so the
      // compiler treats that branch as ending.
      throw (T) thrown;
   }

   /**
    * The transformation string is fixed at construction, but the Cipher is only created when data
    * first arrives.
    */
   public class Encryptor extends BlockCipherBase {

      public String keyAlgorithm;
      public byte[] keyBytes;
      public String provider;
      public String transformation;
      public Cipher cipher = null;

      public Encryptor(byte[] keyBytes, byte[] initIv, int mode, int padding, int segmentBits, String algorithm,
         String provider) {
         super(initIv, 16, 16, mode, padding, segmentBits);
         keyAlgorithm = algorithm;
         // paddingName throws here for padding code 3, so construction fails before any cipher
         // exists.
         this.transformation = algorithm + "/" + modeName(mode) + "/" + paddingName(padding, provider);
         this.keyBytes = keyBytes;
         this.provider = provider;
      }

      @Override
      public int update(byte[] data, int offset, int length, byte[] out, int outOffset) {
         initCipher();
         // Cipher.update returns null when it only buffers input, for example a partial block, and
         // that case reports 0 bytes written.
         byte[] result = cipher.update(data, offset, length);
         if (result == null) {
            return 0;
         }
         // out must have result.length free bytes from outOffset, or arraycopy throws
         // IndexOutOfBoundsException.
         System.arraycopy(result, 0, out, outOffset, result.length);
         return result.length;
      }

      @Override
      public byte[] finish(byte[] data, int offset, int length) {
         initCipher();
         try {
            return cipher.doFinal(data, offset, length);
         } catch (Exception ex) {
            throw rethrow(ex);
         }
      }

      /**
       * Runs before every update and finish, but it builds the Cipher only once, so the key and IV
       * it reads are those held when the first data arrives.
       */
      public final void initCipher() {
         if (cipher != null)
            return;
         try {
            cipher = provider != null ? javax.crypto.Cipher.getInstance(transformation, provider) : javax.crypto.Cipher
               .getInstance(transformation);
            AlgorithmParameterSpec aps = null;
            // Mode code 2 gets no IV parameter, so the cipher is initialised with the key alone.
            if (mode != 2) {
               aps = new IvParameterSpec(iv);
            }
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, keyAlgorithm), aps);
         } catch (Exception e) {
            throw rethrow(e);
         }
      }

      @Override
      public void rejectUnsupported() {
         throw new ProtocolException(CipherStrings.get(311, 29, 52));
      }
   }

   /**
    * Mirrors Encryptor step for step; the only difference is that initCipher opens the Cipher in
    * DECRYPT_MODE.
    */
   public class Decryptor extends BlockCipherBase {

      public String keyAlgorithm;
      public byte[] keyBytes;
      public String provider;
      public String transformation;
      public Cipher cipher = null;

      public Decryptor(byte[] keyBytes, byte[] initIv, int mode, int padding, int segmentBits, String algorithm,
         String provider) {
         super(initIv, 16, 16, mode, padding, segmentBits);
         keyAlgorithm = algorithm;
         this.transformation = algorithm + "/" + modeName(mode) + "/" + paddingName(padding, provider);
         this.keyBytes = keyBytes;
         this.provider = provider;
      }

      @Override
      public int update(byte[] data, int offset, int length, byte[] out, int outOffset) {
         initCipher();
         byte[] result = cipher.update(data, offset, length);
         if (result == null) {
            return 0;
         }
         System.arraycopy(result, 0, out, outOffset, result.length);
         return result.length;
      }

      @Override
      public byte[] finish(byte[] data, int offset, int length) {
         initCipher();
         try {
            // With padding enabled, doFinal strips it here and may throw BadPaddingException,
            // which is rethrown unchanged.
            return cipher.doFinal(data, offset, length);
         } catch (Exception ex) {
            throw rethrow(ex);
         }
      }

      public final void initCipher() {
         if (cipher != null)
            return;
         try {
            cipher = provider != null ? javax.crypto.Cipher.getInstance(transformation, provider) : javax.crypto.Cipher
               .getInstance(transformation);
            AlgorithmParameterSpec aps = null;
            if (mode != 2) {
               aps = new IvParameterSpec(iv);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, keyAlgorithm), aps);
         } catch (Exception e) {
            throw rethrow(e);
         }
      }

      @Override
      public void rejectUnsupported() {
         throw new ProtocolException(CipherStrings.get(340, 29, 7));
      }
   }
}
