/*
 * DER SEQUENCE (tag 48, 0x30) holding an object identifier followed by one value of any type.
 * writeTo encodes the pair, and parseContent reads it back in the same order.
 */
package app.crypto;

public class SequenceType extends BaseStage {
   public ObjectIdNode tag = new ObjectIdNode();
   public AnyNode value = new AnyNode();

   public SequenceType() {
      super.typeTag = 48;
   }

   @Override
   public void writeTo(DerNode target) {
      DerNode sequence = new DerNode();
      sequence.writeOid(this.tag.oid);
      this.value.encodeContent(sequence);
      sequence.setSequenceTag();
      target.appendEncoded(sequence.encode());
   }

   @Override
   public int parseContent(byte[] data, int offset) {
      offset = this.tag.parse(data, offset);
      // Parsing stops at the first field that fails and returns its offset, so parseEnd runs only
      // when both fields parsed.
      if (!this.tag.parsed) {
         return offset;
      } else {
         offset = this.value.parse(data, offset);
         if (!this.value.parsed) {
            return offset;
         } else {
            return super.parseEnd(data, offset);
         }
      }
   }
}
