package app.crypto;

public class Config128 extends AddressRecord {
   public Config128() {
      super.typeTag = 128;
   }
}
