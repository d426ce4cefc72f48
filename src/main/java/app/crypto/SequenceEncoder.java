/*
 * Encodes and decodes a pair of DER elements under the tag set in the constructor. writeTo encodes
 * both into a new DerNode wrapped with that tag, and parseContent reads them in order.
 */
package app.crypto;

public class SequenceEncoder extends Node {

  public DerElement first = new DerElement();

  public DerElement second = new DerElement();

  public SequenceEncoder() {
    // ASN.1 SEQUENCE tag
    this.tag = 48;
  }

  @Override
  public void writeTo(DerNode out)
  {
    DerNode node = new DerNode();
    this.first.writeTo(node);
    this.second.writeTo(node);
    node.wrapTag = this.tag;
    out.appendEncoded(node.encode());
  }

  @Override
  public int parseContent(byte[] buf, int pos)
  {
    int n = this.first.read(buf, pos);
    if (! (this.first.complete)) {
      return n;
    }
    // The second element starts at the position returned by the first read, and parsing stops
    // early if either element is incomplete.
    n = this.second.read(buf, n);
    if (! (this.second.complete)) {
      return n;
    }
    return parseTail(buf, n);
  }
}
