/*
 * Encodes and decodes a PKCS#1 RSAPrivateKey as a DER SEQUENCE. writeTo emits the version and the
 * eight integers in fixed order, then the trailer if present, inside tag 48. decode parses the
 * same fields in that order and stops at the first one that is not complete, returning the
 * position reached; finish ends the node.
 */
package app.crypto;

/** RSAPrivateKey (PKCS#1): version, the eight key INTEGERs and the optional otherPrimeInfos (trailer). */
public class RsaPrivateKeyNode extends BaseStage {
    public VersionField version = new VersionField();

    public RsaKeyInteger modulus = new RsaKeyInteger();
    public RsaKeyInteger publicExponent = new RsaKeyInteger();
    public RsaKeyInteger privateExponent = new RsaKeyInteger();
    public RsaKeyInteger primeP = new RsaKeyInteger();
    public RsaKeyInteger primeQ = new RsaKeyInteger();
    public RsaKeyInteger primeExponentP = new RsaKeyInteger();
    public RsaKeyInteger primeExponentQ = new RsaKeyInteger();
    public RsaKeyInteger crtCoefficient = new RsaKeyInteger();
    public Trailer trailer = new Trailer();

    /**
     * Set once the byte after the CRT coefficient has been inspected, so the trailer decision is
     * not taken again.
     */
    public boolean trailerChecked = false;

    public RsaPrivateKeyNode() {
        tag = 48;
    }

    @Override
    public void writeTo(DerNode writer) {
        DerNode body = new DerNode();
        // The version is written as an integer under its own tag instead of through a write call
        // like the key integers.
        body.writeIntTagged(version.value, version.tag);
        modulus.write(body);
        publicExponent.write(body);
        privateExponent.write(body);
        primeP.write(body);
        primeQ.write(body);
        primeExponentP.write(body);
        primeExponentQ.write(body);
        crtCoefficient.write(body);
        if (trailer.present) {
            // Forces the trailer's tag to SEQUENCE (48) before writing, whatever it held before.
            trailer.tag = 48;
            trailer.write(body);
        }
        body.wrapTag = tag;
        writer.appendEncoded(body.encode());
    }

    @Override
    public int decode(byte[] input, int offset) {
        int pos = offset;
        pos = version.parse(input, pos);
        if (!version.complete) return pos;
        pos = modulus.parse(input, pos);
        if (!modulus.complete) return pos;
        pos = publicExponent.parse(input, pos);
        if (!publicExponent.complete) return pos;
        pos = privateExponent.parse(input, pos);
        if (!privateExponent.complete) return pos;
        pos = primeP.parse(input, pos);
        if (!primeP.complete) return pos;
        pos = primeQ.parse(input, pos);
        if (!primeQ.complete) return pos;
        pos = primeExponentP.parse(input, pos);
        if (!primeExponentP.complete) return pos;
        pos = primeExponentQ.parse(input, pos);
        if (!primeExponentQ.complete) return pos;
        pos = crtCoefficient.parse(input, pos);
        if (!crtCoefficient.complete) return pos;
        if (!trailerChecked) {
            // Input that ends right after the coefficient means no trailer; trailerChecked stays
            // false on this path.
            if (pos >= input.length) {
                return finish(input, pos);
            }
            // the optional trailer is present when the next tag is 48
            int tag = input[pos] & 0xFF;
            if (tag == 48) trailer.present = true;
            trailerChecked = true;
        }
        // Without a trailer, finish receives the position right after the coefficient.
        int nextPos = (trailer.present) ? trailer.parse(input, pos) : pos;
        return finish(input, nextPos);
    }
}
