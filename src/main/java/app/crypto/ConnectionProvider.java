/*
 * Keeps one process-wide current provider that looks up keys, certificates, sessions, stores,
 * entries and records by URI. setCurrent replaces it from a provider object or a name, and create
 * builds an implementation from a numeric code.
 */
package app.crypto;

public abstract class ConnectionProvider {
    public static ConnectionProvider current = new DefaultProvider();

    /**
     * Code 2 gives NativeProvider, 3 gives AltProvider, and any other value gives DefaultProvider.
     */
    public static ConnectionProvider create(int value) {
        return (2 == value) ? new NativeProvider() :
        (3 == value) ? new AltProvider() : new DefaultProvider();
    }

    public static void setCurrent(Object configValue) {
        ConnectionProvider provider;
        if (configValue instanceof ConnectionProvider) provider = (ConnectionProvider) configValue;
        else {
            // A value that is neither a provider nor a String, including null, leaves current
            // unchanged.
            if (!(configValue instanceof String)) return;
            String name = (String) configValue;
            // A non-empty name other than the default name (compared ignoring case) loads a
            // FileProvider; an empty or default name falls through to a fresh DefaultProvider.
            if (name != null && 0 != name.length() && !TextConversions.equalsIgnoreCaseText(name, DefaultProvider.NAME)) {
                try {
                    current = new FileProvider(name);
                    return;
                }
                catch (Exception ex) {
                    // Construction failures are rethrown unchecked with code 202 and the cause's
                    // description appended.
                    throw new CodecException(ex, 202, Texts.decode(1055, 39, 45) + CodecException.describe(ex));
                }
            }
            provider = new DefaultProvider();
        }
        current = provider;
    }

    public static boolean isNative() {
        return current instanceof NativeProvider;
    }

    public abstract DigestEngine findKey(String uri);
    public abstract CertificateHolder findCertificate(String uri);
    public abstract String getName();
    public abstract Handle findSession(String uri);
    public abstract BlockCipher findStore(String uri) throws CryptoException;
    public abstract DigestEngine findEntry(String uri);
    public abstract Session findRecord(String uri) throws CryptoException;
}
