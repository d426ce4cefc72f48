/*
 * Wraps a byte array as a ByteSourceBase under a fixed decoded name and resolves digest types
 * through CryptoFactory.createSpec.
 */
package app.crypto;

public class ByteSource extends ByteSourceBase {
    public ByteSource(byte[] value) {
        super(Strings.decode(467, 3, 127), value);
    }

    @Override
    public DigestEngine lookup(String type) {
        return CryptoFactory.createSpec(type);
    }
}
