package app.crypto;

/**
 * Simple protocol packet to exchange integers
 */
public class IntegerPacket extends BaseRecord {

   /**
    * Value to send or received
    */
   public int value = 0;

   @Override
   public void parse(byte[] buffer) {
      super.parse(buffer);
      Packer p = new Packer(payload);
      value = p.readInt();
   }

   @Override
   public byte[] encode() {
      Packer p = new Packer();
      p.writeInt(value);
      // Type is forced to 3 on every encode, overwriting any earlier value.
      type = 3;
      payload = p.toBytes();
      return super.encode();
   }
}
