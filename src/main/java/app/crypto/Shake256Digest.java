/*
 * Configures SpongeDigest for SHAKE256: a 136-byte rate plus 512-bit capacity fill the 1600-bit
 * state.
 */
package app.crypto;

public class Shake256Digest extends SpongeDigest {
   public Shake256Digest() {
      super.capacity = 512;
      super.blockSize = 136;
   }
}
