package app.crypto;

/** OCTET STRING leaf under the context tag [0] (0x80). */
public class ContextOctetString extends AddressRecord {
   public ContextOctetString() {
      super.typeTag = 128;
   }
}
