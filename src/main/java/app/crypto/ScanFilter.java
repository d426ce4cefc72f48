package app.crypto;

public class ScanFilter extends BaseStage {
    public ObjectIdNode state_ = new ObjectIdNode();

    public ConditionalBlock buffer_ = new ConditionalBlock(160);

    public ScanFilter() {
        tag = 48;
    }

    public ScanFilter(ContextMarker reader) {
        tag = 48;
    }

    @Override
    public void writeTo(DerNode writer) {
        DerNode body = new DerNode();
        body.writeOid(state_.oid);
        if (buffer_.present)
            buffer_.write(body);
        body.wrapTag = tag;
        EncodedResult encoded = body.encode();
        writer.appendEncoded(encoded);
    }

    @Override
    public int decode(byte[] bytes, int offset) {
        int pos = state_.parse(bytes, offset);
        if (!state_.complete) return pos;
        int end = state_.headerLength + state_.length;
        if (indefiniteLength) {
            if (pos + 1 >= bytes.length) return pos;
            // two zero bytes terminate the content, so the optional buffer is absent
            if (byteAt(bytes, pos) == 0 && byteAt(bytes, pos + 1) == 0) buffer_.present = false;
        }
        else if (end >= length) buffer_.present = false;
        if (buffer_.present) {
            if (state_.oid.equals(Pkcs7ContentType.DATA)) pos = buffer_.parseWith(bytes, pos, new BerOctetString());
            else if (state_.oid.equals(Pkcs7ContentType.SIGNED_DATA)) pos = buffer_.parseWith(bytes, pos, new SequenceNode(null));
            else if (state_.oid.equals(Pkcs7ContentType.ENVELOPED_DATA)) pos = buffer_.parseWith(bytes, pos, new EnvelopedData(null));
            else if (state_.oid.equals(Pkcs7ContentType.SIGNED_AND_ENVELOPED_DATA)) pos = buffer_.parseWith(bytes, pos, new SignedAndEnvelopedData());
            else if (state_.oid.equals(Pkcs7ContentType.ENCRYPTED_DATA)) pos = buffer_.parseWith(bytes, pos, new EncryptedData());
            else if (state_.oid.equals(Pkcs7ContentType.DIGESTED_DATA)) pos = buffer_.parseWith(bytes, pos, new DigestedData());
            else throw new ProtocolException(224, Messages.decode(298, 44, 114) + state_.oid);
        }
        if (!buffer_.present || buffer_.complete) return finish(bytes, pos);
        return pos;
    }
}
