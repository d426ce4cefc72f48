package app.crypto;

public class MultiStageFilter extends BaseStage {
    public StreamHeader header = new StreamHeader();

    public Token token1 = new Token();
    public Token token2 = new Token();
    public Token token3 = new Token();
    public Token token4 = new Token();
    public Token token5 = new Token();
    public Token token6 = new Token();
    public Token token7 = new Token();
    public Token token8 = new Token();
    public Trailer trailer = new Trailer();

    public boolean done_ = false;

    public MultiStageFilter() {
        tag = 48;
    }

    @Override
    public void writeTo(DerNode writer) {
        DerNode body = new DerNode();
        body.writeIntTagged(header.value, header.tag);
        token1.write(body);
        token2.write(body);
        token3.write(body);
        token4.write(body);
        token5.write(body);
        token6.write(body);
        token7.write(body);
        token8.write(body);
        if (trailer.present) {
            trailer.tag = 48;
            trailer.write(body);
        }
        body.wrapTag = tag;
        EncodedResult encoded = body.encode();
        writer.appendEncoded(encoded);
    }

    @Override
    public int decode(byte[] input, int offset) {
        int pos = offset;
        pos = header.parse(input, pos);
        if (!header.complete) return pos;
        pos = token1.parse(input, pos);
        if (!token1.complete) return pos;
        pos = token2.parse(input, pos);
        if (!token2.complete) return pos;
        pos = token3.parse(input, pos);
        if (!token3.complete) return pos;
        pos = token4.parse(input, pos);
        if (!token4.complete) return pos;
        pos = token5.parse(input, pos);
        if (!token5.complete) return pos;
        pos = token6.parse(input, pos);
        if (!token6.complete) return pos;
        pos = token7.parse(input, pos);
        if (!token7.complete) return pos;
        pos = token8.parse(input, pos);
        if (!token8.complete) return pos;
        if (!done_) {
            if (pos >= input.length) {
                return finish(input, pos);
            }
            // the optional trailer is present when the next tag is 48
            int tag = input[pos] & 0xFF;
            if (tag == 48) trailer.present = true;
            done_ = true;
        }
        int nextPos = (trailer.present) ? trailer.parse(input, pos) : pos;
        return finish(input, nextPos);
    }
}
