/*
 * Encodes and decodes a DER SEQUENCE of three DerElement items: writeTo serializes them in field
 * order into a fresh DerNode wrapped with this tag, and decodeFrom parses them in the same order.
 */
package app.crypto;

/**
 * DER SEQUENCE (tag 48) holding three elements.
 */
public class DerSequence extends BaseStage {

  public DerElement firstItem = new DerElement();
  public DerElement secondItem = new DerElement();
  public DerElement thirdItem = new DerElement();

  public DerSequence() {
    this.tag = 48;
  }

  @Override
  public void writeTo(DerNode parent) {
    DerNode node = new DerNode();
    this.firstItem.writeTo(node);
    this.secondItem.writeTo(node);
    this.thirdItem.writeTo(node);
    node.wrapTag = this.tag;
    parent.appendEncoded(node.encode());
  }

  @Override
  public int decodeFrom(byte[] data, int start) {
    // Decoding stops at the first item left unparsed and returns that offset; decodeRest runs only
    // after all three items parse.
    start = this.firstItem.parse(data, start);
    if(!this.firstItem.parsed) {
      return start;
    }
    start = this.secondItem.parse(data, start);
    if(!this.secondItem.parsed) {
      return start;
    }
    start = this.thirdItem.parse(data, start);
    return !this.thirdItem.parsed?start:this.decodeRest(data, start);
  }
}
