package app.crypto;

public class Config512 extends SpongeDigest {
   public Config512() {
      super.capacity = 512;
      super.blockSize = 136;
   }
}
