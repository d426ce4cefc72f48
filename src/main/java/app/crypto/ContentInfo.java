/*
 * Decodes and encodes a PKCS#7 ContentInfo. writeTo puts the OID and, if present, the [0] content
 * into a fresh node, then appends it wrapped in the SEQUENCE tag. decode reads the OID, decides
 * whether [0] content follows, and parses that content with a type chosen by the OID.
 */
package app.crypto;

/** PKCS#7 ContentInfo: SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }. */
public class ContentInfo extends BaseStage {
    public ObjectIdNode contentType = new ObjectIdNode();

    public ConditionalBlock content = new ConditionalBlock(160);

    public ContentInfo() {
        tag = 48;
    }

    /**
     * The reader argument is not used; this builds the same empty element as the plain
     * constructor.
     */
    public ContentInfo(ContextMarker reader) {
        tag = 48;
    }

    @Override
    public void writeTo(DerNode writer) {
        DerNode body = new DerNode();
        body.writeOid(contentType.oid);
        if (content.present)
            content.write(body);
        body.wrapTag = tag;
        writer.appendEncoded(body.encode());
    }

    @Override
    public int decode(byte[] bytes, int offset) {
        int pos = contentType.parse(bytes, offset);
        // If the OID is not fully available yet, decode stops here and does not finish the
        // element.
        if (!contentType.complete) return pos;
        // end is the size of the whole OID element. In definite length, when it reaches this
        // element's content length, no [0] content can follow.
        int end = contentType.headerLength + contentType.length;
        if (indefiniteLength) {
            // With fewer than two bytes left, there is not yet enough input to look for the end
            // marker.
            if (pos + 1 >= bytes.length) return pos;
            // two zero bytes terminate the content, so the optional buffer is absent
            if (byteAt(bytes, pos) == 0 && byteAt(bytes, pos + 1) == 0) content.present = false;
        }
        else if (end >= length) content.present = false;
        if (content.present) {
            // Any OID outside the six known content types throws ProtocolException 224.
            if (contentType.oid.equals(Pkcs7ContentType.DATA)) pos = content.parseWith(bytes, pos, new BerOctetString());
            else if (contentType.oid.equals(Pkcs7ContentType.SIGNED_DATA)) pos = content.parseWith(bytes, pos, new SignedData(null));
            else if (contentType.oid.equals(Pkcs7ContentType.ENVELOPED_DATA)) pos = content.parseWith(bytes, pos, new EnvelopedData(null));
            else if (contentType.oid.equals(Pkcs7ContentType.SIGNED_AND_ENVELOPED_DATA)) pos = content.parseWith(bytes, pos, new SignedAndEnvelopedData());
            else if (contentType.oid.equals(Pkcs7ContentType.ENCRYPTED_DATA)) pos = content.parseWith(bytes, pos, new EncryptedData());
            else if (contentType.oid.equals(Pkcs7ContentType.DIGESTED_DATA)) pos = content.parseWith(bytes, pos, new DigestedData());
            else throw new ProtocolException(224, Messages.decode(298, 44, 114) + contentType.oid);
        }
        // finish runs only when nothing is pending; partly read content returns pos without
        // finishing.
        if (!content.present || content.complete) return finish(bytes, pos);
        return pos;
    }
}
