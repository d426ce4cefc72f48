/*
 * Computes a MAC through javax.crypto.Mac, taken from the provider named by a Labels.decode
 * string. The key is stored by setPayload and applied lazily: the first update after construction
 * or after doFinal initializes the Mac with it. doFinal clears the init flag, so the next message
 * initializes the Mac again. setPayload must come before the first update of a message and is
 * refused while a message is in progress. Failures are rethrown as unchecked CryptoException.
 */
package app.crypto;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacEngine extends MacEngine {
   public Mac cs_mac = null;
   public Key cs_key = null;
   public String algorithm;
   public boolean init;

   public HmacEngine(String algorithm) {
      this.algorithm = algorithm;
      this.init = false;
      // digestBits comes from which decoded suffix the algorithm name ends with, tested in this
      // order; if CodecUtil.isNullOrEmpty accepts the name or no suffix matches, it is -1.
      if(!CodecUtil.isNullOrEmpty(algorithm)) {
         if(algorithm.endsWith(Labels.decode(101, 4, 119))) {
            this.digestBits = 160;
         } else if(algorithm.endsWith(Labels.decode(105, 6, 46))) {
            this.digestBits = 256;
         } else if(algorithm.endsWith(Labels.decode(111, 6, 17))) {
            this.digestBits = 224;
         } else if(algorithm.endsWith(Labels.decode(117, 6, 109))) {
            this.digestBits = 384;
         } else if(algorithm.endsWith(Labels.decode(123, 6, 104))) {
            this.digestBits = 512;
         } else if(algorithm.endsWith(Labels.decode(129, 3, 98))) {
            this.digestBits = 128;
         } else {
            this.digestBits = -1;
         }
      } else {
         this.digestBits = -1;
      }

      this.createMac();
   }

   @Override
   public void update(byte[] data, int offset, int length) {
      if(!this.init) {
         try {
            // Initialization uses whatever key setPayload last stored, and any failure here is
            // rethrown as CryptoException.
            this.cs_mac.init(this.cs_key);
            this.init = true;
         } catch (Exception e) {
            throw sneakyThrow(new CryptoException(e.getMessage()));
         }
      }

      this.cs_mac.update(data, offset, length);
   }

   @Override
   public byte[] doFinal() {
      // Clearing init makes the next update re-initialize the Mac, so a key set between messages
      // takes effect. With no update since then, the Mac is initialized here for an empty message.
      if(!this.init) {
         this.update(new byte[0], 0, 0);
      }

      this.init = false;
      return this.cs_mac.doFinal();
   }

   @Override
   public void createMac() {
      try {
         // A failed lookup of algorithm or provider becomes a CryptoException; a new Mac starts
         // uninitialized, so the key is applied on the next update.
         this.cs_mac = Mac.getInstance(this.algorithm, Labels.decode(95, 6, 92));
         this.init = false;
      } catch (Exception e) {
         throw sneakyThrow(new CryptoException(e.getMessage()));
      }
   }

   @Override
   public void setPayload(byte[] keyBytes) {
      // init is true between the first update of a message and doFinal, so a key change in
      // mid-message is rejected.
      if(this.init) {
         throw sneakyThrow(new CryptoException(Labels.decode(57, 38, 108)));
      } else {
         this.cs_key = new SecretKeySpec(keyBytes, this.algorithm);
      }
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
